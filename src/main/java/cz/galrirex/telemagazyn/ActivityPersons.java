/*
 * Lists the cast of the broadcast passed under the "ed" extra, with one inflated row per person
 * showing name, role and initials. When ads are enabled it shows one banner, or two for longer
 * lists. The banner views are kept so they can be paused and destroyed along with the screen.
 */
package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.CastMember;

import java.util.ArrayList;

public class ActivityPersons extends BaseActivity {

    private View banner1, banner2;

    public void onClickBack(View sender) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is discarded, so the list is rebuilt from the intent each time.
        super.onCreate(null);
        AppClass.trackResourceWithFlag(R.string.ga_cast, true);

        onReturnedFromLaunch();

        try {
            setContentView(R.layout.tab_persons);

            int items = 0;
            LinearLayout root = (LinearLayout)findViewById(R.id.content);

            broadcast = (BroadcastDetail) getIntent().getParcelableExtra("ed");

            // A failure while reading people stops the loop but keeps the rows already added.
            try {
                ArrayList<CastMember> persons = broadcast.getAllPeople();
                for (CastMember person : persons) {
                    items++;
                    final View v = getLayoutInflater().inflate(R.layout.row_person, root, false);
                    final TextView title = (TextView) v.findViewById(R.id.title);
                    final TextView role = (TextView) v.findViewById(R.id.role);
                    final TextView initials = (TextView) v.findViewById(R.id.initials);
                    title.setText(person.name);
                    // A plain role is shown as is, and a character role is shown as "jako
                    // <b>role</b>" rendered from HTML; with neither, the role line stays empty.
                    if (person.getRole() != null && !person.isCharacterRole()) {
                        role.setText(person.getRole());
                    }
                    else if (person.isCharacterRole()) {
                        role.setText(Html.fromHtml(String.format("jako <b>%s</b>", person.getRole())));
                    }
                    initials.setText(person.getInitials());
                    root.addView(v);
                }
            }
            catch (Exception ex) { }

            if (!AppClass.adsDisabled) {
                AppClass.showBannerAd(this, R.id.sas_banner_d1r,"0441122924", null, this, (ViewGroup)(banner1 = findViewById(R.id.sas_banner_d1r)));
                // The second banner appears only for more than 6 listed people, e.g. 7 rows.
                if (items > 6) {
                    AppClass.showBannerAd(this, R.id.sas_banner_d3r,"3441155391", null, this, (ViewGroup)(banner2 = findViewById(R.id.sas_banner_d3r)));
                }
            }
        }
        catch (Exception ex) {
            // A failure outside the person loop, such as a missing layout view, closes the screen.
            finish();
        }
    }

    private BroadcastDetail broadcast;

    @Override
    public void onDestroy() {
        // Either banner may still be null here when ads were disabled or fewer than 7 rows were
        // shown.
        AppClass.destroyAd(banner1);
        AppClass.destroyAd(banner2);
        banner1 = banner2 = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppClass.pauseAd(banner1);
        AppClass.pauseAd(banner2);
        super.onPause();
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        // send gemius event
        try {
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", getString(R.string.ga_cast));
            event.sendEvent();
        }
        catch (Exception ex) {
        }
    }
}
