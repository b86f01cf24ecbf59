/*
 * Fills the blocked tab by requesting the user's blocked users with the session auth token. A
 * successful response stores the users and refreshes the list. A 404 counts as an empty result: it
 * marks the tab loaded and shows the not-found view. Any other status, or a network failure, shows
 * the retry view and a danger message and leaves isDataLoaded false, so the next visit requests
 * again.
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

public class BlockedFragment extends BlockListBaseFragment {

    private static final String TAG = BlockedFragment.class.getSimpleName();

    private static final String PROGRESS_DIALOG_MESSAGE = "Fetching blocked contacts...";

    @Override
    protected void loadData() {
        // Returns while a request is in flight; both callbacks clear the flag again.
        if(isAlreadyFetching) {
            return;
        }
        isAlreadyFetching = true;
        showProgressDialog(PROGRESS_DIALOG_MESSAGE);
        apiInterface.getBlockedUsers(sessionManager.getAuthToken()).enqueue(new Callback<UserList>() {
            @Override
            public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                Log.e(TAG, "response code : " + response.code());
                if(response.isSuccessful()) {
                    isDataLoaded = true;
                    // The static flag in the data source is set on both success and 404, alongside
                    // this fragment's own isDataLoaded.
                    BlockAndInviteListDataSource.isBlockedUsersLoaded = true;
                    addAllAndProcessData(response.body().getUsers()); // we assume that this call will not return null UserList
                } else if(response.code() == 404) {
                    isDataLoaded = true;
                    BlockAndInviteListDataSource.isBlockedUsersLoaded = true;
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
                // Runs after every onResponse branch, so the dialog is dismissed and the fetch
                // guard cleared whatever the status code.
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
    }
}
