/*
 * Shows the user's friend list, fetching it from the server only when the static
 * isFriendUsersLoaded flag in BlockAndInviteListDataSource is still false. That flag is shared
 * with DeviceFragment, so a fetch made by either tab counts for both. The isAlreadyFetching flag
 * stops overlapping requests, and isDataLoaded records that this tab has something to show.
 */
package com.solmetor.socialcam.invite.fragments;

import android.support.annotation.NonNull;
import android.util.Log;

import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.models.response_helper.UserList;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsFragment extends InviteFriendBaseFragment {
    public static final String PROGRESS_DIALOG_MESSAGE = "Fetching friend contacts...";
    private static final String TAG = FriendsFragment.class.getSimpleName();

    @Override
    protected void loadData() {
        if(isAlreadyFetching) {
            return;
        }

        isAlreadyFetching = true;

        // Friends were already fetched, by this tab or by DeviceFragment. So this tab is marked
        // loaded and processData runs without a network call.
        if(BlockAndInviteListDataSource.isFriendUsersLoaded) {
            isAlreadyFetching = false;
            isDataLoaded = true;

            processData();
            return;
        }

        showProgressDialog(PROGRESS_DIALOG_MESSAGE);

        apiInterface.getUserFriends(sessionManager.getAuthToken(), Long.parseLong(sessionManager.getUserId()), false).enqueue(new Callback<UserList>() {
            @Override
            public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                Log.e(TAG, "response code : "+ response.code());

                if(response.isSuccessful()) {
                    // Both flags are set before the list is handed over, so no later loadData
                    // fetches again.
                    isDataLoaded = true;
                    BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                    addAllAndProcessData(response.body().getUsers());
                } else if(response.code() == 404) {
                    isDataLoaded = true;

                    BlockAndInviteListDataSource.isFriendUsersLoaded = true;
                    showNotFoundView();
                } else {
                    // Any other status leaves both loaded flags false, so a retry will fetch
                    // again.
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
                // Only the fetch guard is reset, so the retry view can trigger a fresh request.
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
