/*
 * Collects a display name for the user and passes it on to be saved. The field is prefilled from
 * SessionManager unless the stored value equals NOT_AVAILABLE, and a blank entry is rejected with
 * a message. A non-blank name is handed to ProfileUtils along with the session and this activity.
 * onUpdateDone then opens either the camera screen or the permission walkthrough.
 */
package com.solmetor.socialcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.PermissionUtils;
import com.solmetor.socialcam.utils.ProfileUtils;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

public class ProfileUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ProfileUpdateActivity.class.getSimpleName();

    private EditText editTextName;
    private SessionManager sessionManager;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        initiate();
    }

    private void initiate(){
        sessionManager = new SessionManager(getApplicationContext());

        // Tapping the parent layout outside the field hides the soft keyboard.
        findViewById(R.id.activityProfileUpdateLinearLayoutParent).setOnClickListener(this);
        findViewById(R.id.activityProfileUpdateButtonDone).setOnClickListener(this);
        editTextName = (EditText) findViewById(R.id.activityProfileUpdateEditTextName);

        // Compares against the NOT_AVAILABLE marker, so the placeholder value is never shown as a
        // name.
        if(!sessionManager.getUserName().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)){
            editTextName.setText(sessionManager.getUserName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activityProfileUpdateButtonDone:
                updateUserName();
                break;
            case R.id.activityProfileUpdateLinearLayoutParent:
                Utils.hideKeyboardIfPossible(this);
                break;
        }
    }

    private void updateUserName(){
        // Trimming first means an entry made only of spaces counts as empty and is rejected.
        String name = editTextName.getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            InformationUtils.showInformation(this, "Please enter a name", InformationUtils.DANGER);
        }else{
            ProfileUtils profileUtils = new ProfileUtils();
            // This activity is passed along with the session, and the profile update's result is
            // reported back through onUpdateDone.
            profileUtils.updateProfileInformation(ProfileUtils.TYPE_PROFILE_NAME, name, sessionManager, this);
        }
    }

    /**
     * Skips the permission walkthrough when every permission is already held, then finishes so
     * Back does not return to this form.
     */
    public void onUpdateDone(){
        if(PermissionUtils.hasAllPermission(getApplicationContext())){
            startActivity(new Intent(this, CameraActivity.class));
        }else{
            startActivity(new Intent(this, PermissionActivity.class));
        }

        finish();
    }
}
