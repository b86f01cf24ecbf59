/*
 * Shared base for the three tab fragments. It seeds a ContactAdapter from this tab's cached list
 * in BlockAndInviteListDataSource and shows exactly one of three views: the list, a retry panel or
 * a not-found panel. Loading starts only once the fragment is both started and marked visible
 * through setUserVisibleHint. Subclasses implement loadData, which runs on a Needle background
 * thread, and report back through addAllAndProcessData, processData, showNotFoundView or
 * showRetryView. Each view change is posted to the UI thread. The isDataLoaded and
 * isAlreadyFetching flags are shared with subclasses to stop repeated or overlapping loads, and
 * the search box filters the adapter.
 */
package com.solmetor.socialcam.block.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetor.socialcam.R;
import com.solmetor.socialcam.adapter.ContactAdapter;
import com.solmetor.socialcam.block.BlockListActivity;
import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.util.List;

import needle.Needle;

public abstract class BlockListBaseFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = BlockListBaseFragment.class.getSimpleName();

    private LinearLayout linearLayoutTop, linearLayoutRetry, linearLayoutNotFound;
    private ListView listViewMain;

    protected ContactAdapter contactAdapter;
    protected RetrofitApiInterface apiInterface;
    protected SessionManager sessionManager;
    protected ProgressDialog progressDialog;
    /**
     * Subclasses set isDataLoaded after a successful or 404 load, and from then on
     * fetchDataIfNecessary does nothing. isAlreadyFetching makes loadData return early while a
     * request is in flight.
     */
    protected boolean isDataLoaded, isAlreadyFetching;
    protected int blockListTabType;
    private TextView textViewNotFound;
    /**
     * isVisible comes from setUserVisibleHint and isStarted from onStart and onStop. Loading waits
     * for both, because the pager can start fragments that are not on screen.
     */
    private boolean isVisible, isStarted;


    public BlockListBaseFragment() {
        // The Retrofit service is created at construction, so it exists before loadData can be
        // called.
        this.apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);
        this.isDataLoaded = false;
        this.isAlreadyFetching = false;
        // Stays 0 until onCreate reads the tab type from the arguments.
        this.blockListTabType = 0;
        this.isVisible = false;
        this.isStarted =  false;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        // Handles the case where the visibility hint came before onStart; setUserVisibleHint
        // handles the opposite order.
        if(isVisible) {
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
        this.sessionManager = new SessionManager(getContext());
        // Read before the adapter is seeded, so it starts with this tab's cached list. Every later
        // data source lookup uses this value.
        blockListTabType = getArguments().getInt(BlockListActivity.SectionsPagerAdapter.BLOCK_LIST_TAB_TYPE);
        this.contactAdapter = new ContactAdapter(getContext(), sessionManager.getPhoneNumber(), sessionManager.getAuthToken(), BlockAndInviteListDataSource.getInstance().getData(blockListTabType));
        // Created once per onCreate against the host activity. Subclasses change its message
        // through showProgressDialog.
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setTitle("Please wait");
        this.progressDialog.setMessage("Fetching blocked contacts...");
        this.progressDialog.setCanceledOnTouchOutside(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter built in onCreate is attached to the list here, so the list shows the cached
        // data at once.
        View view = inflater.inflate(R.layout.fragment_block_list, container, false);
        linearLayoutNotFound = (LinearLayout) view.findViewById(R.id.fragmentBlockList_linearLayout_notFound);
        ((EditText) view.findViewById(R.id.fragmentBlockList_editText_search)).addTextChangedListener(textWatcherSearch);
        linearLayoutTop = (LinearLayout) view.findViewById(R.id.fragmentBlockList_linearLayout_top);
        linearLayoutTop.setOnClickListener(this);
        linearLayoutRetry = (LinearLayout) view.findViewById(R.id.fragmentBlockList_linearLayout_retry);
        linearLayoutRetry.setOnClickListener(this);
        listViewMain = (ListView) view.findViewById(R.id.fragmentBlockList_listView_main);
        listViewMain.setAdapter(contactAdapter);
        textViewNotFound = (TextView) view.findViewById(R.id.fragmentBlockList_textView_notFound);
        return view;
    }

    protected abstract void loadData();

    /**
     * A null message keeps the current text. The dialog is shown only if it is not already
     * showing, so repeated calls while loading do nothing more.
     */
    protected void showProgressDialog(@Nullable final String message) {
        // The dialog is null until onCreate runs, so calls made before that are ignored.
        if(progressDialog == null) {
            return;
        }
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(message != null) {
                    progressDialog.setMessage(message);
                }
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    protected void hideProgressBar() {
        if(progressDialog == null) {
            return;
        }

        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The retry, list and not-found views are mutually exclusive: each of the three show methods
     * makes one visible and hides the other two.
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

    protected void showListView() {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                listViewMain.setVisibility(View.VISIBLE);
                linearLayoutRetry.setVisibility(View.GONE);
                linearLayoutNotFound.setVisibility(View.GONE);
            }
        });
    }

    protected void showNotFoundView() {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the friends tab gets its own empty text; the blocked and device tabs share
                // the generic one.
                if(blockListTabType == BlockAndInviteListDataSource.TAB_TYPE_FRIEND) {
                    textViewNotFound.setText("No friends found");
                } else {
                    textViewNotFound.setText("No contacts found");
                }
                linearLayoutNotFound.setVisibility(View.VISIBLE);
                linearLayoutRetry.setVisibility(View.GONE);
                listViewMain.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When the fragment has no activity the runnable is dropped without running, so callbacks that
     * arrive after the fragment is detached change nothing.
     */
    protected void runSafelyOnMainThread(Runnable runnable) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    protected void clearData() {
        BlockAndInviteListDataSource.getInstance().clearData(blockListTabType);
    }

    /**
     * Adding and refreshing share one UI-thread runnable, so the list is stored before processData
     * reads it; processData then posts its own runnable, which runs after this one.
     */
    protected void addAllAndProcessData(final List<User> userList) {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                BlockAndInviteListDataSource.getInstance().addAllData(blockListTabType, userList);
                processData();
            }
        });
    }

    protected void processData() {
        runSafelyOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Example: if the tab's cached list holds 3 users the list view is shown, and if
                // it holds 0 the not-found view is shown.
                contactAdapter.setData(BlockAndInviteListDataSource.getInstance().getData(blockListTabType));
                if(BlockAndInviteListDataSource.getInstance().getData(blockListTabType).size() == 0) {
                    showNotFoundView();
                } else {
                    showListView();
                }
            }
        });
    }

    protected void fetchDataIfNecessary() {
        if(!isDataLoaded) {
            // loadData is started off the UI thread; each subclass then enqueues its own Retrofit
            // call or reads device contacts from there.
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    /**
     * Called each time the tab becomes visible while started. When data is already loaded it only
     * picks the view from the cached list, without fetching again.
     */
    private void onProperlyViewLoaded() {
        if(getActivity() != null) {
            Utils.hideKeyboardIfPossible(getActivity());
        }
        fetchDataIfNecessary();
        // Checked right after the background load is queued, so on the first visit it is normally
        // still false and the load's callbacks choose the view.
        if(isDataLoaded) {
            if (BlockAndInviteListDataSource.getInstance().getData(blockListTabType).size() == 0) {
                showNotFoundView();
            } else {
                showListView();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if(isVisible && isStarted) {
            onProperlyViewLoaded();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragmentBlockList_linearLayout_top:
                if(getActivity() != null) {
                    Utils.hideKeyboardIfPossible(getActivity());
                }
                break;

            case R.id.fragmentBlockList_linearLayout_retry:
                clearData(); // clear the previous results to avoid repeat
                // Runs loadData directly on the click's thread rather than through Needle;
                // isAlreadyFetching still blocks a second request while one is running.
                loadData();
                break;
            default:
                break;
        }
    }

    private TextWatcher textWatcherSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // Filtering is skipped while the adapter is missing or this tab's cached list is
            // empty.
            if(contactAdapter == null || BlockAndInviteListDataSource.getInstance().getData(blockListTabType).size() == 0) {
                return;
            }
            contactAdapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
