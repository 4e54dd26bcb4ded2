/*
 * Premium subscription screen offering monthly and yearly plans. It shows each plan's price from
 * the billing library and disables both buy buttons once premium is owned. On a purchase tap it
 * records the chosen plan in AppClass static fields, starts MainActivity and closes.
 */
package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

public class ActivityPPremium extends BaseActivity {

    public void onClickBack(View sender) {
        finish();
    }

    /**
     * Both purchase buttons share this handler: btPurchase means the monthly plan and any other
     * sender the yearly one. purchaseFeatureAlt is cleared, so only purchaseFeature carries the
     * request.
     */
    public void onClickPurchase(View sender) {
        try {
            AppClass.purchaseRequested = true;
            AppClass.purchaseFeatureAlt = null;
            if (sender.getId() == R.id.btPurchase) {
                AppClass.trackResourceSafe(R.string.ga_unlock_premium_den);
                AppClass.purchaseFeature = ExtraType.PremiumMonth;
            }
            else {
                AppClass.trackResourceSafe(R.string.ga_unlock_premium_rok);
                AppClass.purchaseFeature = ExtraType.PremiumYear;
            }

            // MainActivity is started with the launcher action and category, then this screen
            // finishes.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);

            this.finish();
        }
        catch (Exception ex) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        inForeground = true;

        setContentView(R.layout.tab_purchase_all);
        AppClass.trackResourceWithFlag(R.string.ga_premium_page, true);

        onReturnedFromLaunch();

        // A null price leaves the label's layout text unchanged.
        String p1 = getPrice(false);
        if (p1 != null) {
            ((TextView)findViewById(R.id.price)).setText(getString(R.string.purchase_price) + " " + p1);
        }
        p1 = getPrice(true);
        if (p1 != null) {
            ((TextView)findViewById(R.id.price2)).setText(getString(R.string.purchase_price) + " " + p1);
        }
    }

    /**
     * Product ids come from ExtraFeaturesPIds indexed by ExtraType ordinal, and both plans are
     * looked up as subscriptions. Any failure, such as missing listing details, returns null.
     */
    public String getPrice(boolean yearVersion) {
        try {
            String[] products = getResources().getStringArray(R.array.ExtraFeaturesPIds);
            BillingProcessor bp = AppClass.instance.bpBilling;
            if (yearVersion) {
                return bp.getSubscriptionListingDetails(products[ExtraType.PremiumYear.ordinal()]).priceText;
            }
            else {
                return bp.getSubscriptionListingDetails(products[ExtraType.PremiumMonth.ordinal()]).priceText;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        // send gemius event
        try {
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", getString(R.string.ga_premium_page));
            event.sendEvent();
        }
        catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Checked again on every resume, so the buttons follow a purchase completed while this
            // screen was away.
            findViewById(R.id.btPurchase).setEnabled(!AppClass.instance.hasPremium());
            findViewById(R.id.btPurchase2).setEnabled(!AppClass.instance.hasPremium());
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onFilterChanged(ExtraType filter) {
        try {
            findViewById(R.id.btPurchase).setEnabled(!AppClass.instance.hasPremium());
            findViewById(R.id.btPurchase2).setEnabled(!AppClass.instance.hasPremium());
        }
        catch (Exception ex) {

        }
    }
}
