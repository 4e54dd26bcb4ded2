// Stand-in for the anjlab in-app billing library's BillingProcessor (com.anjlab.android.iab.v3.BillingProcessor).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * A store that answers unpaid: nothing is owned and a purchase or subscription never completes
 * (the handler gets a billing error). Prices come from the catalogue stubdata/billing.properties.
 * Only a test's own call to setOwnedForTest marks something owned.
 */
public class BillingProcessor {
    private static final String TAG = "BillingProcessor";
    private static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> ownedProducts = new LinkedHashSet<>();
    private static final Set<String> ownedSubscriptions = new LinkedHashSet<>();
    private static Properties catalogue;

    public interface IBillingHandler {
        void onBillingError(int errorCode, Throwable error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        // The license key is ignored; the library verifies purchase signatures with it.
        this.handler = handler;
    }

    /** For tests only: marks a product (or subscription) as owned. */
    public static synchronized void setOwnedForTest(String productId, boolean subscription) {
        (subscription ? ownedSubscriptions : ownedProducts).add(productId);
    }

    /** For tests only: nothing owned again. */
    public static synchronized void clearOwnedForTest() {
        ownedProducts.clear();
        ownedSubscriptions.clear();
    }

    public List<String> listOwnedProducts() {
        synchronized (BillingProcessor.class) {
            return new ArrayList<>(ownedProducts);
        }
    }

    public List<String> listOwnedSubscriptions() {
        synchronized (BillingProcessor.class) {
            return new ArrayList<>(ownedSubscriptions);
        }
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return listingDetails(productId, "default.product");
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        return listingDetails(productId, "default.subscription");
    }

    private static SkuDetails listingDetails(String productId, String defaultKey) {
        Properties prices = catalogue();
        String price = prices.getProperty("price." + productId, prices.getProperty(defaultKey));
        if (price == null)
            return null;
        // Always in Polish złoty format; the library returns the store's own price text.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pl", "PL"));
        return new SkuDetails(format.format(Double.parseDouble(price)));
    }

    private static synchronized Properties catalogue() {
        if (catalogue == null) {
            catalogue = new Properties();
            try (InputStream in = BillingProcessor.class.getClassLoader().getResourceAsStream("stubdata/billing.properties")) {
                if (in != null)
                    catalogue.load(in);
            } catch (IOException e) {
                Log.w(TAG, "no catalogue", e);
            }
        }
        return catalogue;
    }

    public boolean purchase(Activity activity, String productId) {
        return refuse("purchase", productId);
    }

    public boolean subscribe(Activity activity, String productId) {
        return refuse("subscribe", productId);
    }

    private boolean refuse(String what, String productId) {
        Log.i(TAG, what + " " + productId + ": billing unavailable");
        final IBillingHandler h = handler;
        if (h != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    h.onBillingError(BILLING_UNAVAILABLE, null);
                }
            });
        }
        return false;
    }

    public void release() {
        handler = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
