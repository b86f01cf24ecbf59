/*
 * Fills the device tab from the phone's contacts, but first makes sure the friends list is in the
 * shared data source. When the static isFriendUsersLoaded flag is false it makes the same friends
 * request FriendsFragment uses, stores the result under the friends tab type, and only then reads
 * the contacts. When the flag is already true it goes straight to the contacts. isDataLoaded stops
 * the contacts from being read twice.
 */
package com.solmetor.socialcam.block.fragments;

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

public class DeviceFragment extends BlockListBaseFragment {

    private static final String TAG = DeviceFragment.class.getSimpleName();

    private static final String PROGRESS_DIALOG_MESSAGE = "Fetching device contacts...";

    @Override
    protected void loadData() {
        if(isAlreadyFetching) {
            return;
        }
        isAlreadyFetching = true;
        // Device contacts are processed only after a friends request succeeds or returns 404; on
        // other errors the retry view is shown and contacts are not read.
        if(!BlockAndInviteListDataSource.isFriendUsersLoaded) {
            showProgressDialog(FriendsFragment.PROGRESS_DIALOG_MESSAGE);
            // The session user id is parsed as a long, so it must be a numeric string or parseLong
            // throws.
            apiInterface.getUserFriends(sessionManager.getAuthToken(), Long.parseLong(sessionManager.getUserId()), false).enqueue(new Callback<UserList>() {
                @Override
                public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                    Log.e(TAG, "response code : " + response.code());
                    if (response.isSuccessful()) {
                        BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                        onReceiveFriendsData(response.body().getUsers()); // we assume if response is successful then the list will not be null
                    } else if (response.code() == 404) {
                        BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                        // A 404 counts as no friends: an empty list is stored and the device
                        // contacts are still processed.
                        onReceiveFriendsData(new ArrayList<User>());
                    } else {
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
            // Friends are already cached, so no request is made; the guard is cleared before the
            // contacts are processed.
            isAlreadyFetching = false;
            processDeviceContacts();
        }
    }

    private void onReceiveFriendsData(List<User> userList) {
        // Stored under the friends tab type rather than this tab's type, so FriendsFragment later
        // sees isFriendUsersLoaded and shows this list without its own request.
        BlockAndInviteListDataSource.getInstance().addAllData(BlockAndInviteListDataSource.TAB_TYPE_FRIEND, userList);
        // now process the device data
        processDeviceContacts();
    }

    private void processDeviceContacts() {
        if(isDataLoaded) { // if contacts are already processed return
            return;
        }
        showProgressDialog(PROGRESS_DIALOG_MESSAGE);
        // Fills the static Utils.contactMap, which the loop below reads.
        Utils.generateContactMap(getContext());
        List<User> contactList = new ArrayList<>();
        for(Map.Entry<String, String> entry : Utils.contactMap.entrySet()) {
            // Each map entry becomes one User whose key is passed both as the user argument and as
            // the Profile's second argument. Example: a map with 2 entries gives 2 users.
            contactList.add(new User(entry.getKey(), new Profile(entry.getValue(), entry.getKey())));
        }
        hideProgressBar();
        // Adds the contacts to this tab's list and refreshes the view on the UI thread;
        // isDataLoaded is set afterwards on the calling thread.
        super.addAllAndProcessData(contactList);
        isDataLoaded = true;
    }
}
