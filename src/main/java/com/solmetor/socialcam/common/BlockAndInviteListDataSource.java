/*
 * Holds one process-wide set of three user lists, for blocked users, friends and device users,
 * selected by the TAB_TYPE_* int codes. Callers get the single instance through getInstance, fill
 * a list with addAllData, read it with getData and empty it with clearData or resetDataSource.
 * Device users are filtered against the blocked and friend lists only when they are added, so
 * those two lists need to be filled first for the filter to take effect.
 */
package com.solmetor.socialcam.common;

import android.util.Log;

import com.solmetor.socialcam.models.User;

import java.util.ArrayList;
import java.util.List;

public final class BlockAndInviteListDataSource {
    public static final int TAB_TYPE_BLOCKED = 0;
    public static final int TAB_TYPE_FRIEND = 1;
    public static final int TAB_TYPE_DEVICE = 2;

    /**
     * Static load flags shared by all callers; resetDataSource sets both back to false along with
     * emptying the lists.
     */
    public static boolean isBlockedUsersLoaded = false;
    public static boolean isFriendUsersLoaded = false;

    private static BlockAndInviteListDataSource instance = null;
    private static final String TAG = BlockAndInviteListDataSource.class.getSimpleName();

    private List<User> blockedUsers = new ArrayList<>();
    private List<User> friendUsers = new ArrayList<>();
    private List<User> deviceUsers = new ArrayList<>();

    private BlockAndInviteListDataSource() {
    }

    public static BlockAndInviteListDataSource getInstance() {
        if (instance == null) {
            instance = new BlockAndInviteListDataSource();
        }
        return instance;
    }

    /**
     * For a known type this returns the stored list itself, so a caller's changes show up in the
     * data source; any other code gets a new empty list that is not kept.
     */
    public List<User>  getData(int type) {
        if (type == BlockAndInviteListDataSource.TAB_TYPE_BLOCKED) {
            return blockedUsers;
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_FRIEND) {
            return friendUsers;
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_DEVICE) {
            return deviceUsers;
        }
        return new ArrayList<>();
    }

    public void clearData(int type) {
        if (type == BlockAndInviteListDataSource.TAB_TYPE_BLOCKED) {
            blockedUsers.clear();
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_FRIEND) {
            friendUsers.clear();
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_DEVICE) {
            deviceUsers.clear();
        }
    }

    public void resetDataSource() {
        isBlockedUsersLoaded = false;
        isFriendUsersLoaded = false;
        blockedUsers.clear();
        friendUsers.clear();
        deviceUsers.clear();
    }

    public void addAllData(int type, List<User> users) {
        if (type == BlockAndInviteListDataSource.TAB_TYPE_BLOCKED) {
            blockedUsers.addAll(users);
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_FRIEND) {
            friendUsers.addAll(users);
        } else if (type == BlockAndInviteListDataSource.TAB_TYPE_DEVICE) {
            deviceUsers.addAll(users);
            // removeAll drops device entries equal, by User.equals, to any blocked or friend
            // entry; e.g. adding [A, B, C] while friends hold B leaves [A, C]. Users added to the
            // other lists later are not removed from here.
            deviceUsers.removeAll(blockedUsers);
            deviceUsers.removeAll(friendUsers);
        } else {
            Log.e(TAG, "Data type not implemented");
        }
    }
}
