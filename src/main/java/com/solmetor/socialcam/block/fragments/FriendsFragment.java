/*
 * Fills the friends tab. If the device tab has already stored the friends list (the static
 * isFriendUsersLoaded flag), the cached list is shown without a request. Otherwise it requests the
 * friends using the auth token and the numeric user id. Success stores the users and refreshes the
 * list, a 404 shows the not-found view, and other errors or failures show the retry view with a
 * danger message.
 */
package com.solmetor.socialcam.block.fragments;

import android.support.annotation.NonNull;
import android.util.Log;

import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.models.response_helper.UserList;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsFragment extends BlockListBaseFragment {

    private static final String TAG = FriendsFragment.class.getSimpleName();

    /**
     * Public so DeviceFragment can show the same text while it requests friends.
     */
    public static final String PROGRESS_DIALOG_MESSAGE = "Fetching friend contacts...";

    @Override
    protected void loadData() {
        if(isAlreadyFetching) {
            return;
        }
        isAlreadyFetching = true;
        // Example: if the user opens the device tab first, its friends request sets this flag, and
        // here the cached list is just shown through processData.
        if(BlockAndInviteListDataSource.isFriendUsersLoaded) {
            isAlreadyFetching = false;
            isDataLoaded = true;
            processData();
            return;
        }
        showProgressDialog(PROGRESS_DIALOG_MESSAGE);
        // The session user id must be a numeric string, because parseLong throws otherwise.
        apiInterface.getUserFriends(sessionManager.getAuthToken(), Long.parseLong(sessionManager.getUserId()), false).enqueue(new Callback<UserList>() {
            @Override
            public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                Log.e(TAG, "response code : " + response.code());
                if(response.isSuccessful()) {
                    isDataLoaded = true;
                    BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                    addAllAndProcessData(response.body().getUsers()); // we assume this will not return null UserList
                } else if(response.code() == 404) {
                    // A 404 marks the tab loaded and shows not-found without adding anything to
                    // the data source.
                    isDataLoaded = true;
                    BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                    showNotFoundView();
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
                // Cleared only after the view and dialog updates have been posted, so a retry tap
                // during the response is still ignored.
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
    }
}
