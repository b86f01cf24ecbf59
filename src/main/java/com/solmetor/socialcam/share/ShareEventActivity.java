/*
 * Shows the friends an event can be shared with and shares it with one friend per confirmed tap.
 * onCreate checks the event from the intent, builds the views and calls loadData, which fetches
 * the friend list and puts it into the list that ShareEventAdapter shows. Each row tap opens a
 * confirm dialog, and confirming it calls sendShareRequest. That method marks the user in
 * progress, posts the share and marks the user selected on success. A single ProgressDialog is
 * reused for both network calls by changing its message. The list, retry and not-found views are
 * switched so that one of them is visible at a time.
 */
package com.solmetor.socialcam.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetor.socialcam.MenuActivity;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.models.request.ShareEventRequest;
import com.solmetor.socialcam.models.response_helper.UserList;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for the header, back, menu, retry and not-found views through onClick.
 */
public class ShareEventActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ShareEventActivity.class.getSimpleName();
    /**
     * Intent extra key for the Event to share; the activity closes when the event is missing or
     * has id 0.
     */
    public static final String EXTRA_EVENT = "EXTRA_EVENT";

    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);

    private SessionManager sessionManager;

    private Event event;
    private ListView listViewMain;
    private ShareEventAdapter shareEventAdapter;
    /**
     * The same list instance is passed to the adapter, so processList fills it in place to change
     * the adapter's data.
     */
    private List<User> shareableUserData = new ArrayList<>();
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutRetry, linearLayoutNotFound;
    /**
     * Set while a friend-list request is pending so repeated retry taps start no second request;
     * both callbacks reset it.
     */
    private boolean isAlreadyFetching = false;

    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_event);

        sessionManager = new SessionManager(getApplicationContext());
        event = getIntent().getParcelableExtra(EXTRA_EVENT);

        // Returning here before initiateView and loadData means the later methods never run with a
        // null event or an id of 0.
        if (event == null || event.getId() == 0) {
            Log.e(TAG, "Invalid eventId in intent.");
            finish();
            return;
        }

        initiateView();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is created once and reused, so every onResume registers the same object
        // that onPause unregisters.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    // Only logs; losing the network and getting it back triggers no refetch.
                    Log.e(TAG, "got network back");
                }
            };
        }
        //registering broadcast receiver
        registerReceiver(networkChangeReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    private void initiateView() {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the screen stays blocked until a callback dismisses the dialog.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Fetching friends...");

        LinearLayout linearLayoutTop = (LinearLayout) findViewById(R.id.activityShareEvent_linearLayout_top);
        LinearLayout linearLayoutBack = (LinearLayout) findViewById(R.id.activityShareEvent_linearLayout_back);
        LinearLayout linearLayoutMenu = (LinearLayout) findViewById(R.id.activityShareEvent_linearLayout_menu);

        linearLayoutTop.setOnClickListener(this);
        linearLayoutBack.setOnClickListener(this);
        linearLayoutMenu.setOnClickListener(this);

        linearLayoutRetry = (LinearLayout) findViewById(R.id.activityShareEvent_linearLayout_retry);
        linearLayoutRetry.setOnClickListener(this);
        linearLayoutNotFound = (LinearLayout) findViewById(R.id.activityShareEvent_linearLayout_notFound);
        // A listener is set on the not-found layout so that it takes taps instead of passing them
        // to the views below it.
        linearLayoutNotFound.setOnClickListener(this);

        listViewMain = (ListView) findViewById(R.id.activityShareEvent_listView_main);
        shareEventAdapter = new ShareEventAdapter(this, sessionManager.getPhoneNumber(), shareableUserData);
        listViewMain.setAdapter(shareEventAdapter);

        listViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // A null row is ignored, so the user lookup below is only reached for a real item.
                if (shareEventAdapter.getItem(index) == null)
                    return;

                User user = shareEventAdapter.getItem(index);

                // Selected users are already shared and in-progress users are waiting for a reply,
                // so tapping either does not open the dialog again.
                if (user.isSelected() || user.isInProgress())
                    return;

                showShareAlert(user);
            }
        });

        EditText editTextSearch = (EditText) findViewById(R.id.activityShareEvent_editText_search);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the adapter through its single Filter, and the visible
                // rows change when the results are published.
                shareEventAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shown after a 409 reply to a share request; its only button closes it.
     */
    private void showShareFailedAlert() {
        final Dialog msgDialog = new Dialog(this);
        msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgDialog.setContentView(R.layout.layout_alert_string_msg);
        ((TextView) msgDialog.findViewById(R.id.layoutAlertStringMsg_textView_head)).setText("Share Failed");
        ((TextView) msgDialog.findViewById(R.id.layoutAlertStringMsg_textView_msg)).setText("No shareable photos.\nChange preference or capture photos to share with friends.");

        msgDialog.findViewById(R.id.layoutAlertStringMsg_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgDialog.dismiss();
            }
        });

        // Showing a dialog for an activity whose window is gone throws BadTokenException, which is
        // caught so that a late callback cannot crash the app.
        try {
            msgDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before sharing with the user; the share request is only sent from the
     * yes button.
     */
    private void showShareAlert(final User user) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_share_event);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.layoutAlertShareEvent_linearLayout_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.layoutAlertShareEvent_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog is dismissed before the request starts, so only the progress
                // dialog remains on screen.
                dialog.dismiss();
                sendShareRequest(user);

            }
        });

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Activity changed skipping location change alert");
        }
    }

    private void sendShareRequest(final User user) {
        // Setting in-progress before the call makes onItemClick ignore this row until a callback
        // clears the flag.
        user.setInProgress(true);
        shareEventAdapter.notifyDataSetChanged();
        // The shared progress dialog gets its sharing message here; loadData sets the fetching
        // message back before reusing it.
        progressDialog.setMessage("Sharing event...");
        progressDialog.show();

        ShareEventRequest request = new ShareEventRequest(user.getId());
        // The request sends the auth token, the event id and a body that names the target user.
        apiInterface.postShareEvent(sessionManager.getAuthToken(), event.getId(), request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                Log.e(TAG, "response code : " + response.code());
                // In-progress is cleared for each HTTP status, but only a 2xx reply sets selected,
                // and that makes the adapter draw the filled check.
                user.setInProgress(false);
                if (response.isSuccessful()) {
                    user.setSelected(true);
                } else if (response.code() == 409) {
                    //409 means there are no shareable photos for the event.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShareFailedAlert();

                        }
                    });
                    if (response.errorBody() != null) {
                        // Error bodies are closed when present so the connection is released,
                        // because the body is not read.
                        response.errorBody().close();
                    }
                } else {
                    InformationUtils.showInformation(ShareEventActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                    if (response.errorBody() != null) {
                        response.errorBody().close();
                    }
                }

                // runOnUiThread runs the body at once when it is already on the UI thread and
                // posts it otherwise, so the row refresh and dismissal happen on the UI thread in
                // either case.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareEventAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();

                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e(TAG, "onFailure at post share");
                // Transport failures leave the user unselected, so the row can be tapped again to
                // retry.
                InformationUtils.showInformation(ShareEventActivity.this, Globals.checkInternetConnection, InformationUtils.DANGER);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        user.setInProgress(false);
                        shareEventAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();

                    }
                });
            }
        });
    }

    private void loadData() {
        // Returning early on a pending fetch makes a retry tap during a load do nothing.
        if (isAlreadyFetching)
            return;

        isAlreadyFetching = true;

        progressDialog.setMessage("Fetching friends...");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        // The call is only enqueued from the background thread; the request itself runs
        // asynchronously through the callback.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                apiInterface.getShareableFriends(sessionManager.getAuthToken(), event.getId()).enqueue(new Callback<UserList>() {
                    @Override
                    public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                        isAlreadyFetching = false;
                        if (response.isSuccessful()) {
                            // Success shows the list. A 400 reply shows a message and leaves the
                            // views unchanged. A 404 reply shows the not-found view, and any other
                            // status shows a message and the retry view.
                            processList(response.body());
                        } else if (response.code() == 400) {
                            InformationUtils.showInformation(ShareEventActivity.this, "Invalid share request", InformationUtils.DANGER);
                            if (response.errorBody() != null) {
                                response.errorBody().close();
                            }
                        } else if (response.code() == 404) {
                            showNotFound();
                            if (response.errorBody() != null) {
                                response.errorBody().close();
                            }
                        } else {
                            //Something went wrong.
                            InformationUtils.showInformation(ShareEventActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                            showRetry();
                            if (response.errorBody() != null) {
                                response.errorBody().close();
                            }

                        }

                        // The dialog is dismissed after every HTTP status, including the 400
                        // branch, which changes no views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                        Log.e(TAG, "onFailure at ShareEventActivity");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                            }
                        });
                        // Resetting the flag before showRetry lets the retry view start a new
                        // loadData.
                        isAlreadyFetching = false;
                        InformationUtils.showInformation(ShareEventActivity.this, Globals.checkInternetConnection, InformationUtils.DANGER);
                        showRetry();
                    }
                });
            }
        });
    }

    /**
     * Replaces the rows on the UI thread by clearing and refilling the list that the adapter
     * shares, then shows the list view.
     */
    private void processList(final UserList userList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareableUserData.clear();
                shareEventAdapter.notifyDataSetChanged();
                shareableUserData.addAll(userList.getUsers());
                shareEventAdapter.notifyDataSetChanged();
                showList();

            }
        });
    }

    /**
     * Each of the three show methods makes its own view visible and hides the other two.
     */
    private void showList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearLayoutRetry.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.GONE);
                listViewMain.setVisibility(View.VISIBLE);

            }
        });
    }

    private void showRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listViewMain.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.GONE);
                linearLayoutRetry.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showNotFound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearLayoutRetry.setVisibility(View.GONE);
                listViewMain.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // A tap on the top area hides the keyboard, and a tap on retry reruns loadData under its
        // pending-fetch guard.
        switch (view.getId()) {
            case R.id.activityShareEvent_linearLayout_top:
                Utils.hideKeyboardIfPossible(this);

                break;
            case R.id.activityShareEvent_linearLayout_notFound:
                //consumes the click without any action.
                break;
            case R.id.activityShareEvent_linearLayout_retry:
                loadData();
                break;
            case R.id.activityShareEvent_linearLayout_back:
                finish();
                break;
            case R.id.activityShareEvent_linearLayout_menu:
                Intent intent = new Intent(ShareEventActivity.this, MenuActivity.class);
                // Tells MenuActivity which screen opened it.
                intent.putExtra(Utils.EXTRA_CALLED_FROM, ShareEventActivity.class.getSimpleName());
                startActivity(intent);

                break;
        }
    }
}
