package pl.belnozo.mobience.sdk.email;

import android.accounts.Account;
import android.accounts.AccountManager;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * The user's e-mail address, taken from the first Google account that the app may see, and kept
 * until the SDK's managers are disposed.
 */
public final class EmailManagement {

    private static String sEmail;

    private EmailManagement() {
    }

    public static synchronized String getEmail() {
        // Looked up only while null, so when no account matches, every call looks again.
        if (sEmail == null) {
            try {
                for (Account account : AccountManager.get(AppContext.getAppContext()).getAccountsByType("com.google")) {
                    // The first account name containing "@" is kept.
                    if (account.name != null && account.name.contains("@")) {
                        sEmail = account.name;
                        break;
                    }
                }
            } catch (SecurityException e) {
                Logger.warning("EmailManagement", "No permission to read accounts");
            }
        }
        return sEmail;
    }

    public static synchronized void dispose() {
        sEmail = null;
    }
}
