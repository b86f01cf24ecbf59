/*
 * Shows one tab of contacts or friends from a shared per-tab list, lets the user filter and select
 * entries, and sends the selected phone numbers as an invitation to the current live event.
 * onStart and setUserVisibleHint each set a flag, and work starts only once both are true:
 * onProperlyViewLoaded then runs the subclass's loadData on a Needle background thread unless data
 * is already marked loaded. Subclasses report progress and results through the protected helpers,
 * which post to the UI thread and switch between the list, retry and not-found layouts. The invite
 * button joins the selected numbers, compresses and Base64-encodes them, and posts them through
 * Retrofit.
 */
package com.solmetor.socialcam.invite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetor.socialcam.R;
import com.solmetor.socialcam.adapter.InviteFriendsAdapter;
import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.models.request.InviteRequest;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.io.IOException;
import java.util.List;

import needle.Needle;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses supply loadData and must be created with an arguments bundle holding the tab type,
 * because onCreateView reads getArguments() without a null check.
 */
public abstract class InviteFriendBaseFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "InviteFriendBaseFragment";
    /**
     * fetchDataIfNecessary and onProperlyViewLoaded read isDataLoaded, but nothing in this class
     * sets it, so the subclass's loading code decides when it becomes true.
     */
    protected boolean isDataLoaded = false, isAlreadyFetching = false;

    protected ProgressDialog progressDialog;
    protected InviteFriendsAdapter inviteFriendsAdapter;
    /**
     * Stays at the friend tab until onCreateView reads the real type, so the adapter built in
     * onCreate starts with the friend-tab list; processData later gives it the list for the actual
     * tab.
     */
    protected int tabType = BlockAndInviteListDataSource.TAB_TYPE_FRIEND;
    protected RetrofitApiInterface apiInterface = ApiUtils.getInstance()
            .getRetrofit().create(RetrofitApiInterface.class);

    private ListView listViewMain;
    private Button buttonInvite;
    /**
     * The tab counts as really on screen only while both are true: the pager has marked it visible
     * and the fragment is between onStart and onStop.
     */
    private boolean isVisible = false, isStarted = false;
    protected SessionManager sessionManager;

    private LinearLayout linearLayoutRetry, linearLayoutNotFound, linearLayoutTop;
    private TextView textViewNotFound;

    /**
     * Every keystroke re-filters the adapter with the whole current text.
     */
    private TextWatcher textWatcherSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // do the search here
            if(inviteFriendsAdapter != null) {
                // The filter is skipped while the tab's shared list is empty, so typing then
                // changes nothing on screen.
                if(BlockAndInviteListDataSource.getInstance().getData(tabType).size() == 0){

                }else {
                    inviteFriendsAdapter.getFilter().filter(sequence);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // setUserVisibleHint can run before onStart, so visibility is checked again here to avoid
        // missing the first load.
        if(isVisible){
            // means the view is properly visible to the user
            onProperlyViewLoaded();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getContext());
        // The adapter is given the session's own phone number alongside the shared list; the
        // progress dialog is built once here and reused by the show and hide helpers.
        inviteFriendsAdapter = new InviteFriendsAdapter(getContext(), sessionManager.getPhoneNumber(), BlockAndInviteListDataSource.getInstance().getData(tabType));
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Fetching contacts...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friend, container, false);
        // The tab type is replaced only here, after onCreate has already built the adapter.
        tabType = getArguments().getInt(InviteFriendActivity.SectionsPagerAdapter.INVITE_LIST_TAB_TYPE);
        // get the widgets
        linearLayoutNotFound = (LinearLayout) view.findViewById(R.id.fragmentInviteFriend_linearLayout_notFound);
        EditText editTextSearch = (EditText) view.findViewById(R.id.fragmentInviteFriend_editText_search);
        editTextSearch.addTextChangedListener(textWatcherSearch);
        linearLayoutTop = (LinearLayout) view.findViewById(R.id.fragmentInviteFriend_linearLayout_top);
        linearLayoutTop.setOnClickListener(this);
        linearLayoutRetry = (LinearLayout) view.findViewById(R.id.fragmentInviteFriend_linearLayout_retry);
        linearLayoutRetry.setOnClickListener(this);
        buttonInvite = (Button) view.findViewById(R.id.fragmentInviteFriend_button_done);
        buttonInvite.setOnClickListener(this);
        listViewMain = (ListView) view.findViewById(R.id.fragmentInviteFriend_listView_main);
        listViewMain.setAdapter(inviteFriendsAdapter);
        textViewNotFound = (TextView) view.findViewById(R.id.fragmentInviteFriend_textView_notFound);
        return view;
    }


    /**
     * A null message keeps the previous text, for example "Fetching contacts..." set in onCreate;
     * show is skipped when the dialog is already up, so repeated calls are harmless.
     */
    protected void showProgressDialog(@Nullable final String message) {
        if(progressDialog == null) return;
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(message!=null) progressDialog.setMessage(message);
                if(!progressDialog.isShowing()) progressDialog.show();
            }
        });
    }

    protected void hideProgressBar(){
        if(progressDialog == null) return;
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    /**
     * The retry, list and not-found layouts are mutually exclusive, and each show method makes
     * exactly one of them visible.
     */
    protected void showRetryView() {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                linearLayoutRetry.setVisibility(View.VISIBLE);
                listViewMain.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.GONE);
            }
        });

    }

    protected void showListView(){
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                listViewMain.setVisibility(View.VISIBLE);
                linearLayoutRetry.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.GONE);
            }
        });
    }

    protected void showNotFoundView(){
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The if has no braces, so only the setText call depends on the tab type; the
                // visibility changes below always run.
                if(tabType == BlockAndInviteListDataSource.TAB_TYPE_FRIEND)// do any custom changes for the tab types, put them here
                textViewNotFound.setText("No friends found");
                else textViewNotFound.setText("No contacts found");
                linearLayoutNotFound.setVisibility(View.VISIBLE);
                linearLayoutRetry.setVisibility(View.GONE);
                listViewMain.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When the fragment is detached, getActivity() is null and the runnable is dropped, so every
     * UI helper silently does nothing. On the UI thread, runOnUiThread runs the runnable at once
     * instead of queueing it.
     */
    protected void runSafelyOnMainThread(Runnable runnable) {
        if(getActivity()!=null) getActivity().runOnUiThread(runnable);
    }

    protected void clearData(){
        // Empties the shared list for this tab only; call it before addAllAndProcessData to
        // replace the list rather than append to it.
        BlockAndInviteListDataSource.getInstance().clearData(tabType);
    }

    /**
     * The data is added on the UI thread because the adapter reads the same shared list;
     * processData's own post then runs straight away, since it is already on that thread.
     */
    protected void addAllAndProcessData(final List<User> data){

        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                BlockAndInviteListDataSource.getInstance().addAllData(tabType, data);
                processData();
            }
        });

    }

    protected void processData() {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is always refreshed before choosing a layout, so an empty result
                // shows the not-found text and any other result shows the list.
                inviteFriendsAdapter.setData(BlockAndInviteListDataSource.getInstance().getData(tabType));
                if(BlockAndInviteListDataSource.getInstance().getData(tabType).size() == 0){
                    showNotFoundView();
                }else showListView();
            }
        });
    }

    protected void fetchDataIfNecessary(){
        if(!isDataLoaded){
            // Each call while isDataLoaded is false queues another background loadData; only the
            // subclass can prevent overlapping loads.
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    protected abstract void loadData();


    /**
     * On the first view this starts the background fetch. On a later return to an already loaded
     * tab it only shows the list or the not-found view again from the cached shared data.
     */
    private void onProperlyViewLoaded() {
        // calls this if the fragment is properly visible to the user

        // check if the data are loaded or not
        if(getActivity()!=null) Utils.hideKeyboardIfPossible(getActivity());
        fetchDataIfNecessary();
        if(isDataLoaded){
            // show the view
            if(BlockAndInviteListDataSource.getInstance().getData(tabType).size() == 0){
                showNotFoundView();
            }else showListView();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(isVisible && isStarted) {
            onProperlyViewLoaded();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragmentInviteFriend_linearLayout_retry:
                // Retry clears this tab's data and calls loadData directly on the click thread,
                // not through the background path used by fetchDataIfNecessary.
                clearData(); loadData();
                break;

            case R.id.fragmentInviteFriend_linearLayout_top:
                if(getActivity()!=null) Utils.hideKeyboardIfPossible(getActivity());
                break;

            case R.id.fragmentInviteFriend_button_done:
                sendInviteRequest();
                break;
        }
    }

    /**
     * Order of checks: the event must still be live, then at least one number must be selected;
     * only then does the progress dialog open and the request start.
     */
    private void sendInviteRequest() {
        if (getActivity() == null) return;
        Utils.hideKeyboardIfPossible(getActivity());// just extra protective step

        // NOT_AVAILABLE marks the session as having no current live event, so nothing is sent.
        if(sessionManager.getLiveEventId().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)){
            // do the alert here
            InformationUtils.showInformation(getActivity(), "The LIVE event has expired.", InformationUtils.WARNING);
            return;
        }

        // can proceed normally
        String inviteNumbers = getInviteNumbers();
        // A null result covers both an empty selection and a compression failure, so a compression
        // error also shows the select-a-contact warning.
        if(inviteNumbers == null || inviteNumbers.isEmpty()){
            InformationUtils.showInformation(getActivity(), "Please select at least one contact to send invitation", InformationUtils.WARNING);
            return;
        }
        // The ternary keeps the 0 fallback for NOT_AVAILABLE. Any other value must be numeric,
        // because Long.parseLong throws NumberFormatException otherwise.
        long liveEventId = sessionManager.getLiveEventId().equalsIgnoreCase(SessionManager.NOT_AVAILABLE) ? 0 : Long.parseLong(sessionManager.getLiveEventId());
        InviteRequest inviteRequest = new InviteRequest(liveEventId, inviteNumbers);
        // The session's auth token is passed with the request body of event id and encoded
        // numbers.
        Call<ResponseBody> call = apiInterface.postInvitation(sessionManager.getAuthToken(), inviteRequest);

        showProgressDialog("Sending invitations...");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                Log.e(TAG, "response code : "+ response.code());
                // in main thread
                runSafelyOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is hidden before either outcome, so it never stays
                        // over the success dialog or the error message.
                        hideProgressBar();
                        if (response.isSuccessful()) {
                            try {
                                // Closing the body releases the response; a missing body throws
                                // NullPointerException, which is caught and ignored.
                                response.body().close();
                            } catch (NullPointerException e) {

                            }

                            final Dialog dialog = new Dialog(getActivity());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.layout_alert_invitation_sent);
                            dialog.findViewById(R.id.layoutAlertInvitation_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            // go back once the alert is closed
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    runSafelyOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().onBackPressed();
                                        }
                                    });

                                }
                            });

                            dialog.show();
                        } else {
                            // A non-2xx status shows the generic server message rather than any
                            // details from the response.
                            InformationUtils.showInformation(getActivity(), Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e(TAG, "Failure @ Invite Post");
                // in main thread
                runSafelyOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                        InformationUtils.showInformation(getActivity(), Globals.checkInternetConnection, InformationUtils.DANGER);
                    }
                });
            }
        });
    }


    /**
     * Example: selecting users with numbers 111 and 222 builds "111,222," and then "111,222",
     * which is compressed and Base64-encoded. Android's DEFAULT Base64 flag wraps long output with
     * line breaks.
     */
    private String getInviteNumbers() {
        StringBuilder builder = new StringBuilder();
        for (User user : inviteFriendsAdapter.getSelectedUsers()){
            builder.append(user.getPhoneNumber()).append(",");
        }

        // With no selected users the builder stays empty; returning here also avoids
        // deleteCharAt(-1).
        if(builder.toString().equalsIgnoreCase("")){
            return null;
        }

        // remove the last "," from it.
        builder.deleteCharAt(builder.length()-1);


        // finally compress and get the string
        try {
            byte[] compressedBytes = Utils.compress(builder.toString());
            return Base64.encodeToString(compressedBytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
