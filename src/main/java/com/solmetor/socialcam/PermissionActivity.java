/*
 * Walks the user through a fixed sequence of runtime permission requests: camera, location,
 * contacts, then storage. Each request is shown as one page of a ViewPager, and each page index
 * equals its PERMISSION_ constant. getNextPermission picks the first type that is neither granted
 * nor already offered, and navigateNextPermission scrolls to that page. The page's Next button
 * calls checkPermission, and the system result comes back through onRequestPermissionsResult. When
 * that result is a denial with no rationale, a dialog can send the user to the app's settings
 * screen. Once nothing is left to ask, or Back is pressed, the activity opens CameraActivity and
 * finishes.
 */
package com.solmetor.socialcam;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solmetor.socialcam.utils.PermissionUtils;

import me.relex.circleindicator.CircleIndicator;

public class PermissionActivity extends FragmentActivity {

    private static final String TAG = PermissionActivity.class.getSimpleName();

    private ViewPager myPager;
    /**
     * Each flag is set by getNextPermission when its type is first offered, so a permission that
     * stays denied is not offered a second time in this activity instance.
     */
    private boolean cameraPermissionShown = false;
    private boolean locationPermissionShown = false;
    private boolean contactPermissionShown = false;
    private boolean storagePermissionShown = false;
    /**
     * Tracks the selected page, and the Next button passes it to checkPermission as the permission
     * type, which works because page index and PERMISSION_ value line up.
     */
    private int currentPosition = 0;
    /**
     * Set just before the settings screen is launched, so the dialog's dismiss listener knows not
     * to advance the pager at the same moment.
     */
    private boolean isShowingSettings = false;

    /**
     * These codes are echoed back in onRequestPermissionsResult, which uses them to tell the four
     * requests apart.
     */
    public static final int REQUEST_CODE_CAMERA = 100;
    public static final int REQUEST_CODE_LOCATION = 101;
    public static final int REQUEST_CODE_CONTACT = 102;
    public static final int REQUEST_CODE_STORAGE = 103;
    /**
     * Values 0 to 3 are the same as the pager page indices, and PERMISSION_NONE (4) lies past the
     * last page and means nothing is left to ask.
     */
    public static final int PERMISSION_CAMERA = 0;
    public static final int PERMISSION_LOCATION = 1;
    public static final int PERMISSION_CONTACT = 2;
    public static final int PERMISSION_STORAGE = 3;
    public static final int PERMISSION_NONE = 4;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        MyPagerAdapter adapter = new MyPagerAdapter();

        myPager = (ViewPager) findViewById(R.id.intro_viewPager);
        CircleIndicator defaultIndicator = (CircleIndicator) findViewById(R.id.intro_indicator);

        defaultIndicator.setViewPager(myPager);
        // The touched view here is the pager itself, whose id matches neither button id, so the
        // expression is true and every touch is consumed; pages then change only through
        // setCurrentItem.
        myPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return view.getId() != R.id.layoutIntro_linearLayout_next || view.getId() != R.id.layoutIntro_linearLayout_skip;
            }
        });
        myPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The adapter is set before navigateNextPermission runs, so the first setCurrentItem call
        // has pages to scroll to.
        myPager.setAdapter(adapter);

        navigateNextPermission();
    }

    /**
     * If the permission is already granted, this moves straight on; otherwise it starts the system
     * request, and the result arrives later in onRequestPermissionsResult.
     */
    private void checkPermission(int permissionType) {
        if (permissionType == PERMISSION_CAMERA) {
            if (PermissionUtils.isCameraPermissionGranted(getApplicationContext())) {
                navigateNextPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PermissionActivity.REQUEST_CODE_CAMERA);
            }
        } else if (permissionType == PERMISSION_LOCATION) {
            if (PermissionUtils.isLocationPermissionGranted(getApplicationContext())) {
                navigateNextPermission();
            } else {
                // Location and contacts ask for two permissions in one request, and the result
                // handler looks only at the first grant result.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PermissionActivity.REQUEST_CODE_LOCATION);
            }
        } else if (permissionType == PERMISSION_CONTACT) {
            if (PermissionUtils.isContactsPermissionGranted(getApplicationContext())) {
                navigateNextPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, PermissionActivity.REQUEST_CODE_CONTACT);
            }
        } else if (permissionType == PERMISSION_STORAGE) {
            if (PermissionUtils.isWriteExternalPermissionGranted(getApplicationContext())) {
                navigateNextPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionActivity.REQUEST_CODE_STORAGE);
            }
        }
    }

    /**
     * Checks the types in a fixed order and marks the returned one as shown. For example, with
     * camera granted and location denied, the first call returns PERMISSION_LOCATION; if location
     * is still denied, the next call skips it because its flag is now set.
     */
    private int getNextPermission() {
        if (!PermissionUtils.isCameraPermissionGranted(getApplicationContext()) && !cameraPermissionShown) {
            cameraPermissionShown = true;
            return PERMISSION_CAMERA;
        }
        if (!PermissionUtils.isLocationPermissionGranted(getApplicationContext()) && !locationPermissionShown) {
            locationPermissionShown = true;
            return PERMISSION_LOCATION;
        }
        if (!PermissionUtils.isContactsPermissionGranted(getApplicationContext()) && !contactPermissionShown) {
            contactPermissionShown = true;
            return PERMISSION_CONTACT;
        }
        if (!PermissionUtils.isWriteExternalPermissionGranted(getApplicationContext()) && !storagePermissionShown) {
            storagePermissionShown = true;
            return PERMISSION_STORAGE;
        }

        return PERMISSION_NONE;
    }

    /**
     * Either finishes the flow when nothing is left, or smoothly scrolls to the page of the next
     * permission.
     */
    private void navigateNextPermission() {
        int nextPermission = getNextPermission();

        Log.e(TAG, "navigating next to : " + nextPermission);

        if (nextPermission == PERMISSION_NONE) {
            onPermissionAskingComplete();
        } else {
            myPager.setCurrentItem(nextPermission, true);
        }
    }

    /**
     * Sets show only for a denial where the rationale check is false, which after a denial means
     * the user chose not to be asked again. In that case the settings dialog takes over, and its
     * dismiss listener advances the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean show = false;

        // PERMISSION_CAMERA
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {
                show = true;
            }
        }

        // PERMISSION_LOCATION
        if (requestCode == REQUEST_CODE_LOCATION) {
            // The negated AND means the dialog appears when either location permission no longer
            // offers a rationale, not only when both have stopped offering one.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION))) {
                show = true;
            }
        }

        // PERMISSION_CONTACT
        if (requestCode == REQUEST_CODE_CONTACT) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_CONTACTS)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_CONTACTS))) {
                show = true;
            }
        }

        // PERMISSION_STORAGE
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                show = true;
            }
        }

        if (show) {
            showRationalAlert();
        }

        if (!show) {
            // Storage is the last type in the order, so its result ends the flow directly instead
            // of going through getNextPermission.
            if (requestCode == REQUEST_CODE_STORAGE) {
                onPermissionAskingComplete();
            } else {
                navigateNextPermission();
            }
        }
    }

    /**
     * Builds a non-cancelable dialog. Choosing yes opens this app's system settings page and
     * leaves the pager where it is, while choosing no dismisses the dialog, which moves on to the
     * next permission.
     */
    private void showRationalAlert() {
        // Reset on every call so a flag left over from an earlier dialog does not block advancing
        // when this one is dismissed.
        isShowingSettings = false;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_permission_denied_forever);

        dialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before dismiss() on the line below, because the dismiss listener
                // reads it synchronously.
                isShowingSettings = true;
                Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task rather than on
                // top of this activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.layoutAlertStartEvent_linearLayout_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isShowingSettings) {
                    navigateNextPermission();
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * finish() removes this screen from the back stack, so Back from the camera screen does not
     * return here.
     */
    private void onPermissionAskingComplete() {
        startActivity(new Intent(this, CameraActivity.class));

        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity, and the camera screen is still opened
        // afterwards, so pressing Back skips the remaining permissions.
        super.onBackPressed();

        onPermissionAskingComplete();
    }

    /**
     * Supplies four fixed pages, one per permission type in PERMISSION_ order, each wired with
     * Next and Skip buttons.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own root view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = -1;
            switch (position) {
                case 0:
                    layoutId = R.layout.layout_permission_1;
                    break;
                case 1:
                    layoutId = R.layout.layout_permission_2;
                    break;
                case 2:
                    layoutId = R.layout.layout_permission_3;
                    break;
                case 3:
                    layoutId = R.layout.layout_permission_4;
                    break;
            }
            // attachToRoot is false because the view is added to the container by hand below.
            View view = inflater.inflate(layoutId, container, false);

            view.findViewById(R.id.layoutIntro_linearLayout_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses currentPosition rather than the position captured when this page was
                    // built, so the button always acts on the selected page.
                    checkPermission(currentPosition);
                }
            });

            view.findViewById(R.id.layoutIntro_linearLayout_skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip leaves the current permission unrequested; because its shown flag is
                    // already set, the flow moves on to the next type.
                    navigateNextPermission();
                }
            });

            // The view is returned as its own key, which matches isViewFromObject and lets
            // destroyItem cast it back to a View.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
