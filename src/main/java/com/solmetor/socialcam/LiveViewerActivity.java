/*
 * Shows the users watching the current live event, with a search box, a privacy dialog and an
 * invite button. refreshLiveViewersList checks the stored privacy type and live time, clears the
 * shared allUsers list, and requests viewers through Retrofit. Results are appended to allUsers,
 * which the adapter also holds. setLiveUsersName then chooses the visible layout, counts unblocked
 * users and sorts them. While the activity is started, EventBus User events add viewers one by
 * one. A connectivity receiver, registered between onResume and onPause, refetches when the list
 * is still empty. alreadyFetching keeps requests from overlapping.
 */
package com.solmetor.socialcam;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solmetor.socialcam.adapter.LiveViewerAdapter;
import com.solmetor.socialcam.invite.InviteFriendActivity;
import com.solmetor.socialcam.models.PrivacyType;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.models.response_helper.UserList;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import needle.Needle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveViewerActivity extends AppCompatActivity {

    // # program constants
    private static final String TAG = "LiveViewerActivity";          // program TAG

    private SessionManager sessionManager;
    private ProgressDialog progressDialog;
    private ListView listViewLiveViewers;
    private LiveViewerAdapter liveViewerAdapter;
    /**
     * The same list instance is passed to the adapter in onCreate, and the code here calls
     * notifyDataSetChanged after changing it.
     */
    private ArrayList<User> allUsers;
    private EditText editTextSearch;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set by the last fetch: true after a network failure or a non-404 error response, and false
     * after success or a 404. setLiveUsersName reads it to decide whether to show the failure
     * text.
     */
    private boolean liveViewerFetchingFailed = false;
    /**
     * Retrofit proxy built once per activity instance from the shared ApiUtils Retrofit.
     */
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);

    /**
     * Set before a request is enqueued and cleared in both callbacks, so a refresh that arrives
     * while a request is in flight returns at once.
     */
    private boolean alreadyFetching = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-in animation; onBackPressed plays the reverse pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_live_viewer);

        // init
        sessionManager = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by the user. It is shown when a fetch starts and
        // dismissed by the callbacks or by setLiveUsersName.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Fetching LIVE viewers...");
        listViewLiveViewers = (ListView) findViewById(R.id.liveViewerSideBar_listView);

        allUsers = new ArrayList<>();

        liveViewerAdapter = new LiveViewerAdapter(this, sessionManager, allUsers, true, 0);

        listViewLiveViewers.setAdapter(liveViewerAdapter);

        editTextSearch = (EditText)findViewById(R.id.liveViewerActivity_editText_search);

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (liveViewerAdapter != null) {
                    // Filters the adapter on every keystroke with the whole current text, so
                    // deleting characters widens the match again.
                    liveViewerAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        LinearLayout linearLayoutViewerSettings = (LinearLayout) findViewById(R.id.liveViewerSideBar_LayoutViewerSettings);

        linearLayoutViewerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog viewerDialog = new Dialog(LiveViewerActivity.this);

                viewerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                viewerDialog.setContentView(R.layout.layout_alert_viewer_settings);
                viewerDialog.setCancelable(true);

                // Preselects a radio button from the stored setting. Any value other than PUBLIC
                // or FRIEND, ONLY_ME included, checks the "me" button.
                PrivacyType previousPrivacySetting = sessionManager.getPrivacyType();

                final RadioButton radioButtonPublic = viewerDialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_public);
                final RadioButton radioButtonFriends = viewerDialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_friends);
                final RadioButton radioButtonMe = viewerDialog.findViewById(R.id.layoutAlertViewerSettings_radioButton_me);


                if (previousPrivacySetting == PrivacyType.PUBLIC) {
                    radioButtonPublic.setChecked(true);
                } else if (previousPrivacySetting == PrivacyType.FRIEND) {
                    radioButtonFriends.setChecked(true);
                } else {
                    radioButtonMe.setChecked(true);
                }

                viewerDialog.findViewById(R.id.layoutAlertViewerSettings_linearLayout_save)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The choice is stored before refreshing so refreshLiveViewersList reads
                        // the new type. For example, picking "me" stores ONLY_ME, and the refresh
                        // shows the only-me layout without calling the server.
                        if (radioButtonPublic.isChecked()) {

                            sessionManager.setPrivacyType(PrivacyType.PUBLIC);

                        } else if (radioButtonFriends.isChecked()) {

                            sessionManager.setPrivacyType(PrivacyType.FRIEND);

                        } else {

                            sessionManager.setPrivacyType(PrivacyType.ONLY_ME);

                        }

                        refreshLiveViewersList();
                        viewerDialog.dismiss();
                    }
                });

                viewerDialog.findViewById(R.id.layoutAlertViewerSettings_linearLayout_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewerDialog.dismiss();
                    }
                });

                viewerDialog.show();
            }
        });

        ImageView imageViewInviteFriend = findViewById(R.id.liveViewerSideBar_linearLayoutInviteFriends);
        imageViewInviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteActivity();
            }
        });

        findViewById(R.id.activityLiveViewer_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The first fetch starts off the UI thread. refreshLiveViewersList posts its view changes
        // through runOnUiThread, and Retrofit's enqueue does not block.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                refreshLiveViewersList();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means onMessageEvent only gets viewer
        // events while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver is created once and reused. It is registered on every resume and
        // unregistered on every pause, so the two calls stay paired.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {

                    Log.e(TAG, "got network back");

                    // Refetches only when nothing is listed, so regaining the network does not
                    // reload a list that is already shown.
                    if (allUsers.isEmpty()) {
                        refreshLiveViewersList();
                    }
                }
            };
        }

        this.registerReceiver(networkChangeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (networkChangeReceiver != null) {
            this.unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Can be called from any thread, because its view work goes through runOnUiThread. It returns
     * early while a fetch is in flight. For ONLY_ME it only switches to the only-me layout. It
     * requests from the server only when Utils.isWithinSafeLiveTime allows; otherwise it renders
     * whatever allUsers holds.
     */
    public void refreshLiveViewersList() {

        if (alreadyFetching) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ONLY_ME hides the list and no-friend layouts. Every other type shows the list
                // area, and setLiveUsersName later refines it.
                if(sessionManager.getPrivacyType() == PrivacyType.ONLY_ME) {
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_only_me)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_listView)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend)).setVisibility(View.GONE);

                    TextView textView = (TextView) findViewById(R.id.liveViewerSideBar_textView_text);
                    textView.setText(Utils.NO_LIVE_VIEWERS_YET);
                    ((TextView) findViewById(R.id.liveViewerSideBar_textView_count)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_only_me)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_listView)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend)).setVisibility(View.GONE);
                }
            }
        });

        // ONLY_ME stops here, before any network call or change to alreadyFetching.
        if(sessionManager.getPrivacyType() == PrivacyType.ONLY_ME){
            return;
        }

        if (Utils.isWithinSafeLiveTime(sessionManager)) {
            // Set before the UI post and the enqueue, so a second call arriving now is already
            // blocked.
            alreadyFetching = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the search box resets the adapter filter through the TextWatcher,
                    // so fresh results are not hidden by an old query.
                    editTextSearch.setText("");
                    progressDialog.show();
                    allUsers.clear();
                    liveViewerAdapter.notifyDataSetChanged();
                }
            });

            // Stays 0 when the stored event id is not a number, and the request is still sent with
            // 0.
            long liveId = 0;

            try {
                liveId = Long.parseLong(sessionManager.getLiveEventId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The numeric privacy type goes with the request, so the list returned depends on the
            // current setting.
            Call<UserList> getLiveViewersCall = apiInterface.getLiveViewers(sessionManager.getAuthToken(), liveId, sessionManager.getPrivacyType().getType());

            getLiveViewersCall.enqueue(new Callback<UserList>() {
                @Override
                public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                    Log.e(TAG, "response code :" + response.code());

                    if (response.isSuccessful()) {
                        liveViewerFetchingFailed = false;
                        // On success, users are appended on the UI thread, behind the posted clear,
                        // and setLiveUsersName then runs there. The block below renders only
                        // unsuccessful responses.
                        LiveViewerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserList userList = response.body();

                                allUsers.addAll(userList.getUsers());

                                // Updates the layout, count and ordering once the new users are in
                                // allUsers.
                                LiveViewerActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLiveUsersName();
                                    }
                                });
                            }
                        });
                    } else {
                        // A 404 counts as an empty result rather than a failure. With allUsers
                        // already cleared, setLiveUsersName then shows the no-viewers layout
                        // instead of "Fetching failed".
                        if (response.code() == 404) {
                            liveViewerFetchingFailed = false;
                        } else {
                            liveViewerFetchingFailed = true;
                        }
                    }

                    // Runs for every response. Error responses are rendered here, and the dialog
                    // and alreadyFetching are reset whatever the status code.
                    LiveViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.isSuccessful()) {
                                setLiveUsersName();
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            alreadyFetching = false;
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                    Log.e(TAG, "Api call on failure");
                    // Frees the guard at once, so a later refresh, such as the one triggered by
                    // the network receiver, can retry.
                    liveViewerFetchingFailed = true;
                    alreadyFetching = false;

                    LiveViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the no-connection message, setLiveUsersName sees the failed
                            // flag and shows "Fetching failed".
                            InformationUtils.showInformation(LiveViewerActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);

                            setLiveUsersName();

                            progressDialog.dismiss();
                        }
                    });
                }
            });
        } else {
            // Outside the safe live time no request is made, and the current contents of allUsers
            // are rendered as they are.
            setLiveUsersName();
        }
    }

    /**
     * Chooses what the sidebar shows. It shows failure text over the list area, or the no-friend
     * layout with an invite button when allUsers is empty. Otherwise it shows the list with a
     * count of unblocked users. Along the way it marks restricted users as blocked and moves them
     * to the end. The no-event layout is hidden in every branch.
     */
    private void setLiveUsersName(){


        final LinearLayout layoutListView = (LinearLayout) findViewById(R.id.liveViewerSideBar_layout_listView);
        final LinearLayout layoutNoEventNoLive = (LinearLayout) findViewById(R.id.liveViewerSideBar_layout_no_event_no_live);
        final LinearLayout layoutNoFriend = (LinearLayout) findViewById(R.id.liveViewerSideBar_layout_is_live_no_friend);
        final LinearLayout layoutOnlyMe = (LinearLayout) findViewById(R.id.liveViewerSideBar_layout_only_me);

        // The failure branch returns before any counting or sorting, so the list keeps whatever it
        // held.
        if (liveViewerFetchingFailed) {

            TextView textViewText = (TextView) findViewById(R.id.liveViewerSideBar_textView_text);
            textViewText.setText("Fetching failed");
            findViewById(R.id.liveViewerSideBar_textView_count).setVisibility(View.GONE);
            layoutListView.setVisibility(View.VISIBLE);
            layoutNoFriend.setVisibility(View.GONE);
            layoutNoEventNoLive.setVisibility(View.GONE);
            layoutOnlyMe.setVisibility(View.GONE);
            return;
        }


        // Counts and sorts on the UI thread, where allUsers is changed and the adapter reads it.
        LiveViewerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final TextView textViewText = (TextView) findViewById(R.id.liveViewerSideBar_textView_text);
                final TextView textViewCount = (TextView) findViewById(R.id.liveViewerSideBar_textView_count);


                // An empty list shows the no-viewers text and hides the count, because nothing is
                // there to count.
                if (allUsers.size() < 1) {

                    LiveViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewText.setText(Utils.NO_LIVE_VIEWERS_YET);
                            textViewCount.setVisibility(View.GONE);
                            layoutListView.setVisibility(View.GONE);
                            layoutNoEventNoLive.setVisibility(View.GONE);
                            layoutOnlyMe.setVisibility(View.GONE);
                            layoutNoFriend.setVisibility(View.VISIBLE);

                            // The listener is attached each time this branch runs; the button
                            // opens invites through the same live-time check as the header icon.
                            findViewById(R.id.liveViewerSideBar_buttonInviteFriends_single).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showInviteActivity();
                                }
                            });

                        }
                    });

                } else {

                    int totalCount = 0;

                    ArrayList<Long> restrictedUserIds = sessionManager.getRestrictedUserIds();

                    for (User user : allUsers) {

                        // This only sets blocked and never clears it. A user already marked
                        // blocked stays blocked even if their id is no longer restricted.
                        if (restrictedUserIds.contains(user.getId())) {
                            user.setBlocked(true);
                        }

                        // Worked count: 5 users, 2 of them restricted, gives totalCount 3.
                        if (!user.isBlocked()) {
                            totalCount++;
                        }
                    }

                    // unblocked users first
                    Collections.sort(allUsers, new Comparator<User>() {
                        @Override
                        public int compare(User o1, User o2) {
                            // Boolean.compare puts false before true. Collections.sort is stable,
                            // so users keep their received order within each group.
                            return Boolean.compare(o1.isBlocked(), o2.isBlocked());
                        }
                    });

                    // A final copy is needed because the anonymous Runnable below captures it.
                    final int finalTotalCount = totalCount;
                    LiveViewerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Switches to the list layout only when it is hidden, for example
                            // after the empty-state layout was showing.
                            if (layoutListView.getVisibility() != View.VISIBLE) {

                                layoutNoEventNoLive.setVisibility(View.GONE);
                                layoutNoFriend.setVisibility(View.GONE);
                                layoutOnlyMe.setVisibility(View.GONE);

                                layoutListView.setVisibility(View.VISIBLE);
                            }

                            liveViewerAdapter.notifyDataSetChanged();

                            // Text is set only when it differs from what is shown.
                            if (!textViewText.getText().toString().equalsIgnoreCase("LIVE viewers : ")) {
                                textViewText.setText("LIVE viewers : ");
                            }
                            // The count is written as a plain integer because increaseLiveViewers
                            // and decreaseLiveViewers parse this text back.
                            if (!textViewCount.getText().toString().equalsIgnoreCase(String.valueOf(finalTotalCount))) {
                                textViewCount.setText(String.valueOf(finalTotalCount));
                            }
                            if (textViewCount.getVisibility() != View.VISIBLE) {
                                textViewCount.setVisibility(View.VISIBLE);
                            }
                            if (listViewLiveViewers.getVisibility() != View.VISIBLE) {
                                listViewLiveViewers.setVisibility(View.VISIBLE);
                            }
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });

                }


            }
        });


    }

    /**
     * Invites are only opened while the session is within the safe live time; otherwise an error
     * message is shown.
     */
    private void showInviteActivity() {
        Log.e(TAG, "clicked");
        if (!Utils.isWithinSafeLiveTime(sessionManager)) {
            InformationUtils.showInformation(LiveViewerActivity.this, "You must join a live event first!", InformationUtils.DANGER);
        } else {
            startActivity(new Intent(LiveViewerActivity.this, InviteFriendActivity.class));
        }
    }

    /**
     * Adds one to the displayed count by parsing the count TextView. If the text is not an
     * integer, for example while it is still empty, the exception is caught and the count stays
     * unchanged.
     */
    public void increaseLiveViewers() {

        try {

            TextView textViewCount = (TextView) findViewById(R.id.liveViewerSideBar_textView_count);
            int totalCount = Integer.parseInt(textViewCount.getText().toString());
            totalCount++;
            textViewCount.setText(String.valueOf(totalCount));

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same parsing as increaseLiveViewers but subtracts one, so 3 becomes 2.
     */
    public void decreaseLiveViewers() {

        try {

            TextView textViewCount = (TextView) findViewById(R.id.liveViewerSideBar_textView_count);
            int totalCount = Integer.parseInt(textViewCount.getText().toString());
            totalCount--;
            textViewCount.setText(String.valueOf(totalCount));

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread while the activity is between onStart and onStop. Duplicates
     * are detected with allUsers.contains, so the result depends on how User defines equality.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(User user) {

        Log.e(TAG, "Friend Live event triggered");

        boolean isNewUser = !allUsers.contains(user);
        if (isNewUser) {
            // New viewers go to the top. Blocked ones are moved down only when setLiveUsersName
            // sorts the list again.
            allUsers.add(0, user);
        }

        liveViewerAdapter.notifyDataSetChanged();

        ArrayList<Long> restrictedUserIds = sessionManager.getRestrictedUserIds();

        // The blocked flag is applied before the count check, so a restricted newcomer is listed
        // but not counted.
        if (restrictedUserIds.contains(user.getId())) {
            user.setBlocked(true);
        }

        // The count goes up only for a newly listed, unblocked user.
        if (isNewUser && !user.isBlocked()) {
            increaseLiveViewers();
        }

        // Re-renders when the list layout is hidden, such as when the first viewer arrives while
        // the empty state shows. It is skipped for ONLY_ME so the only-me layout stays.
        if(sessionManager.getPrivacyType() != PrivacyType.ONLY_ME && findViewById(R.id.liveViewerSideBar_layout_listView).getVisibility() != View.VISIBLE) {
            setLiveUsersName();
        }
    }
}
