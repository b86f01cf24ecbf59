/*
 * Stand-in for the Facebook SDK's CallbackManager: the stand-in LoginButton completes the login
 * without starting a Facebook activity, so no activity result is ever this manager's.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * False: the result is not a Facebook login's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
