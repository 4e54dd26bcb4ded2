/*
 * Product screen for one paid feature, chosen by the "kfi" extra as an ExtraType ordinal. It uses
 * a subscription layout with two prices or a one-time layout with a price and a duration. Texts
 * come from resource arrays indexed by that ordinal, and the buy buttons are enabled from the
 * feature and premium state. A buy tap writes the requested feature into AppClass static fields,
 * then opens MainActivity or just closes, depending on whether a "kj" extra exists.
 */
package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

public class ActivityPurchase extends BaseActivity {

    private ExtraType productType;
    private boolean isSubscription;
    /**
     * Resource arrays, each indexed by ExtraType ordinal.
     */
    private String[] featureNames, featureDescs, durations;

    public void onClickBack(View sender) {
        finish();
    }

    public void onClickPremium(View sender) {
        startActivity(new Intent(ActivityPurchase.this, ActivityPPremium.class));
        AppClass.trackResourceSafe(R.string.ga_premium_bt_event);
    }

    /**
     * Records the request as the primary product: purchaseFeature is set and purchaseFeatureAlt is
     * cleared, so only one of the two is non-null. Tracking uses the unlock title at the same
     * index, and a bad index only skips tracking.
     */
    public void onClickPurchase(View sender) {
        try {
            final int index = getIntent().getExtras().getInt("kfi");
            AppClass.trackResourceSafe(unlockTitleResIds[index]);
        }
        catch (Exception ex) { }

        AppClass.purchaseFeature = productType;
        AppClass.purchaseFeatureAlt = null;
        AppClass.purchaseRequested = true;

        // With a "kj" extra MainActivity is started and this screen is not finished; otherwise
        // this screen finishes and returns to its caller.
        if (getIntent().getExtras().get("kj") != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    /**
     * Same as onClickPurchase for the second button, except the product goes into
     * purchaseFeatureAlt and purchaseFeature is cleared.
     */
    public void onClickPurchase2(View sender) {
        try {
            final int index = getIntent().getExtras().getInt("kfi");
            AppClass.trackResourceSafe(unlockTitleResIds[index]);
        }
        catch (Exception ex) { }

        AppClass.purchaseFeature = null;
        AppClass.purchaseFeatureAlt = productType;
        AppClass.purchaseRequested = true;

        if (getIntent().getExtras().get("kj") != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    /**
     * Page-view tracking titles, one per ExtraType ordinal in declaration order; the 7 entries
     * cover ordinals 0 to 6.
     */
    int[] titleResIds = new int[] {
      R.string.ga_ad_for_month,
      R.string.ga_program_offline_for_week,
      R.string.ga_sync,
      R.string.ga_many_channel_lists,
      R.string.ga_top_hits_for_week,
      R.string.ga_two_week_program,
      R.string.ga_all_channels_program
    };

    /**
     * Unlock-tap tracking titles, indexed the same way as titleResIds.
     */
    int[] unlockTitleResIds = new int[] {
            R.string.ga_ads_for_month_unlock,
            R.string.ga_download_program_unlock,
            R.string.ga_sync_ulock,
            R.string.ga_unlock_many_lists,
            R.string.ga_top_hits_for_week_unlock,
            R.string.ga_program_for_two_weeks_unlock,
            R.string.ga_all_channels_program_unlock
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        inForeground = true;

        int id = getIntent().getExtras().getInt("kfi");
        try {
            // An out-of-range ordinal throws here, and the rest of the setup is skipped.
            productType = ExtraType.values()[id];
            // Icon type 2 marks a subscription feature. Any other value uses the one-time layout,
            // where OfflineDownload also hides the tab_sync_root2 block.
            if (getExtraTypeIcon(productType) == 2) {
                isSubscription = true;
                setContentView(R.layout.tab_purchase_my);
            }
            else {
                isSubscription = false;
                setContentView(R.layout.tab_purchase);
                if (productType == ExtraType.OfflineDownload) {
                    findViewById(R.id.tab_sync_root2).setVisibility(View.GONE);
                }
            }

            this.featureNames = getResources().getStringArray(R.array.ExtraFeaturesNames);
            this.durations = getResources().getStringArray(R.array.ExtraFeaturesDuration);
            this.featureDescs = getResources().getStringArray(R.array.ExtraFeaturesDescs);

            setTextViewText(R.id.description, featureDescs[productType.ordinal()]);
            setTextViewText(R.id.menutitle, featureNames[productType.ordinal()]);

            // Subscriptions show a monthly price from ExtraFeaturesPIds and a yearly one from
            // ExtraFeaturesPIds2; one-time products show one price and their duration text.
            if (isSubscription) {
                setTextViewText(R.id.price, getString(R.string.purchase_price) + " " + getPrice(productType, false));
                setTextViewText(R.id.price2, getString(R.string.purchase_price) + " " + getPrice(productType, true));
            }
            else {
                setTextViewText(R.id.price, getString(R.string.purchase_price) + " " + getPrice(productType, false));
                setTextViewText(R.id.duration, getString(R.string.purchase_duration) + " " + durations[productType.ordinal()]);
            }

            final Button btPurchase = (Button)findViewById(R.id.btPurchase);
            final boolean isUnlocked = AppClass.instance.hasFeature(productType);
            // An owned feature disables the main button; the second button is tied to ownership
            // only in the subscription layout.
            btPurchase.setEnabled(!isUnlocked);

            final Button btPurchase2 = (Button)findViewById(R.id.btPurchase2);
            if (isSubscription) {
                btPurchase2.setEnabled(!isUnlocked);
            }

            // Premium owners cannot use the second button for any feature except OfflineDownload.
            // In the subscription layout the main and third buttons follow ownership.
            if (AppClass.instance.hasPremium() && productType != ExtraType.OfflineDownload) {
                btPurchase2.setEnabled(false);
                if (isSubscription) {
                    btPurchase.setEnabled(!isUnlocked);
                    findViewById(R.id.btPurchase3).setEnabled(!isUnlocked);
                }
            }

            // Page tracking runs last, so it is skipped if any earlier setup step threw.
            AppClass.trackResourceWithFlag(titleResIds[id], true);
        }
        catch (Exception ex) {
        }
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        // send gemius event
        try {
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", MainActivity.ScreenName.EkranProduktu.name());
            if (productType != null) {
                event.addExtraParameter("Product", productType.name());
            }
            event.sendEvent();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Icon type 0 reads an in-app product listing from ExtraFeaturesPIds. Any other type reads a
     * subscription listing, from ExtraFeaturesPIds2 for the yearly price and from
     * ExtraFeaturesPIds otherwise. Failures return an empty string, so the label shows only its
     * price prefix.
     */
    public String getPrice(ExtraType feature, boolean yearVersion) {
        try {
            String[] products = getResources().getStringArray(R.array.ExtraFeaturesPIds);
            String[] subscriptions = getResources().getStringArray(R.array.ExtraFeaturesPIds2);
            BillingProcessor bp = AppClass.instance.bpBilling;
            if (getExtraTypeIcon(feature) == 0) {
                return bp.getPurchaseListingDetails(products[feature.ordinal()]).priceText;
            }
            else {
                return yearVersion ? bp.getSubscriptionListingDetails(subscriptions[feature.ordinal()]).priceText : bp.getSubscriptionListingDetails(products[feature.ordinal()]).priceText;
            }
        }
        catch (Exception ex) {
            return "";
        }
    }
}
