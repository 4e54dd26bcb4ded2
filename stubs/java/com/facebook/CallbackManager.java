// Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager).
package com.facebook;

import android.content.Intent;

/**
 * No Facebook login or share runs here, so no activity result is ever one of its own.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
