/*
 * Loads the user's friend list from the server at most once per app run, files it under the friend
 * tab of BlockAndInviteListDataSource, and then builds a list of users from the device's contacts
 * for the base fragment to display. The static isFriendUsersLoaded flag is shared with
 * FriendsFragment, so whichever tab fetches friends first spares the other the network call. The
 * isAlreadyFetching flag blocks overlapping loads, and isDataLoaded stops the contact list from
 * being rebuilt.
 */
package com.solmetor.socialcam.invite.fragments;

import android.support.annotation.NonNull;
import android.util.Log;

import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.models.Profile;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.models.response_helper.UserList;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceFragment extends InviteFriendBaseFragment {
    private static final String TAG = DeviceFragment.class.getSimpleName();
    private static final String PROGRESS_DIALOG_MESSAGE = "Fetching device contacts...";

    @Override
    protected void loadData() {
        // A call made while a request is still pending returns at once. The flag is cleared in
        // both callbacks, or right away when no request is needed.
        if(isAlreadyFetching) {
            return;
        }
        isAlreadyFetching = true;
        // When friends were already fetched by either fragment, no request is sent and the
        // contacts are processed directly.
        if(!BlockAndInviteListDataSource.isFriendUsersLoaded) {
            // This shows the friends message because the friend list is what is being fetched at
            // this point.
            showProgressDialog(FriendsFragment.PROGRESS_DIALOG_MESSAGE);
            apiInterface.getUserFriends(sessionManager.getAuthToken(), Long.parseLong(sessionManager.getUserId()), false).enqueue(new Callback<UserList>() {
                @Override
                public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                    Log.e(TAG, "response code : "+ response.code());

                    if(response.isSuccessful()) {
                        BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                        onReceiveFriendsData(response.body().getUsers());
                    } else if(response.code() == 404) {
                        BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                        onReceiveFriendsData(new ArrayList<User>());
                    } else {
                        // Any other status leaves isFriendUsersLoaded false, so the next loadData
                        // sends the request again.
                        showRetryView();

                        runSafelyOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                InformationUtils.showInformation(getActivity(), Globals.somethingWentWrong, InformationUtils.DANGER);
                            }
                        });
                    }
                    hideProgressBar();
                    isAlreadyFetching = false;
                }

                @Override
                public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                    Log.e(TAG, "on failure to loadData");
                    // The fetch guard is reset so that the retry view can start a new loadData.
                    isAlreadyFetching = false;
                    hideProgressBar();
                    showRetryView();

                    runSafelyOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(getActivity(), Globals.checkInternetConnection, InformationUtils.DANGER);
                        }
                    });

                }
            });
        } else {
            isAlreadyFetching = false;
            processDeviceContacts();
        }
    }

    /**
     * Friends are stored in the shared data source before the contacts are built, so both lists
     * are filled by the time the contacts are shown.
     */
    private void onReceiveFriendsData(List<User> users) {
        BlockAndInviteListDataSource.getInstance().addAllData(BlockAndInviteListDataSource.TAB_TYPE_FRIEND, users);
        processDeviceContacts();
    }

    private void processDeviceContacts() {
        // Contacts are built only once per fragment instance. Repeated calls, such as a later
        // loadData taking the already-loaded branch, return here.
        if(isDataLoaded) {
            return;
        }
        showProgressDialog(PROGRESS_DIALOG_MESSAGE);
        Utils.generateContactMap(getContext());
        List<User> allUsers = new ArrayList<>();
        // Each map entry becomes a User keyed by the entry key. The Profile takes the value first
        // and the key second.
        for(Map.Entry<String, String> entry : Utils.contactMap.entrySet()) {
            allUsers.add(new User(entry.getKey(), new Profile(entry.getValue(), entry.getKey())));
        }
        hideProgressBar();
        super.addAllAndProcessData(allUsers);
        // This flag is set only after the base class has received the list, so a failed hand-off
        // does not mark the data as loaded.
        isDataLoaded = true;
    }
}
