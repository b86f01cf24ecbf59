/*
 * Builds the invite screen. onCreate first resets the shared BlockAndInviteListDataSource
 * singleton, then links the pager and the tab strip so each one follows the other. While the
 * screen is in the foreground it keeps a connectivity broadcast receiver registered. That receiver
 * only logs when the network returns.
 */
package com.solmetor.socialcam.invite;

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

import com.solmetor.socialcam.R;
import com.solmetor.socialcam.common.BlockAndInviteListDataSource;
import com.solmetor.socialcam.invite.fragments.DeviceFragment;
import com.solmetor.socialcam.invite.fragments.FriendsFragment;
import com.solmetor.socialcam.services.NetworkChangeReceiver;

/**
 * Hosts the two invite tabs in a ViewPager: position 0 is friends, 1 is device contacts. The
 * fragments close this screen with onBackPressed after a send.
 */
public class InviteFriendActivity extends AppCompatActivity {

    private static final String TAG = InviteFriendActivity.class.getSimpleName();
    /**
     * Created once in onCreate and kept for the life of the activity.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        // Runs before the pager creates any fragment, so both tabs read the data source only
        // after this reset.
        BlockAndInviteListDataSource.getInstance().resetDataSource();

        // The support fragment manager owns the tab fragments once they are added, and gives them
        // back after a recreation.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The two listeners together keep the tabs and the pages in step: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        findViewById(R.id.activityInvite_linearLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without sending anything.
                finish();
            }
        });
    }

    /**
     * Built on the first onResume and reused afterwards, so every register and unregister acts on
     * the same instance.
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
        // Registered in each onResume and unregistered in the matching onPause, so the receiver is
        // never registered twice.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(networkChangeReceiver != null) {
            // The null check matters only if onPause ever runs without a prior onResume.
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Keeps one instance of each tab fragment. Repeated getItem calls for the same position return
     * the same object with fresh arguments.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private FriendsFragment friendsFragment;
        private DeviceFragment deviceFragment;
        /**
         * InviteFriendBaseFragment reads this key in onCreateView.
         */
        public static final String INVITE_LIST_TAB_TYPE = "INVITE_LIST_TAB_TYPE";

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
         * position. Any position other than 1 yields the friends tab.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // The tab type picks the fragment's list in the shared data source: 1 friends,
            // 2 device contacts.
            if(position == 1) {
                if(deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }
                // The constant's value decides which list of the shared data source this fragment
                // reads.
                args.putInt(INVITE_LIST_TAB_TYPE, BlockAndInviteListDataSource.TAB_TYPE_DEVICE);
                deviceFragment.setArguments(args);
                return deviceFragment;
            } else {
                if(friendsFragment == null) {
                    friendsFragment = new FriendsFragment();
                }
                args.putInt(INVITE_LIST_TAB_TYPE, BlockAndInviteListDataSource.TAB_TYPE_FRIEND);
                friendsFragment.setArguments(args);
                return friendsFragment;
            }
        }

        @Override
        public int getCount() {
            // Must agree with the positions handled in getItem: 0 for friends and 1 for device
            // contacts.
            return 2;
        }
    }
}
