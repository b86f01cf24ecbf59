/*
 * Shows a three-tab pager of contact lists: blocked users, friends and device contacts. Each tab
 * is a fragment that keeps its list in the shared BlockAndInviteListDataSource, so the source is
 * reset here before the pager builds any fragment. The tab strip and the pager are linked both
 * ways. A connectivity receiver is registered in onResume and unregistered in onPause, and it only
 * logs when the network comes back. The back button finishes the screen, and the menu button opens
 * MenuActivity.
 */
package com.solmetor.socialcam.block;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.solmetor.socialcam.MenuActivity;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.block.fragments.BlockedFragment;
import com.solmetor.socialcam.block.fragments.DeviceFragment;
import com.solmetor.socialcam.block.fragments.FriendsFragment;
import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.Utils;

public class BlockListActivity extends AppCompatActivity {

    private static final String TAG = BlockListActivity.class.getSimpleName();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        // Runs before the pager adapter is set, so any fragment whose onCreate seeds its
        // ContactAdapter from the data source reads the state left by this reset.
        BlockAndInviteListDataSource.getInstance().resetDataSource();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // These two listeners keep the tabs and pages in step: a swipe moves the tab indicator,
        // and a tab tap moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        findViewById(R.id.activityBlock_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.activityBlock_linearLayout_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BlockListActivity.this, MenuActivity.class);
                // Tells MenuActivity which screen opened it, keyed by the shared extra name in
                // Utils.
                intent.putExtra(Utils.EXTRA_CALLED_FROM, BlockListActivity.class.getSimpleName());
                startActivity(intent);
            }
        });
    }

    /**
     * Built lazily once and then reused on every resume, so the object that onPause unregisters is
     * the same one onResume registered.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if(networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                }
            };
        }
        // Registration is matched by the unregister in onPause, so the receiver only listens while
        // the screen is in the foreground.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Maps pager positions to tab fragments and passes each fragment its tab type in its
     * arguments. Position 0 is blocked, 1 is friends and 2 is device; any other position also
     * falls through to blocked.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * One cached instance per tab, so a repeat getItem call for a position returns the same
         * fragment object.
         */
        private BlockedFragment blockedFragment;
        private FriendsFragment friendsFragment;
        private DeviceFragment deviceFragment;
        /**
         * The base fragment reads this key in onCreate.
         */
        public static final String BLOCK_LIST_TAB_TYPE = "BLOCK_LIST_TAB_TYPE";

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh Bundle is built on each call and set as the chosen fragment's arguments,
            // holding only the tab type.
            Bundle args = new Bundle();
            // Example: position 1 returns the FriendsFragment with TAB_TYPE_FRIEND, and position 0
            // reaches the final else branch with TAB_TYPE_BLOCKED.
            if(position == 1) {
                if(friendsFragment == null) {
                    friendsFragment = new FriendsFragment();
                }
                args.putInt(BLOCK_LIST_TAB_TYPE, BlockAndInviteListDataSource.TAB_TYPE_FRIEND);
                friendsFragment.setArguments(args);
                return friendsFragment;
            } else if(position == 2) {
                if(deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }
                args.putInt(BLOCK_LIST_TAB_TYPE, BlockAndInviteListDataSource.TAB_TYPE_DEVICE);
                deviceFragment.setArguments(args);
                return deviceFragment;
            } else {
                if(blockedFragment == null) {
                    blockedFragment = new BlockedFragment();
                }
                args.putInt(BLOCK_LIST_TAB_TYPE, BlockAndInviteListDataSource.TAB_TYPE_BLOCKED);
                blockedFragment.setArguments(args);
                return blockedFragment;
            }
        }

        @Override
        public int getCount() {
            // Must match the three branches in getItem; a larger count would give the blocked
            // fragment for the extra positions.
            return 3;
        }
    }
}
