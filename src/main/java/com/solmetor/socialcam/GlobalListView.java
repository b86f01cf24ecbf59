/*
 * Shows the viewers or contributors of one list, fetched from the server, with a live search box
 * and a count of users who are not blocked. onCreate reads the list type and ids from the intent,
 * builds the adapter over the shared allUsers list and starts the first fetch in the background.
 * loadAllServerContacts enqueues the matching API call, and its callbacks reach onApiResponse or
 * onApiError, which fill allUsers, attach the adapter and dismiss the progress dialog on the UI
 * thread. refreshList, a block flag seen in onResume, or a reconnect with an empty list clears the
 * data and fetches again. Count changes are written to Globals for other screens.
 */
package com.solmetor.socialcam;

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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetor.socialcam.adapter.ViewerAdapter;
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

import needle.Needle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GlobalListView extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = GlobalListView.class.getSimpleName();
    /**
     * Shared with viewerAdapter, which is built over this list, so adding to or clearing it here
     * changes what the adapter holds.
     */
    private ArrayList<User> allUsers = new ArrayList<>();
    private ListView contactsListView;
    private TextView textViewCount;
    private EditText editTextSearch;
    private ViewerAdapter viewerAdapter;
    private ProgressDialog progressDialog;
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);
    private SessionManager sessionManager;
    private String listType = "Global";
    private long listId = 0;
    private long eventId;
    private boolean isMine;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set when a fetch starts and cleared once its callback has finished, so a second request
     * while one is pending is dropped.
     */
    private boolean isAlreadyFetching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_list_view);
        Globals.isBlockActivityDoneOnAnyoneForGlobalListView = false;
        sessionManager = new SessionManager(getApplicationContext());

        // The intent must carry extras and a list type string, since listType is dereferenced
        // right below; a missing list id reads as 0, and isMine defaults to true.
        listType = getIntent().getExtras().getString(Utils.KEY_LIST_TYPE);
        listId = getIntent().getExtras().getLong(Utils.KEY_LIST_ID);
        eventId = getIntent().getExtras().getLong(Utils.KEY_EVENT_ID, 0);
        isMine = getIntent().getExtras().getBoolean("isMine", true);
        TextView textViewAlbumInfo = findViewById(R.id.activityGlobalList_textView_msg);
        if (listType.equalsIgnoreCase(Utils.LIST_TYPE_VIEWER)) {
            if (isMine) {
                textViewAlbumInfo.setText("The list shows people who can view your photo. Select viewers to restrict access to this photo.");
            } else {
                textViewAlbumInfo.setText("The list shows people who can view this photo.\nYou cannot restrict viewers of photos captured by others.");
            }
        } else if (listType.equalsIgnoreCase(Utils.LIST_TYPE_CONTRIBUTOR)) {
            textViewAlbumInfo.setText("The list shows people who have captured photos in the event. Select contributors to restrict access to all your photos in event.");
        }
        TextView textViewHead = findViewById(R.id.textView_global_list_head);
        // The header is the list type followed by " : ", so a type "X" shows "X : ".
        textViewHead.setText(String.format("%s : ", listType));

        // adapter type: 2 for viewers, 1 for contributors
        viewerAdapter = new ViewerAdapter(GlobalListView.this,
                sessionManager,
                listType.equalsIgnoreCase(Utils.LIST_TYPE_VIEWER) ? ViewerAdapter.TYPE_VIEWER : ViewerAdapter.TYPE_CONTRIBUTOR,
                allUsers,
                listType.equalsIgnoreCase(Utils.LIST_TYPE_CONTRIBUTOR) || isMine,
                listId);
        contactsListView = findViewById(R.id.listView_globalList);

        progressDialog = new ProgressDialog(GlobalListView.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Fetching " + listType + "...");
        progressDialog.setCanceledOnTouchOutside(false);

        findViewById(R.id.activityGlobalList_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalListView.this.finish();
            }
        });

        findViewById(R.id.activityGlobalList_linearLayout_menu).setOnClickListener(this);

        textViewCount = findViewById(R.id.textView_global_list_head_count);

        editTextSearch = findViewById(R.id.globalListView_editText_search);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-runs the adapter's filter with the whole current text, so
                // deleting characters widens the results again.
                viewerAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shown before the fetch starts; the success path and both error paths each dismiss it.
        progressDialog.show();

        // The work here only enqueues a Retrofit call, so the background thread ends quickly and
        // the response arrives through the callbacks.
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                loadAllServerContacts();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is created once and reused, because onPause unregisters it and each
        // onResume registers the same instance again.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                    // Only refetches when nothing was loaded, so a reconnect does not throw away a
                    // list that is already on screen.
                    if (allUsers.isEmpty()) {
                        refreshList();
                    }
                }
            };
        }
        registerReceiver(networkChangeReceiver, intentFilter);
        // The flag is reset here before the refresh, so one block action triggers one reload; the
        // album and events flags are set in its place.
        if (Globals.isBlockActivityDoneOnAnyoneForGlobalListView) {
            Globals.isBlockActivityDoneOnAnyoneForGlobalListView = false;
            Globals.isBlockActivityDoneOnAnyoneForAlbum = true;
            Globals.isBlockActivityDoneOnAnyoneForEvents = true;
            refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * The flag drops a fetch while one is running, e.g. a reconnect broadcast during a manual
     * refresh. Every completion path clears it, success or failure alike. The method is
     * synchronized, so two threads starting at once cannot both pass the check.
     */
    private synchronized void loadAllServerContacts() {
        if (isAlreadyFetching)
            return;
        isAlreadyFetching = true;
        // Both sides are lowercased before a case-insensitive compare, so this is a plain
        // case-insensitive match on the contributor type.
        if (listType.toLowerCase().equalsIgnoreCase(Utils.LIST_TYPE_CONTRIBUTOR.toLowerCase())) {
            apiInterface.getContributors(sessionManager.getAuthToken(), listId).enqueue(new Callback<UserList>() {
                @Override
                public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                    Log.e(TAG, "Response : " + response.code());
                    onApiResponse(response.isSuccessful(), response.body());
                }

                @Override
                public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                    onApiError();
                }
            });
        } else {
            apiInterface.getViewers(sessionManager.getAuthToken(),
                    eventId, listId).enqueue(new Callback<UserList>() {
                @Override
                public void onResponse(@NonNull Call<UserList> call, @NonNull Response<UserList> response) {
                    Log.e(TAG, "Response : " + response.code());
                    // For viewer lists a 404 counts as success; its body is null, so onApiResponse
                    // adds an empty list and the screen shows a count of 0 instead of an error.
                    onApiResponse(response.isSuccessful() || response.code() == 404, response.body());
                }

                @Override
                public void onFailure(@NonNull Call<UserList> call, @NonNull Throwable t) {
                    onApiError();
                }
            });
        }

    }

    /**
     * Shows the no-connection message and dismisses the dialog while leaving allUsers as it was,
     * so an empty list lets the reconnect receiver fetch again.
     */
    private void onApiError() {
        Log.e(TAG, "Error: onFailure");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                InformationUtils.showInformation(GlobalListView.this, Globals.noInternetConnection, InformationUtils.DANGER);
            }
        });
        isAlreadyFetching = false;
    }

    private void onApiResponse(boolean status, UserList userList) {
        if (status) {
            // A null body or a null user list is treated as no users, so addAll never receives
            // null.
            allUsers.addAll((userList == null || userList.getUsers() == null) ? new ArrayList<User>() : userList.getUsers());
            generateList();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    InformationUtils.showInformation(GlobalListView.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                }
            });
        }
        // Cleared after the result has been handled, so a new fetch can start only once this
        // response is processed.
        isAlreadyFetching = false;
    }

    private void generateList() {
        // runOnUiThread keeps the view work on the main thread whichever thread runs the callback;
        // setting the adapter again makes the list show the users just added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactsListView.setAdapter(viewerAdapter);
                updateCount();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Counts only users that are not blocked: with 5 users of which 2 are blocked, the header
     * shows 3.
     */
    private void updateCount() {
        int i = 0;
        for (User user : allUsers) {
            if (!user.isBlocked()) {
                i++;
            }
        }
        textViewCount.setText(String.valueOf(i));
    }

    /**
     * Works from the number on screen, not from allUsers: "3" becomes "4". Non-numeric text throws
     * NumberFormatException, which is caught, and then the count and Globals stay unchanged.
     */
    public void increaseViewers() {
        try {
            textViewCount.setText(String.valueOf(Integer.parseInt(textViewCount.getText().toString()) + 1));
            setNotificationForOtherActivities();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors increaseViewers, so "4" becomes "3"; nothing stops the value from going below zero.
     */
    public void decreaseViewers() {
        try {
            textViewCount.setText(String.valueOf(Integer.parseInt(textViewCount.getText().toString()) - 1));
            setNotificationForOtherActivities();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only viewer lists publish the new count and list id in Globals; any other type clears the
     * flag, so a stale viewer update is not reported.
     */
    private void setNotificationForOtherActivities() {
        if (listType.equalsIgnoreCase(Utils.LIST_TYPE_VIEWER)) {
            try {
                Globals.isViewerUpdated = true;
                Globals.viewerUpdatedId = listId;
                Globals.viewerUpdatedCount = Integer.parseInt(textViewCount.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Globals.isViewerUpdated = false;
            }
        } else {
            Globals.isViewerUpdated = false;
        }
    }

    public void refreshList() {
        // Clearing the search text first makes the adapter filter run with an empty query, so the
        // reloaded list is not shown filtered.
        editTextSearch.setText("");
        progressDialog.show();
        // The list is emptied and the adapter notified on the UI thread, before the background
        // fetch adds new users to the same list.
        allUsers.clear();
        viewerAdapter.notifyDataSetChanged();

        // A plain thread is used here, unlike the Needle executor in onCreate; either way the
        // fetch only enqueues a call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAllServerContacts();
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activityGlobalList_linearLayout_menu: {
                Intent intent = new Intent(GlobalListView.this, MenuActivity.class);
                // Tells MenuActivity which screen opened it, using the simple class name
                // "GlobalListView".
                intent.putExtra(Utils.EXTRA_CALLED_FROM, GlobalListView.class.getSimpleName());
                startActivity(intent);
            }
            break;
        }
    }
}
