/*
 * Holds a person's display name, phone number, email and photo URL and passes between Android
 * components as a Parcelable. The name shown is resolved by getDisplayName, which first checks the
 * caller's own number, then falls back to device contacts and stores the outcome in the field.
 * Parcel reading and writing use the same four-string order.
 */
package com.solmetor.socialcam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.solmetor.socialcam.utils.Utils;

public class Profile implements Parcelable {
    private String displayName;
    private String displayPhoneNumber;
    private String email;
    private String photoUrl;

    /**
     * Leaves email and photoUrl null.
     */
    public Profile(String displayName, String displayPhoneNumber) {
        this.displayName = displayName;
        this.displayPhoneNumber = displayPhoneNumber;
    }

    public Profile(String displayName, String displayPhoneNumber, String email, String photoUrl) {
        this.displayName = displayName;
        this.displayPhoneNumber = displayPhoneNumber;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    /**
     * Gives "Me" for the user's own number. Otherwise the contact lookup below overwrites a null
     * displayName as a side effect, and that value is what writeToParcel later writes. Throws
     * NullPointerException if myNumber is null.
     */
    public String getDisplayName(String myNumber) {
        // A match gives "Me" without storing it, so the name stays for later calls and copies.
        if(myNumber.equalsIgnoreCase(getDisplayPhoneNumber()))
            return Utils.DEFAULT_SELF_NAME;
        // Checks the raw field, so the contact lookup runs only while displayName is null.
        if (getUnformattedDisplayName() == null){
            // The lookup is keyed by the stored phone number; for a number absent from contacts
            // the name becomes "not available", and that stored text stops any later lookup for
            // this instance.
            String deviceName = Utils.getNameFromDeviceContact(getDisplayPhoneNumber());
            if (deviceName == null)
                displayName = "not available";
            else
                displayName = deviceName;
        }
        return displayName;
    }

    /**
     * Returns the raw field, possibly null, without the self check or contact lookup.
     */
    public String getUnformattedDisplayName() {
        return displayName;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected Profile(Parcel in) {
        displayName = in.readString();
        displayPhoneNumber = in.readString();
        email = in.readString();
        photoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(displayPhoneNumber);
        dest.writeString(email);
        dest.writeString(photoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    /**
     * Prints the raw fields, so a name not yet resolved shows as null.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "displayName='" + displayName + '\'' +
                ", displayPhoneNumber='" + displayPhoneNumber + '\'' +
                ", email='" + email + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                '}';
    }
}
