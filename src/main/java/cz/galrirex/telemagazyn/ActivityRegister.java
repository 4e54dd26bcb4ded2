/*
 * Web screen that loads the URL and title passed in the intent or, without a "url" extra, the
 * portal's registration page. Its WebViewClient answers HTTP authentication challenges with fixed
 * credentials, but only for the registration page's host.
 */
package cz.galrirex.telemagazyn;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

public class ActivityRegister extends BaseActivity {

    private static final String REGISTRATION_URL = "https://www.portal.example/uzytkownik/rejestracja/";

    private WebView webView;

    public void onClickBack(View sender) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        setContentView(R.layout.tab_register);

        AppClass.trackResourceWithFlag(R.string.ga_signup_pate, true);

        final String url;
        // The title is set only for a custom URL; the default page keeps the layout's title.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            final TextView menutitle = (TextView)findViewById(R.id.menutitle);
            menutitle.setText(getIntent().getStringExtra("title"));
        }
        else {
            url = REGISTRATION_URL;
        }

        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                final String portalHost = Uri.parse(REGISTRATION_URL).getHost();
                // Hosts are compared case-insensitively. Any other host, or a null host, gets the
                // default WebViewClient handling, so the credentials go only to the registration
                // page's host.
                if (host != null && portalHost != null && portalHost.equalsIgnoreCase(host)) {
                    handler.proceed("tm-api", "HTTP_AUTH_PASSWORD");
                }
                else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Clears the external-launch flag and reports a partial page view for the registration screen;
     * SDK failures are ignored.
     */
    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        // send gemius event
        try {
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", MainActivity.ScreenName.EkranRejestracji.name());
            event.sendEvent();
        }
        catch (Exception ex) {
        }
    }

}
