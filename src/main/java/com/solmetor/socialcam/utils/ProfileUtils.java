/*
 * Shows dialogs that edit the user's name or email and sends each change to the profiles API as a
 * PATCH through ApiUtils. It also uploads a profile photo to Firebase Storage and then records its
 * path the same way. Every request URL fills {profileId} with the session's user id and carries
 * the session's auth token. A 200 response updates SessionManager; other outcomes show a DANGER
 * message through InformationUtils. OkHttp callbacks arrive off the UI thread, so each UI change
 * is posted back with runOnUiThread. The instance field dialog links the edit dialogs to the
 * update methods, which close it after a successful save.
 */
package com.solmetor.socialcam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetor.socialcam.CameraActivity;
import com.solmetor.socialcam.MenuActivity;
import com.solmetor.socialcam.ProfileUpdateActivity;
import com.solmetor.socialcam.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUtils {
    private static final String TAG = ProfileUtils.class.getSimpleName();


    /**
     * Most recently created edit dialog. The update methods close it only after a 200 response, so
     * a failed save leaves it open for another try.
     */
    private Dialog dialog;

    /**
     * JSON keys sent to the API and read back from its profile object. They also serve as the type
     * argument of the dialog and update methods.
     */
    public static final String TYPE_PROFILE_NAME = "displayName";
    public static final String TYPE_PROFILE_EMAIL = "email";

    /**
     * Asks only when the stored name equals SessionManager.NOT_AVAILABLE, ignoring case. However
     * the dialog closes, whether by Skip, by a successful save or otherwise, the dismiss listener
     * calls capture on a CameraActivity, so capture resumes in every case.
     */
    public void askForUserNameIfNecessary(final Activity activity, final SessionManager sessionManager){
        if(!sessionManager.getUserName().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)){
            return;
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_edit_single_value);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.layoutEditSingleValue_textView_header);
        textViewHeader.setText("Please enter your name");
        final EditText editTextGivenValue = (EditText) dialog.findViewById(R.id.layoutEditSingleValue_editText_value);
        editTextGivenValue.setText("");
        // getWindow can return null. The catch keeps the dialog usable without forcing the
        // keyboard open.
        try {
            //noinspection ConstantConditions
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        TextView textViewSkip = (TextView) dialog.findViewById(R.id.layoutEditSingleValue_textView_no);
        textViewSkip.setText("Skip");
        dialog.findViewById(R.id.layoutEditSingleValue_linearLayout_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Blank or whitespace-only input shows a DANGER message and keeps the dialog open.
        // Otherwise the trimmed name is sent.
        dialog.findViewById(R.id.layoutEditSingleValue_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(editTextGivenValue.getText().toString().trim().isEmpty()){
                    InformationUtils.showInformation(activity, "Please enter a name", InformationUtils.DANGER);
                } else {
                    updateProfileInformation(TYPE_PROFILE_NAME,editTextGivenValue.getText().toString().trim(), sessionManager, activity);
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(activity instanceof CameraActivity){
                            ((CameraActivity) activity).capture();
                        }
                    }
                });
            }
        });

        // BadTokenException is thrown when the activity's window is no longer valid, for example
        // after the activity finished. The dialog is then simply not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a MenuActivity; any other activity is logged and ignored. type chooses the
     * header, the prefilled value and the validation. TYPE_PROFILE_NAME prefills the stored name,
     * TYPE_PROFILE_EMAIL prefills the stored email, and any other value leaves the field empty.
     */
    public void showProfileUpdateView(final Activity activity, final String type,final SessionManager sessionManager){
        if(!(activity instanceof MenuActivity)){
            Log.e(TAG,"Unexpected activity.Skipping request.");
            return;
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_edit_single_value);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.layoutEditSingleValue_textView_header);
        // Any type other than the name key gets the email header.
        textViewHeader.setText(type.equalsIgnoreCase(TYPE_PROFILE_NAME) ? "Enter your name" :"Enter your email address");

        final EditText editTextGivenValue = (EditText) dialog.findViewById(R.id.layoutEditSingleValue_editText_value);
        if(type.equalsIgnoreCase(TYPE_PROFILE_NAME)){
            editTextGivenValue.setText(sessionManager.getUserName());
        } else if(type.equalsIgnoreCase(TYPE_PROFILE_EMAIL)){
            editTextGivenValue.setText(sessionManager.getUserEmail());
        } else {
            editTextGivenValue.setText("");
        }
        // A stored value equal to NOT_AVAILABLE is cleared, so the placeholder is not offered as
        // text to edit.
        if(editTextGivenValue.getText().toString().trim().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)){
            editTextGivenValue.setText("");
        }
        try {
            //noinspection ConstantConditions
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        dialog.findViewById(R.id.layoutEditSingleValue_linearLayout_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        // Checks in order: empty input first, then the email format (for the email type only),
        // then saves. Example: type email with "abc" fails Utils.isValidEmail and shows the
        // invalid-address message.
        dialog.findViewById(R.id.layoutEditSingleValue_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(editTextGivenValue.getText().toString().trim().isEmpty()){
                    InformationUtils.showInformation(activity, "Please enter " + (type.equalsIgnoreCase(TYPE_PROFILE_NAME) ? "a name" : "an email"), InformationUtils.DANGER);
                } else if(type.equalsIgnoreCase(TYPE_PROFILE_EMAIL) && !Utils.isValidEmail(editTextGivenValue.getText().toString().trim())){
                    InformationUtils.showInformation(activity,"Please enter a valid email address", InformationUtils.DANGER);
                } else {
                    updateProfileInformation(type, editTextGivenValue.getText().toString().trim(), sessionManager, activity);
                }
            }
        });

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends one field as {type: value} in a PATCH body. A non-cancelable progress dialog blocks
     * the screen until a callback dismisses it, and both callbacks dismiss it on the UI thread on
     * every path.
     */
    public void updateProfileInformation(final String type, final String value, final SessionManager sessionManager, final Activity activity) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Updating profile...");
        progressDialog.show();
        Log.e(TAG,ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()));
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(type, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: type displayName with value "abc" gives {"displayName":"abc"}.
        String requestJson = requestObject.toString();
        Log.e(TAG, "requestJson : " + requestJson);
        ApiUtils.getInstance().patchApiCall(ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()), requestJson, sessionManager.getAuthToken(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG,"OnFailure @ ProfileUtils");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InformationUtils.showInformation(activity, Globals.noInternetConnection, InformationUtils.DANGER);
                        progressDialog.dismiss();
                    }
                });

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.e(TAG,"response code : " + response.code());
                // The body is not read, so it is closed here to release the connection.
                response.close();
                // The body is never parsed here, so the session is updated from the value that was
                // sent, not the server's copy. Only status 200 counts as success; any other code
                // shows the server error message.
                if(response.code() == 200){
                    if(type.equalsIgnoreCase(TYPE_PROFILE_NAME)){
                        sessionManager.setUserName(value);
                    } else if(type.equalsIgnoreCase(TYPE_PROFILE_EMAIL)){
                        sessionManager.setUserEmail(value);
                    } else {
                        Log.e(TAG,"Invalid type @ Profile Update");
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }

                            // MenuActivity redraws its profile info, and ProfileUpdateActivity is
                            // told the update finished. Other activities get no callback.
                            if(activity instanceof MenuActivity){
                                ((MenuActivity)activity).updateProfileInfo();
                            } else if(activity instanceof ProfileUpdateActivity){
                                ((ProfileUpdateActivity)activity).onUpdateDone();
                            }
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(activity, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                        }
                    });
                }
                // Posted after the success or error post, so the UI thread runs it last and the
                // progress dialog closes on both paths.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Sends name and email together in one PATCH body. Unlike updateProfileInformation, on a 200
     * response it stores the values from the server's returned profile object rather than the
     * values sent. Only a MenuActivity is refreshed afterwards.
     */
    public void updateProfileInformationFromFacebook(String name, String email, final SessionManager sessionManager, final Activity activity) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Updating profile...");
        progressDialog.show();
        Log.e(TAG,ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()));
        JSONObject object = new JSONObject();
        try {
            object.put(ProfileUtils.TYPE_PROFILE_NAME, name);
            object.put(ProfileUtils.TYPE_PROFILE_EMAIL, email);
            Log.e(TAG,"requestJson : " + object.toString());
            ApiUtils.getInstance().patchApiCall(ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()), object.toString(), sessionManager.getAuthToken(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e(TAG,"OnFailure @ ProfileUtils");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(activity, Globals.noInternetConnection, InformationUtils.DANGER);
                            progressDialog.dismiss();
                        }
                    });

                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    Log.e(TAG,"response code : " + response.code());
                    if(response.code() == 200){
                        try {
                            // A body that cannot be read, a malformed body or a missing "profile"
                            // object is logged. The UI still refreshes and the progress dialog
                            // still closes.
                            JSONObject rootObject = new JSONObject(response.body().string());
                            JSONObject profileObject = rootObject.getJSONObject("profile");
                            // The key must exist and be non-empty, so a field the server returns
                            // as "" leaves the stored value unchanged.
                            if(profileObject.has(ProfileUtils.TYPE_PROFILE_NAME)
                                    && !profileObject.getString(ProfileUtils.TYPE_PROFILE_NAME).isEmpty()){
                                sessionManager.setUserName(profileObject.getString(ProfileUtils.TYPE_PROFILE_NAME));
                            }
                            if(profileObject.has(ProfileUtils.TYPE_PROFILE_EMAIL)
                                    && !profileObject.getString(ProfileUtils.TYPE_PROFILE_EMAIL).isEmpty()){
                                sessionManager.setUserEmail(profileObject.getString(ProfileUtils.TYPE_PROFILE_EMAIL));
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(dialog != null && dialog.isShowing()){
                                    dialog.dismiss();
                                }

                                if(activity instanceof MenuActivity){
                                    ((MenuActivity)activity).updateProfileInfo();
                                }
                            }
                        });

                    } else {
                        // The unread error body is closed here. The 200 path reads the body with
                        // string(), which closes it.
                        response.close();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InformationUtils.showInformation(activity, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                            }
                        });
                    }
                    // Runs after the success or error post, so the progress dialog closes on both
                    // status paths.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the photo to Firebase Storage, then records its path on the profile. Requires
     * MenuActivity because the success and failure paths cast to it. Signs in anonymously first
     * when no Firebase user is present.
     */
    public void updateProfilePhoto(final Activity activity, final SessionManager sessionManager, final String filePath){

        if(!(activity instanceof MenuActivity)){
            Log.e(TAG,"Unexpected activity.Skipping request.");
            return;
        }

        // When a Firebase user is already signed in, the upload starts at once. Otherwise it waits
        // for anonymous sign-in, whose listener is registered with the activity and is removed
        // when that activity stops.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            try {
                auth.signInAnonymously()
                        .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.e(TAG,"Anonymous sign in : " + task.isSuccessful());
                                if (task.isSuccessful()) {
                                    onAuthComplete(activity, sessionManager, filePath);

                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InformationUtils.showInformation(activity, Globals.somethingWentWrong, InformationUtils.DANGER);
                                            ((MenuActivity) activity).updateProfilePhoto();
                                        }
                                    });
                                }
                            }
                        });
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        } else {

            onAuthComplete(activity, sessionManager, filePath);

        }
    }


    /**
     * Uploads the file as profiles/<userId>-<currentTimeMillis>. When the upload succeeds, it
     * PATCHes {"photoUrl": "profiles/<that name>"} to the profile. Example: user id u1 at time
     * 1234 ms gives profiles/u1-1234. The millisecond suffix gives each upload by the same user a
     * new object name. The success path and the upload, network and non-200 error paths each end
     * in MenuActivity.updateProfilePhoto on the UI thread.
     */
    private void onAuthComplete(final Activity activity,final SessionManager sessionManager, String filePath){
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com");
        StorageReference uploadRef = storageRef.child("profiles");
        final String filename = sessionManager.getUserId() + "-" + System.currentTimeMillis();
        UploadTask uploadTask = uploadRef.child(filename)
                .putFile(Uri.fromFile(new File(filePath)));

        // Same value as filename. The success listener reads it to build the stored path.
        final String sadmanVaisExpectedFileName = filename;

        // Firebase task listeners registered without an executor run on the main thread, so
        // runOnUiThread inside them runs its runnable at once.
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG,"On Failure @ Profile Photo upload");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InformationUtils.showInformation(activity, Globals.somethingWentWrong, InformationUtils.DANGER);
                        ((MenuActivity) activity).updateProfilePhoto();
                    }
                });
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                Log.e(TAG, ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()));
                // The stored value is the storage path profiles/<filename> inside the bucket.
                String requestJson = "{ \"photoUrl\": \"profiles/" +sadmanVaisExpectedFileName +"\" }";
                ApiUtils.getInstance().patchApiCall(ApiUtils.APIURL_PROFILES.replace("{profileId}", sessionManager.getUserId()), requestJson, sessionManager.getAuthToken(), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e(TAG,"OnFailure @ ProfileUtils Photo upload");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InformationUtils.showInformation(activity, Globals.noInternetConnection, InformationUtils.DANGER);
                                ((MenuActivity) activity).updateProfilePhoto();
                            }
                        });

                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        Log.e(TAG,"response code : " + response.code());
                        // The session keeps the photoUrl the server returns, not the path that was
                        // sent. A missing or blank photoUrl is reported as a failure.
                        if(response.code() == 200){
                            try {
                                JSONObject rootObject = new JSONObject(response.body().string());
                                JSONObject profileObject = rootObject.getJSONObject("profile");
                                String newProfilePictureUrl = "";
                                if(profileObject.has("photoUrl")){
                                    newProfilePictureUrl = profileObject.getString("photoUrl");
                                }
                                if (!newProfilePictureUrl.trim().isEmpty()) {

                                    sessionManager.setUserProfilePicture(newProfilePictureUrl);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MenuActivity) activity).updateProfilePhoto();
                                        }
                                    });
                                } else {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InformationUtils.showInformation(activity, Globals.somethingWentWrong, InformationUtils.DANGER);
                                            ((MenuActivity) activity).updateProfilePhoto();
                                        }
                                    });

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(response.body() != null){
                                response.close();
                            }
                        } else {
                            // The unread error body is closed before the error is reported.
                            response.close();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InformationUtils.showInformation(activity, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                                    ((MenuActivity) activity).updateProfilePhoto();
                                }
                            });
                        }

                    }
                });

            }
        });
    }


}
