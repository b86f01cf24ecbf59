/*
 * Shows the user's profile (phone, name, email and photo read from SessionManager) next to a set
 * of menu rows whose visibility depends on which screen opened the menu and whether the event is
 * live. Choices that concern the calling screen are not acted on here: the choice is stored in
 * Globals.MENU_SELECTION and the menu closes. The profile can be changed through edit dialogs,
 * through an image picked or taken via EasyImage, or through a Facebook login. For the Facebook
 * login, the Graph "me" response fills in the name and email, and the picture is downloaded on a
 * background thread and then uploaded. onActivityResult sends each result either to EasyImage or
 * to the Facebook CallbackManager. The progress dialog and isFacebookUpdateOnGoing are shared by
 * both upload paths and are reset in updateProfilePhoto.
 */
package com.solmetor.socialcam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solmetor.socialcam.block.BlockListActivity;
import com.solmetor.socialcam.helper.CircleTransformer;
import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.EventUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.PermissionUtils;
import com.solmetor.socialcam.utils.ProfileUtils;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import needle.Needle;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Implements OnClickListener so that one switch in onClick handles most rows; the name, email and
 * profile picture rows use their own anonymous listeners instead.
 */
public class MenuActivity extends AppCompatActivity implements View.OnClickListener {

    // region Variables

    private static final String TAG = MenuActivity.class.getSimpleName();

    // Session manager class
    private SessionManager sessionManager;

    /**
     * Created in initiateFBLoginSystem during onCreate; onActivityResult passes every result that
     * is not an image result to it, so the Facebook login result reaches the callback registered
     * there.
     */
    private CallbackManager callbackManager;

    private LoginButton facebookLoginButton;

    /**
     * The invite and leave rows are kept as fields because the leave callback in onClick hides
     * them later, after onCreate has made them visible.
     */
    private LinearLayout linearLayoutInvite;

    private LinearLayout linearLayoutEditEventName;

    private LinearLayout linearLayoutContributor;

    private LinearLayout linearLayoutLeaveEvent;

    /**
     * Simple class name of the activity that opened the menu, compared case-insensitively; it
     * stays null when the extra is absent, and then no caller-specific row is enabled.
     */
    private String calledFrom;

    /**
     * Read from EXTRA_IS_LIVE and false when the extra is absent; it enables the invite row and,
     * within safe live time, the leave row.
     */
    private boolean isLiveEvent;

    /**
     * Set to true just before the Facebook picture download starts, and set back to false at the
     * end of updateProfilePhoto; while it is true, updateProfileInfo shows the progress dialog
     * again.
     */
    private boolean isFacebookUpdateOnGoing = false;

    /**
     * Cannot be cancelled, so it stays up during a photo upload until updateProfilePhoto or
     * updateProfileInfo dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created lazily on the first onResume and reused afterwards; it is registered in onResume and
     * unregistered in onPause, so each resume and pause pair registers it once.
     */
    private NetworkChangeReceiver networkChangeReceiver;



    // endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.activity_menu);

        // Must exist before updateProfileInfo and updateProfilePhoto run, because both read the
        // stored profile values from it.
        sessionManager = new SessionManager(getApplicationContext());

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Uploading profile photo...");
        progressDialog.setCancelable(false);

        // Fills the screen from the stored session values; the flag is still false here, so the
        // dialog is not shown.
        updateProfileInfo();
        updateProfilePhoto();


        if(getIntent() != null) {
            if(getIntent().getStringExtra(Utils.EXTRA_CALLED_FROM) != null) {
                calledFrom = getIntent().getStringExtra(Utils.EXTRA_CALLED_FROM);
            }
        }

        if(getIntent() != null) {
            isLiveEvent = getIntent().getBooleanExtra(Utils.EXTRA_IS_LIVE, false);
        }

        linearLayoutInvite = (LinearLayout) findViewById(R.id.layoutAlertMainMenu_linearLayout_invite);
        linearLayoutEditEventName = (LinearLayout) findViewById(R.id.layoutAlertMainMenu_linearLayout_editEventName);
        linearLayoutContributor = (LinearLayout) findViewById(R.id.layoutAlertMainMenu_linearLayout_contributors);
        linearLayoutLeaveEvent =  (LinearLayout) findViewById(R.id.layoutAlertMainMenu_linearLayout_leave);

        // When opened from AlbumActivity, edit name and contributors are enabled, and invite only
        // for a live event. Rows that are not enabled keep their layout visibility and get no
        // listener, so onClick never receives their ids.
        if(calledFrom != null &&  calledFrom.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
            linearLayoutEditEventName.setVisibility(View.VISIBLE);
            linearLayoutEditEventName.setOnClickListener(this);

            linearLayoutContributor.setVisibility(View.VISIBLE);
            linearLayoutContributor.setOnClickListener(this);

            if(isLiveEvent) {
                linearLayoutInvite.setVisibility(View.VISIBLE);
                linearLayoutInvite.setOnClickListener(this);
            }
        }

        // if within safe live time
        if(Utils.isWithinSafeLiveTime(sessionManager)) {
            // The leave row needs safe live time plus either a live event or EventActivity as the
            // caller. For example, a call from EventActivity with isLiveEvent false still shows it
            // while within that time.
            if((isLiveEvent || (calledFrom != null && calledFrom.equalsIgnoreCase(EventActivity.class.getSimpleName())))) {
                linearLayoutLeaveEvent.setVisibility(View.VISIBLE);
                linearLayoutLeaveEvent.setOnClickListener(this);
            }
        }

        // One ProfileUtils instance is shared by the name and email listeners; each passes its own
        // type constant to choose the field to edit.
        final ProfileUtils profileUtils = new ProfileUtils();
        findViewById(R.id.layoutAlertMainMenu_linearLayout_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileUtils.showProfileUpdateView(MenuActivity.this, ProfileUtils.TYPE_PROFILE_NAME, sessionManager);
            }
        });
        findViewById(R.id.layoutAlertMainMenu_linearLayout_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileUtils.showProfileUpdateView(MenuActivity.this, ProfileUtils.TYPE_PROFILE_EMAIL, sessionManager);
            }
        });
        findViewById(R.id.layoutAlertMainMenu_linearLayout_profilePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both camera and write permission must already be granted; otherwise only a
                // warning is shown and no permission is requested. The chooser's result comes back
                // through onActivityResult.
                if(PermissionUtils.isCameraPermissionGranted(getApplicationContext()) && PermissionUtils.isWriteExternalPermissionGranted(getApplicationContext())) {
                    EasyImage.openChooserWithGallery(MenuActivity.this, "Select an option", 0);
                } else {
                    InformationUtils.showInformation(MenuActivity.this, "You need to approve all permissions", InformationUtils.DANGER);
                }
            }
        });


        //onClick listener
        findViewById(R.id.layoutAlertMainMenu_linearLayout_blockList).setOnClickListener(this);
        findViewById(R.id.layoutAlertMainMenu_linearLayout_shareApp).setOnClickListener(this);
        findViewById(R.id.layoutAlertMainMenu_linearLayout_camera) .setOnClickListener(this);
        findViewById(R.id.activityMenu_linearLayout_back).setOnClickListener(this);

        // Hides the row that would reopen the screen the menu was opened from.
        if(calledFrom != null) {
            if(calledFrom.equalsIgnoreCase(BlockListActivity.class.getSimpleName())) {
                findViewById(R.id.layoutAlertMainMenu_linearLayout_blockList).setVisibility(View.GONE);
            } else if(calledFrom.equalsIgnoreCase(CameraActivity.class.getSimpleName())) {
                findViewById(R.id.layoutAlertMainMenu_linearLayout_camera).setVisibility(View.GONE);
            }
        }

        // facebook initiation
        initiateFBLoginSystem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause that happens before any resume has created the receiver.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    // Regaining the connection is only logged; nothing on the screen is refreshed.
                    Log.e(TAG, "got network back");
                }
            };
        }
        registerReceiver(networkChangeReceiver, filter);
    }


    /**
     * Configures the login button to ask for public_profile and email, and registers a callback
     * with a new CallbackManager. On success it requests the user's fields from the Graph API and
     * feeds them into the profile update path.
     */
    private void initiateFBLoginSystem () {
        facebookLoginButton = (LoginButton)findViewById(R.id.menuActivity_facebook_login_button);
        facebookLoginButton.setReadPermissions("public_profile", "email");
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e(TAG, "ON success" + loginResult.getAccessToken());

                Bundle parameters = new Bundle();
                // Asks for name, email and a large picture; the picture comes nested as
                // picture.data.url, which is the path the code reads further down.
                parameters.putString("fields", "name,email,picture.type(large)");
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "me",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                try {
                                    // A field missing from the response leaves its empty default.
                                    // An empty image means no download is started, while an empty
                                    // name or email is still passed on.
                                    String name = "";
                                    String email = "";
                                    String image = "";
                                    JSONObject jsonObject = response.getJSONObject();
                                    // A failed request carries no JSON object.
                                    if(jsonObject == null) {
                                        InformationUtils.showInformation(MenuActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                                        return;
                                    }
                                    if(jsonObject.has("name")) {
                                        name = jsonObject.getString("name");
                                        Log.e(TAG, "NAME ---> " + name);
                                    }
                                    if(jsonObject.has("email")) {
                                        email = jsonObject.getString("email");
                                        Log.e(TAG, "email ---> " + email);
                                    }
                                    if(jsonObject.has("picture")) {
                                        image = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                                        Log.e(TAG, "picture ---> " + image);
                                    }

                                    // update profile
                                    final ProfileUtils profileUtils = new ProfileUtils();
                                    // Name and email are saved before the picture is handled, so
                                    // they update even when the download later fails.
                                    profileUtils.updateProfileInformationFromFacebook(name, email, sessionManager, MenuActivity.this);
                                    // The flag is set before the background job starts so that
                                    // updateProfileInfo keeps the dialog up until
                                    // updateProfilePhoto clears the flag.
                                    if(!image.isEmpty()) {
                                        isFacebookUpdateOnGoing = true;
                                        final String finalUrl = image;
                                        // The network download and the file write run on a Needle
                                        // background thread, away from the UI thread.
                                        Needle.onBackgroundThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    URL url = new URL(finalUrl);
                                                    // Every download writes to the same temp.jpg in the
                                                    // app's external files directory, replacing the
                                                    // previous one.
                                                    String temporaryPath = getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() + "/temp.jpg";
                                                    FileUtils.copyURLToFile(url, new File(temporaryPath));
                                                    // Hands the local copy to ProfileUtils for upload,
                                                    // the same call the gallery or camera path uses in
                                                    // onImagePicked.
                                                    profileUtils.updateProfilePhoto(MenuActivity.this, sessionManager, temporaryPath);

                                                    // logout and reset
                                                    AccessToken.setCurrentAccessToken(null);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    // The photo path ends here: log out as on
                                                    // success, and updateProfilePhoto closes the
                                                    // dialog and clears the flag.
                                                    AccessToken.setCurrentAccessToken(null);
                                                    // Showing the message and calling updateProfilePhoto
                                                    // both touch views, so they are run back on the UI
                                                    // thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            InformationUtils.showInformation(MenuActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                                                            updateProfilePhoto();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    // A malformed response, such as a picture without a data
                                    // object, is only logged; the user sees no message.
                                    e.printStackTrace();
                                }

                            }
                        }
                ).executeAsync();

            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged.
                Log.e(TAG, "ON cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "ON error" + exception.toString());
                // A login error shows the generic failure message; no profile value is changed.
                InformationUtils.showInformation(MenuActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
            }
        });
    }

    /**
     * Public end point for both upload paths. It reloads the stored picture if there is one, then
     * always dismisses the dialog and clears the Facebook flag, even when the picture is
     * NOT_AVAILABLE.
     */
    public void updateProfilePhoto() {
        if(!sessionManager.getUserProfilePicture().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
            ImageView imageView = (ImageView) findViewById(R.id.layoutAlertMainMenu_imageView_profilePicture);
            // Clears the placeholder background and the previous image before Glide draws the new
            // circular one.
            imageView.setBackgroundResource(0);
            imageView.setImageDrawable(null);
            Glide.with(this)
                    .load(sessionManager.getUserProfilePicture() + Utils.DEFAULT_IMAGE_SIZE)
                    .thumbnail(Glide.with(this).load(R.raw.ring)
                            .bitmapTransform(new CircleTransformer(this)))
                    .dontAnimate()
                    .centerCrop()
                    .bitmapTransform(new CircleTransformer(this))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        }
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isFacebookUpdateOnGoing = false;
    }

    /**
     * Copies the phone, name and email from the session into the text views. It dismisses any
     * showing dialog and shows it again if a Facebook photo update is in progress, so the dialog
     * stays until updateProfilePhoto ends it.
     */
    public void updateProfileInfo() {
        ((TextView) findViewById(R.id.layoutAlertMainMenu_textView_number)).setText(sessionManager.getPhoneNumber());
        ((TextView) findViewById(R.id.layoutAlertMainMenu_textView_name)).setText(sessionManager.getUserName());
        ((TextView) findViewById(R.id.layoutAlertMainMenu_textView_email)).setText(sessionManager.getUserEmail());

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(isFacebookUpdateOnGoing) {
            progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only rows given this listener in onCreate can arrive here, so ids of rows that were not
        // enabled never reach a case.
        switch (v.getId()) {
            case R.id.layoutAlertMainMenu_linearLayout_camera:
                Intent callCameraActivity = new Intent(MenuActivity.this, CameraActivity.class);
                // The camera starts in a cleared task with no history and the menu finishes, so
                // none of the earlier screens remain behind it.
                callCameraActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                callCameraActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(callCameraActivity);
                finish();
                break;
            case R.id.layoutAlertMainMenu_linearLayout_blockList:
                // The block list opens and the menu finishes, so going back from the block list
                // does not return to this menu.
                Intent callBlockListActivity = new Intent(MenuActivity.this, BlockListActivity.class);
                startActivity(callBlockListActivity);
                finish();
                break;
            case R.id.layoutAlertMainMenu_linearLayout_invite:
                // Invite, edit name and contributors only record the choice in
                // Globals.MENU_SELECTION and close the menu; this activity does nothing else with
                // it.
                Globals.MENU_SELECTION = Globals.MENU_INVITE;
                onBackPressed();
                break;
            case R.id.layoutAlertMainMenu_linearLayout_editEventName:
                Globals.MENU_SELECTION = Globals.MENU_EDIT_EVENT;
                onBackPressed();
                break;
            case R.id.layoutAlertMainMenu_linearLayout_contributors:
                Globals.MENU_SELECTION = Globals.MENU_CONTRIBUTOR;
                onBackPressed();
                break;
            case R.id.layoutAlertMainMenu_linearLayout_leave:
                // if Album, then return to Album
                if(calledFrom != null &&  calledFrom.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                    Globals.MENU_SELECTION = Globals.MENU_LEAVE;
                    onBackPressed();
                } else {
                    try {
                        // The id is parsed before the call so the callback can use it. A live
                        // event id that is not numeric throws NumberFormatException, which is only
                        // logged, and nothing is left.
                        final long aboutToLeaveEventId = Long.parseLong(sessionManager.getLiveEventId());
                        EventUtils.leaveEvent(this, new Event(Long.parseLong(sessionManager.getLiveEventId())), new Runnable() {
                            @Override
                            public void run() {
                                // Once leaving is done, the invite and leave rows are hidden so
                                // the same event cannot be left twice from this screen.
                                linearLayoutInvite.setVisibility(View.GONE);
                                linearLayoutLeaveEvent.setVisibility(View.GONE);

                                // if called from EventActivity, flag the events list for refresh
                                if(calledFrom != null &&  calledFrom.equalsIgnoreCase(EventActivity.class.getSimpleName())) {
                                    // The refresh flag and the album id are set only when the menu
                                    // was opened from EventActivity.
                                    Globals.needToRefreshEvents = true;
                                    Globals.needToRefreshEventsAlbumId = aboutToLeaveEventId;
                                }

                            }
                        });
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.layoutAlertMainMenu_linearLayout_shareApp:
                // Sharing uses the application context, not this activity.
                Utils.shareApp(getApplicationContext());
                break;
            case R.id.activityMenu_linearLayout_back:
                onBackPressed();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same fade animation as onCreate when the menu closes, including when a menu
        // row calls onBackPressed.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "code : " + requestCode);

        // Pass the image to ImagePicker
        if(requestCode == 7457 || requestCode == 7458 || requestCode == 7459 || requestCode == 7460) {
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    // performed when error occur during handling incoming file
                    InformationUtils.showInformation(MenuActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                }

                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                    Log.e(TAG, "image received: " + imageFile.getAbsolutePath());
                    final ProfileUtils profileUtils = new ProfileUtils();

                    // The dialog is shown before the upload begins and is dismissed in
                    // updateProfilePhoto or updateProfileInfo.
                    progressDialog.show();
                    profileUtils.updateProfilePhoto(MenuActivity.this, sessionManager, imageFile.getAbsolutePath());
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    // remove the taken photo if it was canceled
                    if (source == EasyImage.ImageSource.CAMERA) {
                        // A cancelled camera capture can leave a file behind, so the last one
                        // taken is deleted; a cancelled gallery pick leaves nothing to delete.
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(MenuActivity.this);
                        if (photoFile != null) photoFile.delete();
                    }
                }
            });
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
