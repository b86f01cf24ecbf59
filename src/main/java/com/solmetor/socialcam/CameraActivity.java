/*
 * Drives the camera screen. onCreate sends users without a session or name to other screens and
 * shows a permission banner when permissions are missing. Otherwise it calls onPermissionOK to
 * wire the camera, flash, map and location client. While the session is live, the shutter takes a
 * photo that a background thread rotates, saves as JPEG and passes to BackgroundUploadService.
 * When it is not live, the shutter opens a map from which ping sends a position and new contacts
 * to the server. Ping results fill SessionManager state that the live icons, location alerts and
 * invite checks read. The lifecycle callbacks set up and release the receiver, sensors, camera,
 * location client and EventBus in pairs.
 */
package com.solmetor.socialcam;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetor.socialcam.adapter.InfoWindowAdapter;
import com.solmetor.socialcam.adapter.NearbyFriendsAdapter;
import com.solmetor.socialcam.firebase.utils.NotificationUtils;
import com.solmetor.socialcam.helper.DeviceOrientation;
import com.solmetor.socialcam.helper.FetchAddressIntentService;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.FriendLiveEvent;
import com.solmetor.socialcam.models.NearestEvent;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.models.event.PhotoEvent;
import com.solmetor.socialcam.models.request.PingRequest;
import com.solmetor.socialcam.models.response_helper.Ping;
import com.solmetor.socialcam.services.BackgroundUploadService;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.EventUtils;
import com.solmetor.socialcam.utils.FirebaseUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.PermissionUtils;
import com.solmetor.socialcam.utils.ProfileUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.flurgle.camerakit.CameraListener;
import com.flurgle.camerakit.CameraView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.hendraanggrian.widget.RevealFrameLayout;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import needle.Needle;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener for the buttons wired in onPermissionOK. It is also the
 * fused-location listener, the map-ready callback and the Google API client's connection
 * callbacks, so all these entry points share the fields below.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener, LocationListener,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks {

    /**
     * The flash modes are passed straight to camera_view.setFlash and also set the cycle order of
     * the flash button. onClick increments flashMode and wraps 3 back to FLASH_OFF, so the values
     * must stay 0, 1 and 2 in this order. The session stores them as the strings off, on and auto.
     */
    private static final int FLASH_OFF = 0, FLASH_ON = 1, FLASH_AUTO = 2;
    /**
     * 1000 * 60 * 15 = 900000 ms. After the user answers No to the location-change dialog,
     * onLocationChanged shows no new one until this long has passed since the stored time.
     */
    private static final long MINIMUM_TIME_BETWEEN_LOCATION_ALERT = 1000 * 60 * 15; //15 minutes
    private int flashMode = FLASH_OFF;
    private boolean needUserName;
    /**
     * Together with nextRetryIn this gives the forced-ping back-off. Each failed background ping
     * doubles the wait, so the retries run after 2, 4, 8, 16 and 32 seconds. A successful ping
     * resets the two fields to 0 and 2.
     */
    private int retryCount = 0;
    /**
     * getNewContacts records the newest contact id it walked in lastContactIdThisIteration, and
     * only a successful ping persists it. A failed ping leaves the stored id unchanged, so the
     * same contacts are sent again next time. The previous-iteration id is the stored value the
     * walk stops at.
     */
    private String lastContactIdThisIteration, lastContactIdPreviousIteration;
    private Sensor accelerometer, magnetometer;
    /**
     * Forced pings that fail are retried at most this many times between two successful pings.
     */
    private final int maxRetryCount = 5;
    /**
     * Set true only by onPermissionOK. It gates the sensors, the camera stop in onPause, the media
     * player, the tooltips, the start-event dialog and the map, all of which rely on views and
     * objects created there.
     */
    private boolean isPermissionOK;
    private LinearLayout linearLayoutPermission;
    private Button buttonPermission;
    /**
     * Stops a second location-change dialog from stacking on one already shown. Both the No button
     * and the done action after leaving the event clear it.
     */
    private boolean isLocationAlertShowing = false;
    private int nextRetryIn = 2; //Seconds
    private ImageButton imageButtonCapture;
    private boolean hasFlash = false, hasDualCamera = false;
    private SimpleTooltip simpleTooltipTapToJoinEvent;
    private ImageView flashImage, imageViewToggle;
    /**
     * forcePingHandler holds the pending retry of a failed background ping; onPause clears and
     * nulls it, so no retry runs after the screen is left. captureAnimationHandler holds the
     * delayed start of the shutter blink, which capture cancels once an event is being started.
     */
    private Handler forcePingHandler, captureAnimationHandler;
    private AlertDialog alertDialog;
    private Animation uploadAnimation, cameraCaptureAnimation;
    /**
     * Kept so that showLocationChangeAlert can skip while this dialog is showing, and so that
     * showMapView can cancel it when the map opens.
     */
    private Dialog pingAlertDialog;
    /**
     * Cleared when a capture starts and set again only after the JPEG file has been written, or
     * its writing has failed. A second shutter press during that window is ignored.
     */
    private boolean safeToTakePicture = true;
    /**
     * The background thread that waits 500 ms before starting the camera in onResume. onPause
     * interrupts it while it is still alive, so a quick pause skips the pending start.
     */
    private Thread delayThread;

    /**
     * Plays the shutter sound in capture. onStart creates it and onStop stops and releases it,
     * both only when permissions are granted.
     */
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    private DeviceOrientation deviceOrientation;
    /**
     * Copied from Globals.deviceOrientation at the shutter press, so the background save rotates
     * by the orientation at capture time rather than at decode time. It is ROTATE_90 before any
     * capture.
     */
    private int lastKnownOrientation = ExifInterface.ORIENTATION_ROTATE_90;

    private SensorManager mSensorManager;

    /**
     * Created once in onResume, registered there on every resume and unregistered in onPause.
     * capture asks it whether a network is connected before doing anything else.
     */
    private NetworkChangeReceiver networkChangeReceiver;
    private TextView textViewGroups, textViewUnseenCount;
    private LinearLayout linearLayoutGallery, linearLayoutGroup, dotLayout;
    /**
     * The shared store for login, the live event, coordinates, the flash setting, counts and
     * configuration. Many methods here read or write it instead of keeping their own state.
     */
    private SessionManager sessionManager;
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit()
            .create(RetrofitApiInterface.class);
    /**
     * Set only in changeMap, once the map exists. fetchNearbyFriends and the pin-point button read
     * it and skip their work while it is null.
     */
    private Location currentLocation;
    /**
     * The formatted location address.
     */
    protected String mAddressOutput, mAreaOutput, mCityOutput, mStateOutput;
    /**
     * Turns the current time into the default live event name: a month abbreviation, a two-digit
     * day, the year and 12-hour time with an AM/PM marker, in the device locale.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a",
            Locale.getDefault());
    /**
     * isMapViewVisible flips before the reveal animation runs, so repeated show or hide calls
     * during an animation return early. shouldCheckInviteConditions asks the next map reveal end
     * or successful ping to run checkInviteCondition, which clears it.
     */
    private boolean isMapViewVisible = false, shouldCheckInviteConditions = false;
    TextView mLocationMarkerText;
    private static final String TAG = CameraActivity.class.getSimpleName();
    private List<User> nearbyFriendList;
    private NearbyFriendsAdapter nearbyFriendsAdapter;
    /**
     * onPermissionOK reads this from the notification extra, and it may become null there.
     * handleInviteNotification is called only after a null check, and its own empty check covers
     * this default.
     */
    private String typeOfInvite = "";
    /**
     * Created by the first changeMap and replaced on each later one. ping(false) returns early
     * while it is null, because the manual start sends its position.
     */
    private Marker positionMarker;
    private LatLng mCenterLatLong;
    private Circle positionCircle;
    /**
     * Filled from notification extras in onPermissionOK, with empty strings when an extra is
     * missing. showInviteAddContactAlert needs the number, and hitPingRequest and getNewContacts
     * send it.
     */
    private String invitedFriendName = "", invitedFriendNumber = "";
    /**
     * Coordinates of the invited event from the notification, or 0 when missing.
     * checkInviteCondition measures the user's distance from them.
     */
    private double invitedLatitude = 0, invitedLongitude = 0;
    private GoogleMap mMap;
    Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private AddressResultReceiver mResultReceiver;
    private static final int REQUEST_CODE_AUTOCOMPLETE = 1;
    public static final String FLAG_START_NEW_EVENT = "startNewEvent";

    CameraView camera_view;
    /**
     * These fields are static, so the chosen facing survives a new instance of this activity. With
     * more than one camera, onPermissionOK sets them to the back and front facing ids.
     * currentCamera then decides whether the flash can cycle and which rotation angle is used when
     * saving.
     */
    public static int CAMERA_ONE = 0;
    public static int CAMERA_TWO = 1;
    public static int currentCamera = CAMERA_ONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_up_animation, R.anim.slide_down_animation);
        setContentView(R.layout.activity_camera);
        mContext = this;
        sessionManager = new SessionManager(getApplicationContext());
        needUserName = sessionManager.getUserName().equalsIgnoreCase(SessionManager.NOT_AVAILABLE);
        linearLayoutPermission = (LinearLayout) findViewById(R.id.cameraActivity_linearLayout_permission);
        buttonPermission = (Button) findViewById(R.id.cameraActivity_button_permission);
        linearLayoutGroup = (LinearLayout) findViewById(R.id.cameraActivity_linearLayout_group);
        textViewGroups = (TextView) findViewById(R.id.cameraActivity_textView_group);
        imageButtonCapture = (ImageButton) findViewById(R.id.cameraCapture);
        // A user without a session goes to registration. finish and return stop the rest of
        // onCreate, and a finish called in onCreate makes the system skip onStart and onResume,
        // which need the fields set later.
        if (!sessionManager.isUserLoggedIn()) {
            Intent initialIntent = new Intent(this, RegistrationActivity.class);
            initialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            initialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(initialIntent);
            finish();
            return;
        }
        // A user with no name yet goes to profile setup in the same way.
        if (sessionManager.getUserName().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
            Intent intent = new Intent(this, ProfileUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // Without every permission the camera, map and listeners stay unwired and onPermissionOK
        // is not called. The group button is disabled and dimmed, and a banner lists what is
        // missing.
        if (!PermissionUtils.hasAllPermission(getApplicationContext())) {
            Log.e(TAG, "Permission problem detected");
            isPermissionOK = false;
            linearLayoutGroup.setEnabled(false);
            linearLayoutGroup.setAlpha(0.5f);
            List<String> permissionList = PermissionUtils.getUnApprovedPermissionsList
                    (getApplicationContext());
            TextView textViewPermission = (TextView) findViewById(R.id.activityCamera_textView_permission);
            // Several names are joined with commas, and the last one gets a trailing space before
            // the closing phrase. For a list of X and Y the loop adds X, then Y, so the text reads
            // your X, Y followed by to use all features of the app.
            if (permissionList.size() > 1) {
                String allPermissionsString = "Allow Social Cam to access your ";
                for (int i = 0; i < permissionList.size(); i++) {
                    if (i == permissionList.size() - 1) {
                        allPermissionsString = allPermissionsString + permissionList.get(i) + " ";
                    } else {
                        allPermissionsString = allPermissionsString + permissionList.get(i) + ", ";
                    }
                }
                allPermissionsString += "to use all features of the app";
                textViewPermission.setText(allPermissionsString);
            } else {
                textViewPermission.setText("Allow Social Cam to access your " + permissionList.get(0)
                        + " to use all features of the app");
            }
            linearLayoutPermission.setVisibility(View.VISIBLE);
            // The banner button opens PermissionActivity and finishes this screen instead of
            // waiting for a result.
            buttonPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "Clicked");
                    startActivity(new Intent(CameraActivity.this, PermissionActivity.class));
                    finish();
                }
            });
        } else {
            onPermissionOK();
        }
        // The lines below run whether or not permissions were granted, so the gallery button, the
        // badge views and the sensor objects exist in both states.
        uploadAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        dotLayout = (LinearLayout) findViewById(R.id.dotPhotoCount_linearLayout);
        textViewUnseenCount = (TextView) findViewById(R.id.dotPhotoCount_textView);
        linearLayoutGallery = (LinearLayout) findViewById(R.id.cameraActivity_linearLayout_gallery);
        // Opening the gallery first hides any open map and clears the unseen badge, then replaces
        // this screen with EventActivity.
        linearLayoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMapViewVisible) {
                    hideMapView();
                }
                clearUploadCount();
                startActivity(new Intent(CameraActivity.this, EventActivity.class));
                finish();
            }
        });
        // initSensor only looks up the sensors. onResume registers listeners with them when
        // permissions are granted.
        initSensor();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Picks the reaction to an invite notification from typeOfInvite. A user already in a live
     * event gets a cannot-join alert. A not-live friend invite or poke opens the map or checks the
     * distance, and the three not-friend types offer to save the inviter as a contact.
     * TYPE_NEARBY_LIVE_FRIEND, which onPermissionOK also routes here, matches no branch and does
     * nothing.
     */
    private void handleInviteNotification() {
        if (typeOfInvite.isEmpty()) {
            return;
        }
        Log.e(TAG, "typeOfInvite=" + typeOfInvite);
        if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_NEARBY_LIVE_FRIEND)) {
            //LIVE event but not nearby
            showInviteAlert("Cannot Join Event", "Looks like you are already part of another LIVE event");
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_FRIEND) ||
                typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NON_LIVE_FRIEND_POKE)) {
            //Event not LIVE
            shouldCheckInviteConditions = true;
            //Wait 1 sec, then show the map or check the invite right away
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // One second later, a session that is not live opens the map, and because the
                    // flag above is set, the reveal end runs checkInviteCondition. A live session
                    // runs the check at once.
                    if (!Utils.isWithinSafeLiveTime(sessionManager)) {
                        showMapView();
                    } else {
                        checkInviteCondition();
                    }
                }
            }, 1000);
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NEARBY_LIVE_NOT_FRIEND)) {
            //IF LIVE EVENT and NEARBY but not IN contact list
            showInviteAddContactAlert(true);
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_NEARBY_LIVE_NOT_FRIEND)) {
            //IF LIVE EVENT but not NEARBY,but not IN contact list
            showInviteAddContactAlert(true);
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_NOT_FRIEND)) {
            //IF EVENT but not LIVE,but not IN contact list
            showInviteAddContactAlert(false);
        }
    }

    /**
     * Decides whether the user may act on an invite. Each branch runs on the UI thread because it
     * shows dialogs and the callers include the ping callback. The not-live types compare the
     * distance between the invite coordinates and the latest stored position with the configured
     * radius. With radius 500, a distance of 300 counts as nearby and shows nothing, while a
     * distance of 700 shows the not-near alert.
     */
    private void checkInviteCondition() {
        if (typeOfInvite.isEmpty()) {
            return;
        }
        if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_FRIEND) ||
                typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NON_LIVE_FRIEND_POKE)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Event not LIVE
                    boolean isNearby = false;
                    // A non-numeric stored coordinate or radius throws NumberFormatException. That
                    // leaves isNearby false, so the alert is shown.
                    try {
                        double distanceBetweenInvitedFriendEventAndUser = Utils.distance(
                                invitedLatitude,
                                invitedLongitude,
                                Double.parseDouble(sessionManager.getLatestLatitude()),
                                Double.parseDouble(sessionManager.getLatestLongitude()));
                        isNearby = distanceBetweenInvitedFriendEventAndUser <= Double.parseDouble
                                (sessionManager.getConfigurationMap().get(Utils.KEY_CONFIG_RADIUS));
                        Log.e(TAG, "nearby in NLF = " + isNearby);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (!isNearby) {
                        showInviteAlert("Cannot Join Event", "It seems you are not near the LIVE event.");
                    }
                }
            });
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NEARBY_LIVE_NOT_FRIEND)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A nearby live invite from a non-contact needs no distance check. Posting
                    // FriendLiveEvent makes the group button blink through onMessageEvent.
                    EventBus.getDefault().post(new FriendLiveEvent());
                }
            });
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_NEARBY_LIVE_NOT_FRIEND)) {
            //IF LIVE EVENT but not NEARBY,but not IN contact list
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInviteAlert("Cannot Join Event", "It seems you are not near the LIVE event.");
                }
            });
        } else if (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_NOT_FRIEND)) {
            //IF EVENT but not LIVE,but not IN contact list
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Event not LIVE
                    boolean isNearby = false;
                    try {
                        double distanceBetweenInvitedFriendEventAndUser = Utils.distance(
                                invitedLatitude,
                                invitedLongitude,
                                Double.parseDouble(sessionManager.getLatestLatitude()),
                                Double.parseDouble(sessionManager.getLatestLongitude()));
                        isNearby = distanceBetweenInvitedFriendEventAndUser <= Double.parseDouble
                                (sessionManager.getConfigurationMap().get(Utils.KEY_CONFIG_RADIUS));
                        Log.e(TAG, "nearby in NLF = " + isNearby);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "nearby in NLNF = " + isNearby);
                    if (!isNearby) {
                        showInviteAlert("Cannot Join Event", "It seems you are not near the LIVE event.");
                    }
                }
            });
        }
        // Cleared right away, before the posted runnables run, so a later map reveal or ping does
        // not repeat the check for the same invite.
        shouldCheckInviteConditions = false;
    }

    /**
     * Shows a one-button message dialog with no title. A BadTokenException, thrown when the
     * activity window is no longer valid, is printed instead of crashing.
     */
    private void showInviteAlert(String header, String message) {
        final Dialog msgDialog = new Dialog(CameraActivity.this);
        msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgDialog.setContentView(R.layout.layout_alert_string_msg);
        TextView textViewHead = (TextView) msgDialog.findViewById(R.id.layoutAlertStringMsg_textView_head);
        textViewHead.setText(header);
        TextView textViewMsg = (TextView) msgDialog.findViewById(R.id.layoutAlertStringMsg_textView_msg);
        textViewMsg.setText(message);
        View linearLayoutYes = msgDialog.findViewById(R.id.layoutAlertStringMsg_linearLayout_yes);
        linearLayoutYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgDialog.dismiss();
            }
        });
        try {
            msgDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to save the inviter as a contact before going on; with no number there is nothing to
     * save, so it returns. Back presses and outside touches cannot cancel the dialog, so the user
     * must choose.
     */
    private void showInviteAddContactAlert(boolean shouldPing) {
        if (invitedFriendNumber.isEmpty()) {
            Log.e(TAG, "could not find invited name.skipping");
            return;
        }
        final Dialog msgDialog = new Dialog(CameraActivity.this);
        msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgDialog.setContentView(R.layout.layout_alert_invite_new_friend);
        msgDialog.setCancelable(false);
        msgDialog.setCanceledOnTouchOutside(false);
        EditText editTextNumber = (EditText) msgDialog.findViewById(R.id
                .layoutAlertInviteNewFriend_editText_number);
        editTextNumber.setText(invitedFriendNumber);
        final EditText editTextName = (EditText) msgDialog.findViewById(R.id.layoutAlertInviteNewFriend_editText_name);
        // The inviter's name is prefilled unless it is blank or begins with '+'; in those cases
        // the user has to type one.
        if (!invitedFriendName.trim().isEmpty() && !invitedFriendName.startsWith("+")) {
            editTextName.setText(invitedFriendName);
        }
        View linearLayoutYes = msgDialog.findViewById
                (R.id.layoutAlertInviteNewFriend_linearLayout_yes);
        linearLayoutYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes requires a name. It saves the contact and sets the invite flag so the
                // follow-up runs checkInviteCondition. Then it either pings with the stored
                // coordinates (live invite types) or opens the map (the not-live type), and closes
                // the dialog.
                if (editTextName.getText().toString().trim().isEmpty()) {
                    InformationUtils.showInformation(CameraActivity.this, "Please enter a name!", InformationUtils.WARNING);
                } else {
                    addNumberToContact(editTextName.getText().toString().trim(), invitedFriendNumber);
                    shouldCheckInviteConditions = true;
                    if (shouldPing) {
                        ping(true);
                    } else {
                        showMapView();
                    }
                    msgDialog.dismiss();
                }
            }
        });
        View linearLayoutNo = msgDialog.findViewById
                (R.id.layoutAlertInviteNewFriend_linearLayout_no);
        linearLayoutNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No drops the invite: the flag is cleared, so no later map reveal or ping checks
                // it.
                shouldCheckInviteConditions = false;
                msgDialog.dismiss();
            }
        });
        try {
            msgDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new phone contact with a display name and a mobile number as one batch. The raw
     * contact insert comes first at index 0, which is the value rawContactID holds because the
     * list is still empty. The name and phone rows use that index as a back reference to pick up
     * the new raw contact's id.
     */
    public void addNumberToContact(String contact_display_name, String phone_contact) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        int rawContactID = operationList.size();
        // A null account type and name create the raw contact without an account, so it is kept on
        // the device.
        operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts
                .ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        // display name
        operationList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(StructuredName
                .RAW_CONTACT_ID, rawContactID).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue
                (StructuredName.DISPLAY_NAME, contact_display_name).build());
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference
                (Phone.RAW_CONTACT_ID, rawContactID).withValue(ContactsContract.Data.MIMETYPE, Phone
                .CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone_contact).withValue(Phone.TYPE, Phone
                .TYPE_MOBILE).build());
        // applyBatch failures are only printed, and the caller goes on as if the contact had been
        // saved.
        try {
            getApplicationContext().getContentResolver().applyBatch
                    (ContactsContract.AUTHORITY, operationList);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires everything that needs granted permissions: a background build of the contact map, the
     * camera listener that saves and uploads photos, the buttons, flash and camera facing, and the
     * progress dialog. It also sets up the map and location client and reads the notification
     * extras that start the invite or sharing flows. It runs from onCreate, before onStart and
     * onResume use what it creates.
     */
    private void onPermissionOK() {
        isPermissionOK = true;
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                Utils.generateContactMap(getApplicationContext());
            }
        });

        camera_view = (CameraView) findViewById(R.id.camera_view);
        camera_view.setPermissions(1);
        // The camera open and close callbacks show and hide the preview, and onPictureTaken saves
        // and queues each photo. Visibility changes go through runOnUiThread so they happen on the
        // main thread whichever thread calls the listener.
        camera_view.setCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera_view.getVisibility() != View.VISIBLE) {
                            camera_view.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera_view.getVisibility() != View.GONE) {
                            camera_view.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void onPictureTaken(final byte[] jpeg) {
                super.onPictureTaken(jpeg);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraCaptureAnimation != null) {
                            camera_view.startAnimation(cameraCaptureAnimation);
                        }
                    }
                });
                // The capture time is read once and used both as the file name and as the upload's
                // taken time; for example, 12345 gives 12345.jpg.
                final long pictureTakenTime = System.currentTimeMillis();

                // Decoding, rotating, compressing and writing run on a background thread. The
                // shutter stays locked until the file is closed.
                Needle.onBackgroundThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (jpeg != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                            try {
                                Log.e(TAG, "lastKnownOrientation = " + lastKnownOrientation);
                                Log.e(TAG, "rotating to degree = " + Utils.getRotationAngleFromOrientation
                                        (currentCamera, lastKnownOrientation));
                                // The angle comes from the facing camera and the orientation saved
                                // at the press. Rotating a full photo allocates a second bitmap,
                                // so an OutOfMemoryError keeps the unrotated one.
                                bitmap = rotateImage(bitmap, Utils.getRotationAngleFromOrientation(currentCamera,
                                        lastKnownOrientation));
                            } catch (OutOfMemoryError oom) {
                                Log.e(TAG, "no memory to rotate.Skipping rotation");
                            }
                            String fileName = pictureTakenTime + ".jpg";
                            FileOutputStream fileOutputStream;
                            try {
                                // The folder under the app's external files directory is created
                                // on first use. A null directory from getExternalFilesDir ends in
                                // the NullPointerException catch below.
                                File filePath = new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() + "/");
                                if (!filePath.exists()) {
                                    filePath.mkdirs();
                                }
                                fileOutputStream = new FileOutputStream(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME)
                                        .getAbsolutePath() + "/" + fileName);
                                if (bitmap != null) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                                }
                                fileOutputStream.close();
                                // Unlocked only after the file is closed, so the next capture
                                // cannot start while this one is still being written.
                                safeToTakePicture = true;

                                // BackgroundUploadService gets the file name and capture time,
                                // plus the live event id, privacy type and restricted user ids as
                                // they are at save time. The ids are unboxed into a long array for
                                // the extra.
                                Intent i = new Intent(getApplicationContext(), BackgroundUploadService.class);
                                i.putExtra(BackgroundUploadService.TAG_PICTURE_TAKEN_TIME, pictureTakenTime);
                                i.putExtra(BackgroundUploadService.TAG_FILE_NAME, fileName);
                                i.putExtra(BackgroundUploadService.TAG_ALBUM_ID, sessionManager.getLiveEventId());
                                i.putExtra(BackgroundUploadService.TAG_VIEWER_PREF, sessionManager.getPrivacyType().getType());
                                i.putExtra(BackgroundUploadService.TAG_RESTRICTED_USER_LIST,
                                        ArrayUtils.toPrimitive(sessionManager.getRestrictedUserIds().toArray(new Long[0])));
                                startService(i);

                            } catch (IOException | NullPointerException e) {
                                e.printStackTrace();
                                // The photo is lost: the user is told, and the shutter works again.
                                safeToTakePicture = true;
                                InformationUtils.showInformation(CameraActivity.this, "Could not save the photo!", InformationUtils.DANGER);
                            }
                        }
                    }
                });
            }
        });
        imageViewToggle = (ImageView) findViewById(R.id.cameraToggle);

        // Tapping the group label stops the FriendLiveEvent blink. It then offers to start an
        // event when the session is not live, or opens LiveViewerActivity when it is.
        textViewGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayoutGroup.clearAnimation();
                if (!Utils.isWithinSafeLiveTime(sessionManager) && isPermissionOK) {
                    showPingAlertDialog();
                } else {
                    startActivity(new Intent(CameraActivity.this, LiveViewerActivity.class));
                }
            }
        });

        // Re-enables and undims the group layout if it was left disabled.
        if (!linearLayoutGroup.isEnabled()) {
            linearLayoutGroup.setEnabled(true);
            linearLayoutGroup.setAlpha(1f);
        }
        linearLayoutGroup.setOnClickListener(this);

        // Without a flash unit the flash icon is disabled, and onClick also requires hasFlash
        // before it cycles modes.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature
                (PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            findViewById(R.id.cameraFlash).setEnabled(false);
        }
        // With a single camera the toggle is hidden, and CAMERA_ONE and CAMERA_TWO keep 0 and 1.
        // Otherwise they take the platform's back and front facing ids, and the back camera is
        // selected.
        hasDualCamera = Camera.getNumberOfCameras() > 1;
        if (!hasDualCamera) {
            imageViewToggle.setVisibility(View.GONE);
        } else {
            CAMERA_ONE = Camera.CameraInfo.CAMERA_FACING_BACK;
            CAMERA_TWO = Camera.CameraInfo.CAMERA_FACING_FRONT;
            currentCamera = CAMERA_ONE;
        }

        findViewById(R.id.cameraFlash).setOnClickListener(this);
        imageButtonCapture.setOnClickListener(this);
        imageViewToggle.setOnClickListener(this);
        // The surrounding layouts and the map buttons all route through onClick, which forwards
        // layout taps to the inner views with performClick.
        findViewById(R.id.cameraActivity_linearLayout_flash).setOnClickListener(this);
        findViewById(R.id.activityCameraMap_linearLayout_back).setOnClickListener(this);
        findViewById(R.id.activityCameraMap_linearLayout_joinEvent).setOnClickListener(this);
        flashImage = (ImageView) findViewById(R.id.cameraFlash);
        // Needs camera_view and flashImage, both looked up above. It applies the stored flash mode
        // to the camera and the icon.
        setFlashSettings();
        // Shown only by a manual ping and not cancellable, so the user waits for the ping
        // response. hitPingRequest rewrites its message depending on whether contacts are sent.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Saving location...");
        progressDialog.setCancelable(false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mLocationMarkerText = (TextView) findViewById(R.id.locationMarkertext);
        // The map arrives later in onMapReady. The address receiver's Handler is created here on
        // the main thread, so address results are delivered on that thread.
        mapFragment.getMapAsync(this);
        mResultReceiver = new AddressResultReceiver(new Handler());
        // Without Play services no API client is built. onStart's connect then throws on the null
        // client, and the exception is caught there.
        if (checkPlayServices()) {
            if (!Utils.isLocationEnabled(mContext)) {
                //Location Disabled,Needs to be enabled
                showGPSDisabledMsg();
            }
            buildGoogleApiClient();
        } else {
            Toast.makeText(mContext, "Location is not supported in this device", Toast.LENGTH_SHORT).show();
        }
        // A caller can ask for the start-event map with this extra; the map opens one second
        // later.
        if (getIntent() != null && getIntent().getBooleanExtra(FLAG_START_NEW_EVENT, false)) {
            Log.e(TAG, "got intent");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMapView();
                }
            }, 1000);
        }
        // Initialize and set animation
        cameraCaptureAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.blink_camera_once);
        // The middle camera icon is hidden while the capture blink plays and shown again when the
        // blink ends.
        cameraCaptureAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.cameraActivity_imageView_middleCamera).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.cameraActivity_imageView_middleCamera).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Invite extras default to empty strings or 0 when absent. A recognised invite type goes
        // to handleInviteNotification, and the event-sharing type opens the shared event from its
        // JSON extra.
        if (getIntent() != null) {
            typeOfInvite = getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_TYPE);
            invitedFriendName = getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NAME) == null ?
                    "" : getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NAME);
            invitedFriendNumber = getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NUMBER) == null ?
                    "" : getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NUMBER);
            invitedLatitude = getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LATITUDE) == null ?
                    0 : Double.parseDouble(getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LATITUDE));
            invitedLongitude = getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LONGITUDE) == null ?
                    0 : Double.parseDouble(getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LONGITUDE));

            if (typeOfInvite != null && !TextUtils.isEmpty(typeOfInvite.trim())
                    && (typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NEARBY_LIVE_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_NEARBY_LIVE_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NEARBY_LIVE_NOT_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_NEARBY_LIVE_NOT_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NOT_LIVE_NOT_FRIEND) ||
                    typeOfInvite.equalsIgnoreCase(NotificationUtils.TYPE_NON_LIVE_FRIEND_POKE))
                    ) {
                Log.e(TAG, "Activity From Notification invite");
                handleInviteNotification();
            } else if (typeOfInvite != null && !TextUtils.isEmpty(typeOfInvite.trim()) && typeOfInvite
                    .equalsIgnoreCase(NotificationUtils.TYPE_EVENT_SHARING)) {
                Log.e(TAG, "Activity From Notification event share");
                // Gson turns the JSON extra into an Event, which is passed on to AlbumActivity.
                handleEventShareNotification(new Gson().fromJson(getIntent().getStringExtra(Utils.INTENT_EXTRA_NOTIFICATION_EVENT),
                        Event.class));
            }
        }
        // When the session marks the device token as unsent, the Firebase login is ensured and the
        // token is sent to the server.
        if (sessionManager.getShouldSendDeviceTokenToServer()) {
            FirebaseUtils.loginToFirebaseIfNeeded();
            FirebaseUtils.sendDeviceTokenToServer(sessionManager.getDeviceToken(), sessionManager);
        }
    }

    private void handleEventShareNotification(Event event) {
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra(AlbumActivity.EXTRA_ALBUM, event);
        startActivity(intent);
    }

    /**
     * Offers a jump to the system location settings. There is no negative button, so the user
     * declines by dismissing the dialog with back or an outside tap.
     */
    private void showGPSDisabledMsg() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        dialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Asks whether to start an event, only when the session is not live and a network is
     * connected. Yes opens the map, where the join button leads to a manual ping; No just closes
     * the dialog. The dialog is kept in pingAlertDialog so other code can see that it is showing.
     */
    private void showPingAlertDialog() {
        if (!Utils.isWithinSafeLiveTime(sessionManager) && NetworkUtils.isConnected(getApplicationContext())) {
            try {
                Log.e(TAG, "Ping alert called");
                pingAlertDialog = new Dialog(CameraActivity.this);
                pingAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                pingAlertDialog.setCancelable(true);
                pingAlertDialog.setContentView(R.layout.layout_alert_start_event_manual);
                LinearLayout layoutAlertStartEventLinearLayoutNo = (LinearLayout) pingAlertDialog.findViewById
                        (R.id.layoutAlertStartEvent_linearLayout_no);
                layoutAlertStartEventLinearLayoutNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pingAlertDialog.dismiss();
                    }
                });

                LinearLayout layoutAlertStartEventLinearLayoutYes = (LinearLayout) pingAlertDialog.findViewById
                        (R.id.layoutAlertStartEvent_linearLayout_yes);
                layoutAlertStartEventLinearLayoutYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMapView();
                        pingAlertDialog.dismiss();
                    }
                });
                pingAlertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e(TAG, "Activity changed skipping alert");
            }
        }
    }

    /**
     * Asks a live user who has moved out of range whether to leave the current event. It returns
     * early while another such dialog or the start-event dialog is showing.
     */
    private void showLocationChangeAlert() {
        if (isLocationAlertShowing || (pingAlertDialog != null && pingAlertDialog.isShowing())) {
            return;
        }
        isLocationAlertShowing = true;
        final Dialog msgDialog = new Dialog(this);
        msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        msgDialog.setContentView(R.layout.layout_alert_location_changed);
        msgDialog.setCancelable(false);
        msgDialog.setCanceledOnTouchOutside(false);
        msgDialog.findViewById(R.id.layoutAlertLocationChanged_linearLayout_no)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No stores the current time, which keeps onLocationChanged from asking
                        // again until MINIMUM_TIME_BETWEEN_LOCATION_ALERT has passed.
                        sessionManager.setLastLocationAlertShownAt(System.currentTimeMillis());
                        msgDialog.dismiss();
                        isLocationAlertShowing = false;
                    }
                });
        msgDialog.findViewById(R.id.layoutAlertLocationChanged_linearLayout_yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Yes leaves the live event and refreshes the screen through the
                            // runnable given to leaveEvent. A stored event id that cannot be
                            // parsed as a number skips the leave call and runs the refresh at
                            // once.
                            EventUtils.leaveEvent(CameraActivity.this,
                                    new Event(Long.parseLong(sessionManager.getLiveEventId())), new Runnable() {
                                        @Override
                                        public void run() {
                                            onDoneLocationChangedAction(msgDialog);
                                        }
                                    });
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            onDoneLocationChangedAction(msgDialog);
                        }
                    }
                });

        try {
            msgDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Activity changed skipping location change alert");
        }
    }

    /**
     * Posted to the UI thread because it can run from the leaveEvent callback. It refreshes the
     * live icons and tooltip, closes the dialog and allows the next location alert.
     */
    private void onDoneLocationChangedAction(final Dialog msgDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLiveIconsAndTapToStart();
                msgDialog.dismiss();
                isLocationAlertShowing = false;
            }
        });
    }

    /**
     * Called from a background thread after the onResume delay. Any failure to open the camera is
     * printed and not retried here.
     */
    private void startCamera() {
        try {
            camera_view.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored string to a flash mode. auto and on are matched ignoring case, and any other
     * value falls back to off. The old background and image are cleared first so that only the new
     * icon shows.
     */
    private void setFlashSettings() {
        String flashSetting = sessionManager.getFlashSetting();
        flashImage.setBackgroundResource(0);
        flashImage.setImageDrawable(null);
        if (flashSetting.equalsIgnoreCase("auto")) {
            camera_view.setFlash(FLASH_AUTO);
            flashMode = FLASH_AUTO;
            flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_auto));
        } else if (flashSetting.equalsIgnoreCase("on")) {
            camera_view.setFlash(FLASH_ON);
            flashMode = FLASH_ON;
            flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_on));
        } else {
            camera_view.setFlash(FLASH_OFF);
            flashMode = FLASH_OFF;
            flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_off));
        }
    }

    /**
     * Shows the unseen-photo badge with the session count, and shakes the gallery button when a
     * PhotoEvent asked for it. A count of zero or less hides the badge.
     */
    private void checkForUnseenImages(boolean shouldAnimate) {

        if (sessionManager.getUnseenCount() > 0) {

            textViewUnseenCount.setText(String.valueOf(sessionManager.getUnseenCount()));
            if (dotLayout.getVisibility() != View.VISIBLE) {
                dotLayout.setVisibility(View.VISIBLE);
            }
            if (shouldAnimate) {
                linearLayoutGallery.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                        .shake));
            }
        } else {
            dotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the gallery icon blinking while the session reports uploads in progress, and stops the
     * blink once that count is zero or less.
     */
    private void animateUpload() {
        if (sessionManager.getCurrentlyUploading() > 0) {
            findViewById(R.id.cameraActivity_imageView_gallery).startAnimation(uploadAnimation);
        } else {
            findViewById(R.id.cameraActivity_imageView_gallery).clearAnimation();
        }
    }

    /**
     * Resets the unseen count. The badge is hidden only when no upload is still running.
     */
    private void clearUploadCount() {
        Log.e(TAG, "cup : " + sessionManager.getCurrentlyUploading());
        sessionManager.resetUnseenCount(true);

        if (sessionManager.getCurrentlyUploading() <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dotLayout.getVisibility() != View.GONE) {
                        dotLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * When the session is live, shows the live icon and bar with no tooltip. Otherwise it hides
     * them and points at the shutter with the Tap to Join Event tooltip.
     */
    private void setLiveIconsAndTapToStart() {
        ImageView liveImage = (ImageView) findViewById(R.id.cameraLive);
        LinearLayout liveLayout = (LinearLayout) findViewById(R.id.cameraActivity_linearLayout_liveBarText);
        if (Utils.isWithinSafeLiveTime(sessionManager)) {
            if (liveImage.getVisibility() != View.VISIBLE) {
                liveImage.setVisibility(View.VISIBLE);
            }
            if (liveLayout.getVisibility() != View.VISIBLE) {
                liveLayout.setVisibility(View.VISIBLE);
            }
            dismissTapToJoinEventTooltip();
        } else {
            liveImage.setVisibility(View.GONE);
            liveLayout.setVisibility(View.GONE);
            showTapToJoinEventTooltip();
        }
    }

    /**
     * Builds a new tooltip only when none exists or the last one is no longer showing, so repeated
     * calls from onResume and hideMapView do not stack tooltips. Touches cannot dismiss it; it
     * stays until dismissTapToJoinEventTooltip.
     */
    private void showTapToJoinEventTooltip() {
        if (!isPermissionOK) {
            return;
        }
        if (simpleTooltipTapToJoinEvent == null || !simpleTooltipTapToJoinEvent.isShowing()) {
            simpleTooltipTapToJoinEvent = new SimpleTooltip.Builder(CameraActivity.this)
                    .anchorView(imageButtonCapture)
                    .text("Tap to Join Event")
                    .arrowColor(getResources().getColor(R.color.tapToStartEventToolTipArrow))
                    .backgroundColor(getResources().getColor(R.color.tapToStartEventToolTipBackground))
                    .textColor(getResources().getColor(R.color.colorWhite))
                    .padding(getResources().getDimension(R.dimen._8sdp))
                    .margin(0f)
                    .padding(0f)
                    .dismissOnInsideTouch(false)
                    .dismissOnOutsideTouch(false)
                    .gravity(Gravity.TOP)
                    .animated(true)
                    .contentView(R.layout.layout_rounded_tooltip)
                    .transparentOverlay(true)
                    .build();
            simpleTooltipTapToJoinEvent.show();
        }
    }

    /**
     * Without permissions no tooltip is ever shown, so there is nothing to dismiss.
     */
    private void dismissTapToJoinEventTooltip() {
        if (!isPermissionOK) {
            return;
        }
        if (simpleTooltipTapToJoinEvent != null) {
            simpleTooltipTapToJoinEvent.dismiss();
        }
    }

    /**
     * Handles a shutter press in three cases. Offline, it shows a message and stops. When the
     * session is not live, the first press opens the map and a press with the map open starts or
     * joins an event. When it is live, the press takes a photo.
     */
    public void capture() {
        if (!networkChangeReceiver.isConnectedToNetwork()) {
            InformationUtils.showInformation(this, Globals.checkInternetConnection,
                    InformationUtils.DANGER);
            return;
        }

        if (!Utils.isWithinSafeLiveTime(sessionManager)) {
            //Not live yet: show the map first, then start or join an event from it
            if (!isMapViewVisible) {
                showMapView();
            } else {
                // With the map open, the event is named after the current time, the shutter blink
                // is cancelled and a manual ping sends the marker position. If a user name is
                // still needed it is asked for instead, and the next press pings.
                sessionManager.setLiveEventName(simpleDateFormat.format(new Date()));
                imageButtonCapture.setAnimation(null);
                if (captureAnimationHandler != null) {
                    captureAnimationHandler.removeCallbacksAndMessages(null);
                }
                if (needUserName) {
                    new ProfileUtils().askForUserNameIfNecessary(CameraActivity.this, sessionManager);
                    needUserName = false;
                } else {
                    ping(false);
                }
            }
            return;
        }

        // safeToTakePicture locks the shutter from here until onPictureTaken has written the file,
        // so rapid presses produce one capture.
        if (!safeToTakePicture) {
            return;
        }
        safeToTakePicture = false;
        mediaPlayer.start();
        // The orientation is sampled now, at the press, and the background rotation uses it later.
        lastKnownOrientation = Globals.deviceOrientation;
        camera_view.captureImage();
    }

    /**
     * Routes every click registered in onPermissionOK. An open map is hidden first for any view
     * except the join button, so back, flash or toggle taps also close it.
     */
    @Override
    public void onClick(View view) {
        if (isMapViewVisible && view.getId() != R.id.activityCameraMap_linearLayout_joinEvent) {
            hideMapView();
        }
        switch (view.getId()) {
            case R.id.activityCameraMap_linearLayout_back:
                if (isMapViewVisible) {
                    hideMapView();
                }
                break;
            case R.id.activityCameraMap_linearLayout_joinEvent:
                capture();
                break;
            case R.id.cameraActivity_linearLayout_flash:
                // The layout wrappers forward to their inner views with performClick, so both
                // share one handler.
                flashImage.performClick();
                break;
            case R.id.cameraActivity_linearLayout_group:
                textViewGroups.performClick();
                break;
            case R.id.cameraActivity_linearLayout_toggle:
                imageViewToggle.performClick();
                break;
            case R.id.cameraCapture:
                capture();
                break;
            case R.id.cameraFlash:
                // The flash cycles only on the back camera with a flash unit: off (0), then on
                // (1), then auto (2), and 2 + 1 = 3 wraps back to off. Each step updates the
                // camera, the icon and the stored setting.
                if (hasFlash && currentCamera == CAMERA_ONE) {
                    Log.e(TAG, "old Flash is set to " + flashMode);
                    flashMode++;
                    if (flashMode == 3) {
                        flashMode = FLASH_OFF;
                    }
                    Log.e(TAG, "new Flash is set to " + flashMode);
                    flashImage.setBackgroundResource(0);
                    flashImage.setImageDrawable(null);
                    if (flashMode == FLASH_OFF) {
                        camera_view.setFlash(FLASH_OFF);
                        flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_off));
                        sessionManager.setFlashSetting("off");
                    } else if (flashMode == FLASH_ON) {
                        camera_view.setFlash(FLASH_ON);
                        flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_on));
                        sessionManager.setFlashSetting("on");
                    } else if (flashMode == FLASH_AUTO) {
                        camera_view.setFlash(FLASH_AUTO);
                        flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_auto));
                        sessionManager.setFlashSetting("auto");
                    }
                }
                break;
            case R.id.cameraToggle:
                // Switching to the front camera shows the off icon and disables the flash button
                // without touching the stored setting. Switching back restores the camera and icon
                // from that setting through setFlashSettings. toggleFacing then swaps the preview.
                if (hasDualCamera) {
                    if (currentCamera == CAMERA_ONE) {
                        currentCamera = CAMERA_TWO;
                        String flashSetting = sessionManager.getFlashSetting();
                        if (!flashSetting.equalsIgnoreCase("off")) {
                            flashImage.setBackgroundResource(0);
                            flashImage.setImageDrawable(null);
                            flashImage.setBackground(getResources().getDrawable(R.drawable.icon_flash_off));
                        }
                        findViewById(R.id.cameraFlash).setEnabled(false);
                    } else {
                        currentCamera = CAMERA_ONE;
                        setFlashSettings();
                        findViewById(R.id.cameraFlash).setEnabled(true);
                    }

                    camera_view.toggleFacing();
                }
                break;
        }
    }

    /**
     * Looks up the accelerometer and the magnetometer and creates the DeviceOrientation whose
     * listener onResume registers with them. A missing sensor is null, and registerListener then
     * reports false.
     */
    private void initSensor() {
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context
                .SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        deviceOrientation = new DeviceOrientation();

    }

    /**
     * Registers what onPause releases: the network receiver, the orientation sensors and the
     * camera, which starts 500 ms later on a background thread. A live session with a forced-ping
     * request or a new contact also triggers a background ping with contact sync. The map is then
     * closed and the badge, live icons and tooltip are refreshed.
     */
    @Override
    public void onResume() {

        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                }
            };
        }
        // Registered on every resume and unregistered in every onPause, which keeps the pair
        // balanced.
        registerReceiver(networkChangeReceiver, intentFilter);

        if (isPermissionOK) {
            if (mSensorManager != null) {
                // Both sensors feed the same listener at UI rate. The results, false when a sensor
                // is missing, are kept in Globals.
                Globals.isAccelerometerAvailable = mSensorManager.registerListener(deviceOrientation
                                .getEventListener(), accelerometer,
                        SensorManager.SENSOR_DELAY_UI);

                Globals.isMagnetometerAvailable = mSensorManager.registerListener(deviceOrientation
                                .getEventListener(), magnetometer,
                        SensorManager.SENSOR_DELAY_UI);

                if (Globals.isAccelerometerAvailable) {
                    Log.e(TAG, "Accelerometer Available");
                } else {
                    Log.e(TAG, "Accelerometer Not Available");
                }

                if (Globals.isMagnetometerAvailable) {
                    Log.e(TAG, "Magnetometer Available");
                } else {
                    Log.e(TAG, "Magnetometer Not Available");
                }
            }
        }
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // Remembered so onPause can interrupt the sleep; the interrupt lands in the catch
                // and skips startCamera.
                delayThread = Thread.currentThread();
                try {
                    Thread.sleep(500);
                    startCamera();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // While live, a ping with contact sync runs when the session requests a forced ping or a
        // phone contact newer than the stored one exists. It needs the setup of onPermissionOK.
        if (isPermissionOK && Utils.isWithinSafeLiveTime(sessionManager) && (sessionManager.shouldForcePing() || hasNewContact())) {
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    ping(true);
                }
            });
        }
        // A map left open from before the pause is closed on return.
        if (isMapViewVisible) {
            hideMapView();
        }
        checkForUnseenImages(false);
        setLiveIconsAndTapToStart();
        Utils.hideKeyboardIfPossible(CameraActivity.this);
    }

    /**
     * Stops the camera on a background thread after interrupting any pending delayed start. It
     * then releases the tooltip, the sensors, the network receiver and any pending forced-ping
     * retry. A dropped retry is not resumed, but onResume may start a new ping.
     */
    @Override
    public void onPause() {
        if (isPermissionOK) {
            Needle.onBackgroundThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (delayThread != null && delayThread.isAlive()) {
                        delayThread.interrupt();
                    }
                    camera_view.stop();
                }
            });
        }
        super.onPause();
        dismissTapToJoinEventTooltip();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(deviceOrientation.getEventListener());
        }
        unregisterReceiver(networkChangeReceiver);
        if (forcePingHandler != null) {
            forcePingHandler.removeCallbacksAndMessages(null);
            forcePingHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rotates by building a new bitmap through a rotation matrix with filtering. A 90 degree turn
     * of a 4000 x 3000 photo gives 3000 x 4000.
     */
    private Bitmap rotateImage(Bitmap original, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                original.getHeight(), matrix, true);
    }

    /**
     * Only one ping runs at a time, guarded by the static Utils.isPingServiceRunning flag. The
     * flag is cleared in the response and failure callbacks. ifCheckNeedLocation false means a
     * manual start from the map using the marker position; true means a background ping using the
     * stored session coordinates. Neither runs before its position is known: the marker comes with
     * the first location fix, the stored coordinates with the first successful ping.
     */
    private void ping(boolean ifCheckNeedLocation) {
        // While another ping runs, every call returns here. ping(false) before the first location
        // fix returns because there is no marker yet. ping(true) before any successful ping
        // returns because the stored latitude is still NOT_AVAILABLE.
        if (Utils.isPingServiceRunning || (!ifCheckNeedLocation && positionMarker == null)
                || (ifCheckNeedLocation && sessionManager.getLatitude().equalsIgnoreCase(SessionManager.NOT_AVAILABLE))) {
            return;
        }
        Log.e(TAG, "Force Ping type? : " + ifCheckNeedLocation);
        Utils.isPingServiceRunning = true;
        double lat = 0, lon = 0;
        if (!ifCheckNeedLocation) {
            // Only a manual start shows the blocking progress dialog.
            progressDialog.show();
            lat = positionMarker.getPosition().latitude;
            lon = positionMarker.getPosition().longitude;
        } else {
            lat = Double.parseDouble(sessionManager.getLatitude());
            lon = Double.parseDouble(sessionManager.getLongitude());
        }
        hitPingRequest(lat, lon, ifCheckNeedLocation);
    }

    /**
     * Builds and sends the ping. shouldCheckContact is true for background pings: they report the
     * live event id, sync contacts and, on success, clear the forced-ping flag. A manual ping
     * sends event id 0 and, on success, stops location updates and closes the map.
     */
    private void hitPingRequest(double lat, double lon, boolean shouldCheckContact) {
        FirebaseUtils.loginToFirebaseIfNeeded();
        // Nothing is sent when either coordinate is exactly 0.
        if (lat != 0 && lon != 0) {
            // A device token missing from the session is taken from FirebaseInstanceId and stored
            // before the request uses it.
            if (sessionManager.getDeviceToken().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
                Log.e(TAG, "Could not find TOKEN in Session");
                Log.e(TAG, "TOKEN from fire base=" + FirebaseInstanceId.getInstance().getToken());
                sessionManager.setDeviceToken(FirebaseInstanceId.getInstance().getToken());
                Log.e(TAG, "New TOKEN In Session=" + sessionManager.getDeviceToken());
            }
            String encodedContacts = null;
            // A background ping for a pending invite sends only the invited number, compressed and
            // Base64 encoded. Otherwise getNewContacts supplies the contacts added since the last
            // sync. Null becomes an empty string, which the message text below treats as no
            // contacts.
            if (shouldCheckContact && shouldCheckInviteConditions) {
                try {
                    encodedContacts = Base64.encodeToString(Utils.compress(invitedFriendNumber), Base64.DEFAULT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                encodedContacts = getNewContacts();
            }
            if (encodedContacts == null) {
                encodedContacts = "";
            }
            if (encodedContacts.equalsIgnoreCase("")) {
                progressDialog.setMessage("Saving Location");
            } else {
                progressDialog.setMessage("Syncing Contact and Saving Location");
            }
            // The event id is 0 when there is no live event or the ping is manual; otherwise it is
            // the stored live event id.
            PingRequest pingRequest = new PingRequest(sessionManager.getLiveEventId().equalsIgnoreCase
                    (SessionManager.NOT_AVAILABLE) || !shouldCheckContact ? 0 : Long.parseLong(sessionManager.getLiveEventId()),
                    sessionManager.getLiveEventName(), lat, lon, sessionManager.getDeviceToken().trim(),
                    encodedContacts);
            apiInterface.requestPing(sessionManager.getAuthToken(), pingRequest).enqueue
                    (new Callback<Ping>() {
                         @Override
                         public void onResponse(@NonNull Call<Ping> call, @NonNull
                                 Response<Ping> response) {
                             Log.e(TAG, "response code = " + response.code());
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (progressDialog.isShowing()) {
                                         progressDialog.dismiss();
                                     }
                                     Utils.isPingServiceRunning = false;
                                 }
                             });
                             // On success the session takes the server's values: need-location is
                             // cleared, the newest contact id is saved, the forced-ping and
                             // contact-synced flags are updated, and the retries reset. The event
                             // id, name and activity time are stored. The sent position becomes
                             // the stored latitude and longitude, and the event's position becomes
                             // the latest coordinates, which later fixes overwrite and
                             // checkInviteCondition reads.
                             if (response.isSuccessful()) {
                                 sessionManager.setNeedLocation(false);
                                 if (lastContactIdThisIteration != null) {
                                     sessionManager.setLastContactNumberId(lastContactIdThisIteration);
                                 }
                                 if (shouldCheckContact && sessionManager.shouldForcePing()) {
                                     sessionManager.setForcePing(false);
                                 }
                                 if (!sessionManager.isContactSynced()) {
                                     sessionManager.setContactSynced();
                                 }
                                 // A success starts the forced-ping retries afresh.
                                 retryCount = 0;
                                 nextRetryIn = 2;
                                 final Ping ping = response.body();
                                 sessionManager.setLiveEventId(String.valueOf(ping.getEvent().getId()));
                                 sessionManager.setLiveEventName(ping.getEvent().getName());
                                 sessionManager.setLiveEventLastActivityTime(ping.getEvent().getLastActivityTime());
                                 sessionManager.setLatitude(String.valueOf(lat));
                                 sessionManager.setLongitude(String.valueOf(lon));
                                 sessionManager.setLatestLatitude(String.valueOf(ping.getEvent().getLatitude()));
                                 sessionManager.setLatestLongitude(String.valueOf(ping.getEvent().getLongitude()));

                                 sessionManager.setPingTime(System.currentTimeMillis());
                                 // The configuration is replaced only when the server's version is
                                 // newer; for example, stored 3 and received 4 replaces it, while
                                 // an equal version keeps the stored map.
                                 if (sessionManager.getConfigurationVersion() < ping.getConfiguration().getVersion()) {
                                     Log.e(TAG, "stringify " + ping.getConfiguration().getProperties().toString());
                                     sessionManager.setConfiguration(ping.getConfiguration().getProperties().toString());
                                     sessionManager.setConfigurationVersion(ping.getConfiguration().getVersion());
                                 }
                                 // After a manual start the screen switches to the live state. The
                                 // icons refresh and the group button blinks. Automatic location
                                 // updates stop because the position came from the map, and the
                                 // map closes.
                                 if (!shouldCheckContact) {
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             setLiveIconsAndTapToStart();
                                             EventBus.getDefault().post(new FriendLiveEvent());
                                             //stopping automatic location updates.as we are using manual position
                                             //change.
                                             if (mGoogleApiClient != null) {
                                                 LocationServices.FusedLocationApi.removeLocationUpdates
                                                         (mGoogleApiClient, CameraActivity.this);
                                             }
                                         }
                                     });
                                     hideMapView();
                                 }
                                 // An invite accepted from the add-contact dialog is checked now
                                 // that the ping has succeeded.
                                 if (shouldCheckInviteConditions) {
                                     checkInviteCondition();
                                 }
                             } else if (response.code() == 401) {
                                 // A 401 response logs the user out.
                                 Utils.logout(sessionManager);
                             } else if (response.code() == 503) {
                                 // For a 503, the retry-after header, when present, goes into the
                                 // message as hours; a missing or empty header becomes -1 and
                                 // gives the open-ended text. A header of 2 makes the message end
                                 // with available after 2 hours. The dialog cannot be cancelled
                                 // and appears one second later.
                                 String retryAt = response.headers().get("retry-after");
                                 if (retryAt == null || "".equalsIgnoreCase(retryAt)) {
                                     retryAt = "-1";
                                 }
                                 final String message = retryAt.equalsIgnoreCase("-1") ? getResources().getString(R
                                         .string.app_name) + " is going through scheduled maintenance. We will be " +
                                         "available as soon as possible" : getResources().getString(R.string.app_name)
                                         + " is going through scheduled maintenance. We will be " +
                                         "available after " + retryAt + " hours.";
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         new Handler().postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 alertDialog = new AlertDialog.Builder(CameraActivity.this)
                                                         .setTitle("Maintenance")
                                                         .setMessage(message)
                                                         .setIcon(R.drawable.icon_image_error)
                                                         .setCancelable(false)
                                                         .show();
                                             }
                                         }, 1000);

                                     }
                                 });
                             } else {
                                 // Any other response code shows the server-not-responding
                                 // message.
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         Log.e(TAG, "Error: onResponse but not successful @Main");
                                         InformationUtils.showInformation(CameraActivity.this,
                                                 Globals.serverClosedOrNotResponding,
                                                 InformationUtils.DANGER);
                                     }
                                 });
                             }
                         }

                         @Override
                         public void onFailure(@NonNull Call<Ping> call, @NonNull Throwable t) {
                             Log.e(TAG, "Error: onFailure at hit ping request");
                             Utils.isPingServiceRunning = false;
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (!shouldCheckContact) {
                                         if (progressDialog.isShowing()) {
                                             progressDialog.dismiss();
                                         }
                                         InformationUtils.showInformation(CameraActivity.this,
                                                 Globals.checkInternetConnection,
                                                 InformationUtils.DANGER);
                                     } else {
                                         //Force SYNC
                                         if (retryCount < maxRetryCount) {
                                             // Any earlier pending retry is dropped so only one is
                                             // queued. The handler is created here on the main
                                             // thread.
                                             if (forcePingHandler != null) {
                                                 forcePingHandler.removeCallbacksAndMessages(null);
                                             } else {
                                                 forcePingHandler = new Handler();
                                             }
                                             forcePingHandler.postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     Needle.onBackgroundThread().execute(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             Log.e(TAG, "Ping called again from retry count = "
                                                                     + retryCount);
                                                             // The retry runs off the main thread, like the ping
                                                             // in onResume.
                                                             ping(true); //Next times force
                                                         }
                                                     });
                                                 }
                                             }, nextRetryIn * 1000);
                                             retryCount++;
                                             nextRetryIn *= 2;
                                         }
                                     }
                                 }
                             });
                         }
                     }

                    );
        }
    }

    /**
     * Tells whether the newest phone contact differs from the stored one by reading only the first
     * row in descending _ID order. For example, a newest id of 60 against a stored 57 means there
     * are new contacts. Without the contacts permission it reports none.
     */
    private boolean hasNewContact() {
        if (!PermissionUtils.isContactsPermissionGranted(getApplicationContext())) {
            return false;
        }
        Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
                null, null, null, ContactsContract.Data._ID + " Desc");
        boolean hasNew = false;
        if (phones.moveToNext()) {
            if (!phones.getString(phones.getColumnIndex(ContactsContract.Data._ID))
                    .equalsIgnoreCase(sessionManager.getLastContactNumberId())) {
                hasNew = true;
            }
        }
        phones.close();
        return hasNew;
    }

    /**
     * Collects the phone numbers added since the last sync, newest first, and stops at the stored
     * id. With rows 60, 59, 58 and 57 and a stored 57, it sends the numbers of 60, 59 and 58 and
     * remembers 60. If the stored id is not found, every row is sent. It returns null when there
     * is nothing to send.
     */
    private String getNewContacts() {
        String[] projection = new String[]{ContactsContract.Data._ID,
                Phone.NUMBER};
        Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
                projection, Phone.HAS_PHONE_NUMBER,
                null, ContactsContract.Data._ID + " Desc");
        String personId = null;
        // Reset on each call, so a run with no rows leaves nothing for the ping callback to
        // persist.
        lastContactIdThisIteration = null;
        lastContactIdPreviousIteration = sessionManager.getLastContactNumberId();
        StringBuilder contact = new StringBuilder();
        Log.e(TAG, "Last Contact Num Session:" + lastContactIdPreviousIteration);
        boolean first = true;
        while (phones.moveToNext()) {
            personId = phones.getString(phones
                    .getColumnIndex(ContactsContract.Data._ID));
            String contactTo = phones.getString(phones.getColumnIndex(Phone.NUMBER));
            if (first) {
                lastContactIdThisIteration = personId;
                first = false;
            }
            if (lastContactIdPreviousIteration.equalsIgnoreCase(personId)) {
                break;
            }
            contact.append(contactTo).append(",");
        }
        // A pending invite also appends the invited number to the list.
        if (shouldCheckInviteConditions && !invitedFriendNumber.isEmpty()) {
            contact.append(invitedFriendNumber).append(",");
        }
        phones.close();
        if (!contact.toString().equalsIgnoreCase("")) {
            // drop the trailing comma
            contact.deleteCharAt(contact.length() - 1);
            //Zip Here
            try {
                // The comma-joined list, without its last comma, is compressed and Base64 encoded.
                // A compression failure returns null, which the caller sends as no contacts.
                return Base64.encodeToString(Utils.compress(contact.toString()), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Fills the nearby-friends list on the map panel. A loader row shows first. With a known
     * location, the nearest-event request then replaces it with participants, or with a no-live
     * row when there are none, the request fails or another code comes back.
     */
    private void fetchNearbyFriends() {
        nearbyFriendList = new ArrayList<>();
        nearbyFriendList.add(new User(NearbyFriendsAdapter.ID_LOADER));
        nearbyFriendsAdapter = new NearbyFriendsAdapter(getApplicationContext(),
                nearbyFriendList,
                sessionManager.getPhoneNumber());
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cameraActivity_recyclerView_nearbyFriends);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(nearbyFriendsAdapter);

        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // The request needs a fix with both coordinates non-zero; without one the list
                // shows the no-live row.
                if (currentLocation != null && currentLocation.getLatitude() != 0 &&
                        currentLocation.getLongitude() != 0) {
                    apiInterface.getNearestEvent(sessionManager.getAuthToken(), currentLocation
                            .getLatitude(), currentLocation.getLongitude()).enqueue(new Callback<NearestEvent>
                            () {
                        @Override
                        public void onResponse(@NonNull Call<NearestEvent> call, @NonNull
                                Response<NearestEvent> response) {
                            Log.e(TAG, "response code = " + response.code());
                            if (response.code() == 401) {
                                Utils.logout(sessionManager);
                            } else if (response.code() == 200) {
                                final NearestEvent nearestEvent = response.body();
                                setUpMapProperties(nearestEvent.getEventName(), nearestEvent.isAlreadyStarted());
                                nearbyFriendList.clear();
                                // Before the first contact sync, only participants saved on the
                                // device are listed; after it, the server's list is used as it is.
                                if (sessionManager.isContactSynced()) {
                                    nearbyFriendList.addAll(nearestEvent.getParticipants());
                                } else {
                                    for (User participant : nearestEvent.getParticipants()) {
                                        if (Utils.isContactSavedOnDevice(participant.getProfile().getDisplayPhoneNumber
                                                ())) {
                                            nearbyFriendList.add(participant);
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty result gets the no-live row, so the panel shows
                                        // a message instead of an empty list.
                                        if (nearbyFriendList.size() == 0) {
                                            nearbyFriendList.add(new User(NearbyFriendsAdapter.ID_NO_LIVE));
                                        }
                                        nearbyFriendsAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                nearbyFriendList.clear();
                                nearbyFriendList.add(new User(NearbyFriendsAdapter.ID_NO_LIVE));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nearbyFriendsAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<NearestEvent> call, @NonNull Throwable t) {
                            Log.e(TAG, "onFailure @ Camera Activity fetch nearby friends");
                            nearbyFriendList.clear();
                            nearbyFriendList.add(new User(NearbyFriendsAdapter.ID_NO_LIVE));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nearbyFriendsAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nearbyFriendList.clear();
                            nearbyFriendList.add(new User(NearbyFriendsAdapter.ID_NO_LIVE));
                            nearbyFriendsAdapter.notifyDataSetChanged();
                        }
                    });
                    Log.e(TAG, "Location not found.Skipping search for nearby friends");
                }
            }
        });
    }

    /**
     * Labels the join button JOIN EVENT for an ongoing event and START EVENT otherwise. It gives
     * the marker an info window with the event name and makes any map tap reopen that window.
     */
    private void setUpMapProperties(final String eventName, final boolean isEventGoingOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEventGoingOn) {
                    ((Button) findViewById(R.id.activityCameraMap_linearLayout_joinEvent)).setText("JOIN EVENT");
                    InfoWindowAdapter informationWindowAdapter = new InfoWindowAdapter(CameraActivity.this,
                            "Ongoing Event", eventName);
                    if (mMap != null) {
                        mMap.setInfoWindowAdapter(informationWindowAdapter);
                    }
                } else {
                    ((Button) findViewById(R.id.activityCameraMap_linearLayout_joinEvent)).setText("START EVENT");
                    InfoWindowAdapter informationWindowAdapter = new InfoWindowAdapter(CameraActivity.this,
                            "Event", eventName);
                    if (mMap != null) {
                        mMap.setInfoWindowAdapter(informationWindowAdapter);
                    }
                }
                if (positionMarker != null) {
                    positionMarker.showInfoWindow();
                }
                if (mMap != null) {
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            positionMarker.showInfoWindow();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the map with a circular reveal. It cancels the start-event dialog, returns without
     * permissions or when the map is already open, and backs out with the GPS message when
     * location is off. The flag is set before the GPS check so that branch can reset it.
     */
    private void showMapView() {
        Log.e(TAG, "Show MAP");
        if (pingAlertDialog != null && pingAlertDialog.isShowing()) {
            pingAlertDialog.cancel();
        }
        if (!isPermissionOK) {
            //No Map To Show
            return;
        }
        if (isMapViewVisible) {
            return;
        }
        isMapViewVisible = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLiveIconsAndTapToStart();
                dismissTapToJoinEventTooltip();
            }
        });
        if (!Utils.isLocationEnabled(getApplicationContext())) {
            showGPSDisabledMsg();
            isMapViewVisible = false;
            return;
        }
        // The nearby friends load alongside the animation.
        fetchNearbyFriends();
        final RevealFrameLayout revealFrameLayout = (RevealFrameLayout) findViewById(R.id.cameraActivity_revealFrame);
        final View mapView = findViewById(R.id.cameraActivity_revealView);
        View view = findViewById(R.id.cameraActivity_middlePart);
        // The reveal centres on the middle part and grows to the distance of its farthest corner.
        // Left 0, right 1080, top 200 and bottom 1800 give cx 540, cy 1000 and a radius of
        // hypot(540, 1000), about 1136.
        final int cx = (view.getLeft() + view.getRight()) / 2;
        final int cy = (view.getTop() + view.getBottom()) / 2;
        final float finalRadius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() -
                cy));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animator anim = revealFrameLayout.reveal(mapView, cx, cy, 0f, finalRadius);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ((LinearLayout) findViewById(R.id.activityCamera_linearLayout_mapView)).setVisibility
                                (View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the reveal ends, the pin-point click recentres the map on the
                        // current location, and a flagged invite is checked.
                        findViewById(R.id.cameraActivity_imageView_pinPoint).performClick();
                        if (shouldCheckInviteConditions) {
                            checkInviteCondition();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.setDuration(500);
                anim.start();
            }
        });
    }

    /**
     * Closes the map by running the same reveal in reverse, from the full radius to 0. The panel
     * is hidden when it ends, and the tooltip returns if the session is not live.
     */
    private void hideMapView() {
        Log.e(TAG, "Hide MAP");
        if (!isMapViewVisible) {
            return;
        }
        isMapViewVisible = false;
        final RevealFrameLayout revealFrameLayout = (RevealFrameLayout) findViewById(R.id.cameraActivity_revealFrame);
        final View mapView = findViewById(R.id.cameraActivity_revealView);
        View view = findViewById(R.id.cameraActivity_middlePart);
        final int cx = (view.getLeft() + view.getRight()) / 2;
        final int cy = (view.getTop() + view.getBottom()) / 2;
        final float finalRadius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() -
                cy));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animator anim = revealFrameLayout.reveal(mapView, cx, cy, finalRadius, 0f);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ((LinearLayout) findViewById(R.id.activityCamera_linearLayout_mapView)).setVisibility
                                (View.GONE);
                        if (!Utils.isWithinSafeLiveTime(sessionManager)) {
                            showTapToJoinEventTooltip();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                anim.setDuration(500);
                anim.start();
            }
        });
    }

    /**
     * Keeps the map, records the centre after each camera move and looks up its address, then sets
     * up the map UI and the pin-point button. Without either location permission it returns before
     * that setup, so the pin-point button gets no listener.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "OnMapReady");
        mMap = map;
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.d("Camera postion change" + "", cameraPosition + "");
                mCenterLatLong = cameraPosition.target;
                try {
                    // The style is loaded again on each camera move. A failed load is logged, and
                    // any exception here also skips the address lookup.
                    boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(CameraActivity.this,
                            R.raw.map_style));

                    if (!success) {
                        Log.e(TAG, "Style load failed");
                    }
                    Location mLocation = new Location("");
                    mLocation.setLatitude(mCenterLatLong.latitude);
                    mLocation.setLongitude(mCenterLatLong.longitude);
                    startIntentService(mLocation);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest
                .permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // The built-in location dot is off because changeMap draws its own marker and rings.
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        findViewById(R.id.cameraActivity_imageView_pinPoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pin-point button recentres on the last fix and reopens the marker's info
                // window. Before the first fix it does nothing.
                if (getCurrentLocation() != null) {
                    changeMap(currentLocation);
                    if (mMap != null) {
                        if (positionMarker != null) {
                            positionMarker.showInfoWindow();
                        }
                    }
                }
            }
        });

    }

    private Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Centres the map on the last known fix when there is one, then asks for regular updates. With
     * no last fix it first removes any existing updates, and requestLocationUpdate then registers
     * them again.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest
                .permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            changeMap(mLastLocation);
            Log.d(TAG, "ON connected");


        } else {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            requestLocationUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing before requesting keeps this activity registered once when the client reconnects.
     * Updates come every 20 s, or as often as every 10 s, at high accuracy.
     */
    private void requestLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates
                (mGoogleApiClient, CameraActivity.this);
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest
                .permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(20000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest,
                CameraActivity.this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // Reconnects at once after a suspension; onConnected then requests updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Each fix moves the map marker and becomes the latest stored position. Its distance from the
     * position of the last ping is compared with the configured radius: with radius 100, a move of
     * 150 means a new location is needed. Values that cannot be parsed, such as NOT_AVAILABLE
     * before any ping, also count as needing one.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "Location change called");
        if (location != null) {
            try {
                changeMap(location);
                Log.e(TAG, "Location change detected");
                sessionManager.setLatestLatitude(String.valueOf(location.getLatitude()));
                sessionManager.setLatestLongitude(String.valueOf(location.getLongitude()));
                boolean needLocation = true;
                try {
                    double distanceBetweenEventAndUser = Utils.distance(
                            Double.parseDouble(sessionManager.getLatitude()),
                            Double.parseDouble(sessionManager.getLongitude()),
                            Double.parseDouble(sessionManager.getLatestLatitude()),
                            Double.parseDouble(sessionManager.getLatestLongitude()));
                    needLocation = distanceBetweenEventAndUser >= Double.parseDouble
                            (sessionManager.getConfigurationMap().get(Utils.KEY_CONFIG_RADIUS));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Any one of lat/lon is missing");
                }
                Log.e(TAG, "Need Location = " + needLocation);
                // The session flag is only raised here; a successful ping clears it.
                if (!sessionManager.needLocation()) {
                    sessionManager.setNeedLocation(needLocation);
                }
                // A live user out of range is asked after 500 ms whether to leave, unless a No was
                // given less than 15 minutes ago. While the session is live, updates stop after
                // this fix.
                if (needLocation && Utils.isWithinSafeLiveTime(sessionManager)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() > sessionManager.getLastLocationAlertShownAt() +
                                    MINIMUM_TIME_BETWEEN_LOCATION_ALERT) {
                                showLocationChangeAlert();
                            }
                        }
                    }, 500);
                }
                if (mGoogleApiClient != null && Utils.isWithinSafeLiveTime(sessionManager)) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Connected in onStart and disconnected in onStop. Its callbacks are onConnected,
        // onConnectionSuspended and onConnectionFailed of this class.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * The media player is created lazily, and like its release in onStop only with permissions.
     * EventBus registration here is paired with the unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The try covers a null client, which is the case when Play services were missing or
            // onPermissionOK never ran.
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isPermissionOK && mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.capture);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With permissions, the location client disconnects and the shutter sound is released.
        // EventBus is unregistered in every case, to match onStart.
        if (isPermissionOK) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        EventBus.getDefault().unregister(this);

    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Play services must report SUCCESS. A recoverable problem shows the system dialog with
        // request code 9000, but the method returns false either way, so no location client is
        // built in this run.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Redraws the position on the map. It stores the location as currentLocation, replaces the
     * marker with the scaled locator icon, draws a centre disc and rings of 20, 40, 60 and 80 m,
     * and animates the camera to zoom 16.5 with top padding. Then the address lookup starts.
     * Without a map it only shows an error.
     */
    private void changeMap(Location location) {

        Log.d(TAG, "Reaching map" + mMap);

        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, android.Manifest
                .permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }


        // check if map is created successfully or not
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            currentLocation = location;

            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_map_locator);
            int primaryWidth = (int) getResources().getDimension(R.dimen._25sdp);
            int primaryHeight = (int) getResources().getDimension(R.dimen._40sdp);
            Bitmap primaryPic = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), primaryWidth, primaryHeight, false);

            int strokeColor = Color.argb(0, 255, 255, 255);
            int centerColor = Color.argb(100, 255, 255, 255);

            int ringColor1 = Color.argb(80, 185, 222, 208);
            int ringColor2 = Color.argb(80, 139, 200, 177);
            int ringColor3 = Color.argb(80, 160, 204, 189);
            int ringColor4 = Color.argb(80, 187, 209, 204);

            // Clearing the map when a marker already exists also removes the rings of the previous
            // call, so they do not pile up.
            if (positionMarker != null) {
                positionMarker.remove();
                mMap.clear();
            }
            positionMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory
                    .fromBitmap(primaryPic)));
            positionMarker.showInfoWindow();

            if (positionCircle != null) {
                positionCircle.remove();
            }

            int radius = 20;
            positionCircle = mMap.addCircle(new CircleOptions().center(latLng).radius(radius)
                    .fillColor(centerColor).strokeColor(strokeColor).strokeWidth(0));
            mMap.addCircle(new CircleOptions().center(latLng).radius(radius)
                    .fillColor(ringColor1).strokeColor(strokeColor).strokeWidth(0));
            mMap.addCircle(new CircleOptions().center(latLng).radius(40)
                    .fillColor(ringColor2).strokeColor(strokeColor).strokeWidth(0));
            mMap.addCircle(new CircleOptions().center(latLng).radius(60)
                    .fillColor(ringColor3).strokeColor(strokeColor).strokeWidth(0));
            mMap.addCircle(new CircleOptions().center(latLng).radius(80)
                    .fillColor(ringColor4).strokeColor(strokeColor).strokeWidth(0));

            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16.5f).tilt(0).build();
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            int padding = (int) getResources().getDimension(R.dimen._70sdp);
            mMap.setPadding(0, padding, 0, 0);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            startIntentService(location);
        } else {
            InformationUtils.showInformation(CameraActivity.this, "Sorry! unable to show map", InformationUtils.DANGER);
        }
    }

    /**
     * Makes the shutter blink endlessly while the map waits: each of the two animations starts the
     * other when it ends. The first blink starts after 5 s, only if the map is still open. capture
     * clears the animation and the pending start.
     */
    private void startCaptureAnimationForMap() {
        final ImageButton captureLayout = imageButtonCapture;
        final Animation captureAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                .blink_fixed_four_times);
        final Animation animationFalse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                .fake_blink_fixed_four_times);
        captureAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureLayout.startAnimation(animationFalse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationFalse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureLayout.startAnimation(captureAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        captureAnimationHandler = new Handler();
        captureAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isMapViewVisible) {
                    captureLayout.startAnimation(captureAnimation);
                }
            }
        }, 5 * 1000);
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startIntentService(Location mLocation) {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(Utils.LocationConstants.RECEIVER, mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(Utils.LocationConstants.LOCATION_DATA_EXTRA, mLocation);

        // Start the service.
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A PhotoEvent with ACTION_PHOTO_COUNT updates the badge with a shake, and any other action
     * refreshes the upload blink. Events arrive on the main thread while the activity is
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PhotoEvent photoEvent) {
        Log.e(TAG, "Photo count event triggered in camera");
        if (photoEvent.getAction().equalsIgnoreCase(PhotoEvent.ACTION_PHOTO_COUNT)) {
            checkForUnseenImages(true);

        } else {
            animateUpload();
        }
    }

    /**
     * Blinks the group button until the group label is tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FriendLiveEvent friendLiveEvent) {
        Log.e(TAG, "Friend live event triggered");
        linearLayoutGroup.startAnimation(uploadAnimation);
    }

    /**
     * Back closes the map first, then an open drawer on either side, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (isMapViewVisible) {
            hideMapView();
        } else {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Proceed opens this app's page in the system settings. No shows a toast and finishes the
     * activity.
     */
    private void showPermissionAlert(String heading, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(heading);
        builder.setMessage(message);
        builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppDetailsActivity();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showToastMsg("Go to settings and enable permissions, for using this app!");
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    /**
     * NEW_TASK is needed because the settings screen is started from the application context, not
     * from an activity. The other flags keep it out of the history and the recents list.
     */
    private void startAppDetailsActivity() {
        if (getApplicationContext() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getApplicationContext().startActivity(intent);
    }

    private void showToastMsg(String msg) {
        Utils.showCustomToast(getApplicationContext(), msg);
    }

    /**
     * Either volume key acts as the shutter through the capture button's click. Returning true
     * consumes the key, so the volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            imageButtonCapture.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * Created in onPermissionOK with a main-thread Handler, so results arrive on the main
         * thread.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);

        }
        /**
         *  Receives data sent from FetchAddressIntentService and stores the address parts.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is not checked; each part is read by its key and is null if absent.
            mAddressOutput = resultData.getString(Utils.LocationConstants.RESULT_DATA_KEY);
            mAreaOutput = resultData.getString(Utils.LocationConstants.LOCATION_DATA_AREA);
            mCityOutput = resultData.getString(Utils.LocationConstants.LOCATION_DATA_CITY);
            mStateOutput = resultData.getString(Utils.LocationConstants.LOCATION_DATA_STREET);
        }
    }
}
