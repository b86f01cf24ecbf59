/*
 * User model used both for backend users and for device contacts, and passed between screens as a
 * Parcelable. The constructor taking a phone number and profile produces users that compare by
 * that number. Users built from an id alone all share a null number. inProgress and selected hold
 * list state that travels with the parcel. The Parcel constructor must read the fields in the
 * order writeToParcel writes them.
 */
package com.solmetor.socialcam.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the backend sends it, or a device contact built from a phone number. Equality and
 * hashing look only at phoneNumber, because device contacts carry no id.
 */
public class User implements Parcelable {
    private long id;
    private String phoneNumber;
    private Profile profile;
    private boolean blocked;
    private boolean friend;
    private long participatedAt;
    /**
     * Like selected, this is mutable state that does not take part in equality, so changing it
     * never moves a user within a hash set.
     */
    private boolean inProgress;
    private boolean selected;

    /**
     * phoneNumber stays null, so under equals all users built this way match one another whatever
     * their ids, and each hashes to 0.
     */
    public User(long id) {
        this.id = id;
    }

    /**
     * id stays 0. The phone number is the only identity such a user carries.
     */
    public User(String phoneNumber, Profile profile) {
        this.phoneNumber = phoneNumber;
        this.profile = profile;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isFriend() {
        return friend;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getParticipatedAt() {
        return participatedAt;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected User(Parcel in) {
        id = in.readLong();
        phoneNumber = in.readString();
        // readValue pairs with writeValue in writeToParcel and lets a null profile round-trip as
        // null.
        profile = (Profile) in.readValue(Profile.class.getClassLoader());
        blocked = in.readByte() != 0;
        friend = in.readByte() != 0;
        participatedAt = in.readLong();
        inProgress = in.readByte() != 0;
        // Four single-byte booleans: the read order must stay blocked, friend, inProgress,
        // selected, matching the writes.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(phoneNumber);
        dest.writeValue(profile);
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeByte((byte) (friend ? 1 : 0));
        dest.writeLong(participatedAt);
        dest.writeByte((byte) (inProgress ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Two null numbers count as equal; a null and a non-null number do not.
        return phoneNumber != null ? phoneNumber.equals(user.phoneNumber) : user.phoneNumber == null;

    }

    @Override
    public int hashCode() {
        // Gives 0 for a null number, which agrees with equals treating all null numbers as equal.
        return phoneNumber != null ? phoneNumber.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", profile=" + profile +
                ", blocked=" + blocked +
                ", friend=" + friend +
                ", participatedAt=" + participatedAt +
                ", inProgress=" + inProgress +
                ", selected=" + selected +
                '}';
    }
}
