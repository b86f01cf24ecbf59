/*
 * Maps integer privacy codes to three levels, each paired with a drawable icon resource.
 */
package com.solmetor.socialcam.models;

import android.util.Log;

import com.solmetor.socialcam.R;

public enum PrivacyType {
    /**
     * Codes 1, 2 and 3 are the values getByType matches against.
     */
    PUBLIC(1, R.drawable.icon_globe), FRIEND(2, R.drawable.icon_multiple_people), ONLY_ME(3, R.drawable.icon_privacy_lock);

    private int type;
    private int iconResourceId;

    PrivacyType(int type, int icon) {
        this.type = type;
        this.iconResourceId = icon;
    }

    public int getType() {
        return type;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    /**
     * Scans all constants for a matching code; no match, for example 0, logs an error and falls
     * back to ONLY_ME rather than returning null or throwing.
     */
    public static PrivacyType getByType(int type) {
        for (PrivacyType privacyType : PrivacyType.values()) {
            if (privacyType.type == type) return privacyType;
        }
        Log.e("PRIVACY", "Incorrect privacy from backed.CHECK PRIVACY ENUM");
        return ONLY_ME;
    }
}
