/*
 * Takes the SMS verification code for a newly registered number, whose userName arrives as an
 * intent extra, and confirms it with the server. checkCode sends the code together with the stored
 * auth token, either when the field reaches six characters or when Enter is tapped. On success it
 * saves the returned token and any profile details in SessionManager, opens a login session, and
 * starts either ProfileUpdateActivity or PermissionActivity in a fresh task. The resend link asks
 * the user to confirm the number, then either posts it again to the registrations endpoint or goes
 * back to RegistrationActivity. The connectivity receiver is registered from onResume to onPause,
 * and the local broadcast receiver from onCreate to onDestroy.
 */
package com.solmetor.socialcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solmetor.socialcam.models.request.RegistrationConfirmationRequest;
import com.solmetor.socialcam.models.response_helper.RegistrationConfirmationResponse;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationVerificationActivity extends AppCompatActivity {
    private static String TAG = RegistrationVerificationActivity.class.getSimpleName();

    private EditText editTextRegistrationVerificationCode;
    private Button buttonRegistrationVerificationEnter;
    private LinearLayout buttonRegistrationVerificationResend;

    /**
     * Set only by a successful confirmation, then passed to createNewLoginSession.
     */
    private String userId;
    /**
     * Starts as the intent extra. It is the identifier in the confirmation request, the resend
     * body and the resend dialog. A successful confirmation replaces it with the phone number from
     * the response.
     */
    private String userName;
    private ProgressDialog progressDialog;
    private NetworkChangeReceiver networkChangeReceiver;
    private SessionManager sessionManager;

    /**
     * Built from the shared Retrofit instance when the field is initialised. Only the confirmation
     * call uses it; resend goes through ApiUtils.postApiCall with an okhttp callback.
     */
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_verification);

        // Must exist before checkCode, which reads the auth token from it.
        sessionManager = new SessionManager(getApplicationContext());

        // The same receiver is registered for both actions, and it only logs what it receives.
        // onDestroy unregisters it for both.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // getStringExtra returns null when the launching intent lacks this extra.
        userName = getIntent().getStringExtra("userName");

        Log.e(TAG, "userName=" + userName);

        // initialize must run before setListeners, because setListeners dereferences the button
        // fields that initialize looks up.
        initialize();
        setListeners();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Created once and reused, so each onResume registers the same instance that the matching
        // onPause unregisters.
        if(networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                }
            };
        }
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having registered this receiver; the two calls stay paired across
        // every pause and resume cycle.
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    private void initialize() {
        editTextRegistrationVerificationCode = (EditText) findViewById(R.id.registrationVerificationEditTextCode);
        editTextRegistrationVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submits on any change that leaves exactly six characters after trimming. Typing
                // the sixth digit of "123456" calls checkCode at once, "12345" does not, and a
                // pasted six-character code submits too.
                if(s.toString().trim().length() == 6) {
                    checkCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buttonRegistrationVerificationEnter = (Button) findViewById(R.id.registrationVerificationButtonEnter);
        buttonRegistrationVerificationResend = (LinearLayout) findViewById(R.id.registrationVerificationLinearLayoutResend);

        // Not cancelable, so it stays up until a callback dismisses it and keeps the user from
        // starting another action meanwhile.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * A field initializer, so it is already set when onCreate registers it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "broadcast received from firebase");
        }
    };

    private void checkCode() {

        // Returns before the button is disabled or the dialog shown, so nothing needs restoring
        // when offline.
        if(!NetworkUtils.isConnected(getApplicationContext())) {
            InformationUtils.showInformation(this, Globals.checkInternetConnection, InformationUtils.DANGER);
            return;
        }

        // Disabling Enter blocks a second tap while the request is in flight. Every error status
        // and onFailure enable it again. On success the activity finishes instead.
        buttonRegistrationVerificationEnter.setEnabled(false);
        progressDialog.show();
        // Sends the field text untrimmed, even though the watcher counted length after trimming.
        RegistrationConfirmationRequest request = new RegistrationConfirmationRequest(userName,
                editTextRegistrationVerificationCode.getText().toString());

        // Uses whatever auth token is stored now; the success branch below replaces it with the
        // one returned.
        Call<RegistrationConfirmationResponse> call = apiInterface.getRegisteredProfile(sessionManager.getAuthToken(), request);

        call.enqueue(new Callback<RegistrationConfirmationResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegistrationConfirmationResponse> call, @NonNull Response<RegistrationConfirmationResponse> response) {
                Log.e(TAG, "response code : " + response.code());

                // The dialog is dismissed for every status before the branches below run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

                // isSuccessful means a 2xx status; only that case reads the body.
                if(response.isSuccessful()) {
                    RegistrationConfirmationResponse registrationConfirmationResponse = response.body();
                    // These fields are written before the runnable below is posted, so that
                    // runnable reads the confirmed id and phone number.
                    userId = String.valueOf(registrationConfirmationResponse.getUser().getId());
                    userName = registrationConfirmationResponse.getUser().getPhoneNumber();

                    //store auth token
                    sessionManager.setAuthToken(registrationConfirmationResponse.getToken());
                    // Each optional profile value is stored only when non-null, so a missing one
                    // leaves the previously stored value in SessionManager.
                    if(registrationConfirmationResponse.getUser().getProfile().getPhotoUrl() != null) {
                        sessionManager.setUserProfilePicture(registrationConfirmationResponse.getUser().getProfile().getPhotoUrl());
                    }
                    if(registrationConfirmationResponse.getUser().getProfile().getUnformattedDisplayName() != null) {
                        sessionManager.setUserName(registrationConfirmationResponse.getUser().getProfile().getUnformattedDisplayName());
                    }

                    if(registrationConfirmationResponse.getUser().getProfile().getEmail() != null) {
                        sessionManager.setUserEmail(registrationConfirmationResponse.getUser().getProfile().getEmail());
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            InformationUtils.showInformation(RegistrationVerificationActivity.this, "Code Confirmed, Proceeding...", InformationUtils.SUCCESS);

                            // Marks the tutorial as shown so the new session does not start with
                            // it.
                            sessionManager.setTutorialShown();

                            sessionManager.createNewLoginSession(userId, userName);

                            Intent intent;
                            // Routing depends on the stored display name: if it equals
                            // NOT_AVAILABLE, ignoring case, the user must finish their profile
                            // first; otherwise they go on to PermissionActivity.
                            if(sessionManager.getUserName().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
                                intent = new Intent(RegistrationVerificationActivity.this, ProfileUpdateActivity.class);
                            }
                            else {
                                intent = new Intent(RegistrationVerificationActivity.this, PermissionActivity.class);
                            }
                            // CLEAR_TASK takes effect only together with NEW_TASK. With both, the
                            // existing task is cleared, so Back cannot return to the registration
                            // screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Finishing here leaves Enter disabled; the activity goes away
                            // instead.
                            RegistrationVerificationActivity.this.finish();

                        }
                    });

                } else if(response.code() == 400) { //status code for bad request
                    // A 400 is taken as a wrong code. The text stays in the field and Enter is
                    // re-enabled so the user can correct it and resubmit.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(RegistrationVerificationActivity.this, Globals.invalidCode, InformationUtils.WARNING);
                            buttonRegistrationVerificationEnter.setEnabled(true);
                        }
                    });
                } else { //any other status, e.g. 500 internal server error
                    // Every other non-2xx status is reported as a server problem, and Enter is
                    // re-enabled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(RegistrationVerificationActivity.this, Globals.serverClosedOrNotResponding, InformationUtils.DANGER);
                            buttonRegistrationVerificationEnter.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<RegistrationConfirmationResponse> call, @NonNull Throwable t) {

                // Retrofit calls onFailure when no HTTP response arrives, for example a network
                // error. The dialog is dismissed and Enter re-enabled here, because onResponse
                // never ran.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        InformationUtils.showInformation(RegistrationVerificationActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                        buttonRegistrationVerificationEnter.setEnabled(true);
                    }
                });
            }
        });
    }

    private void setListeners() {

        // Tapping the background layout hides the soft keyboard.
        findViewById(R.id.activityRegistrationVerification_linearLayout_parent)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboardIfPossible(RegistrationVerificationActivity.this);
                    }
                });

        // Enter lets the user resubmit the same code, for example after a 400. Leaving the text
        // unchanged fires no watcher event, so the code is not sent again automatically.
        buttonRegistrationVerificationEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });

        buttonRegistrationVerificationResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the number before resending, so a wrong number can be corrected through
                // the No branch instead of sending another SMS.
                new AlertDialog.Builder(RegistrationVerificationActivity.this)
                        .setTitle("Resend SMS")
                        .setMessage("Please verify if this number is correct : " + userName)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Returns before showing the progress dialog when offline, so
                                // nothing is left on screen.
                                if(!NetworkUtils.isConnected(getApplicationContext())) {
                                    InformationUtils.showInformation(RegistrationVerificationActivity.this, Globals.checkInternetConnection, InformationUtils.DANGER);
                                    return;
                                }

                                // No button is disabled for resend; the non-cancelable dialog
                                // blocks further taps until a callback dismisses it.
                                progressDialog.show();

                                // The JSON body is built by concatenation. For a userName of
                                // 5551234 it is { "phoneNumber": "5551234" }.
                                String postParams = "{ \"phoneNumber\": \"" + userName + "\" }";
                                Log.e(TAG, postParams);

                                // okhttp runs these callbacks off the main thread, so each message
                                // and view change is posted with runOnUiThread.
                                ApiUtils.getInstance().postApiCall(ApiUtils.APIURL_REGISTRATIONS, postParams, null, new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                                        // No response arrived at all, which is reported the same
                                        // way as a server error.
                                        progressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                InformationUtils.showInformation(RegistrationVerificationActivity.this,
                                                        Globals.serverClosedOrNotResponding,
                                                        InformationUtils.DANGER);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(@NonNull okhttp3.Call call, @NonNull final okhttp3.Response response) throws IOException {

                                        progressDialog.dismiss();

                                        Log.e(TAG, "response : " + response.message());

                                        // A non-2xx resend is closed and reported as a server
                                        // problem; the typed code is left as it is.
                                        if(!response.isSuccessful()) {
                                            // Closing the response releases its connection, since
                                            // the body is never read.
                                            response.close();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    InformationUtils.showInformation(RegistrationVerificationActivity.this,
                                                            Globals.serverClosedOrNotResponding,
                                                            InformationUtils.DANGER);
                                                }
                                            });
                                        }
                                        else {
                                            try {
                                                // Only closes the body; its content is not read. A
                                                // null body throws NullPointerException here, which
                                                // is caught and printed, so the success message
                                                // still shows.
                                                response.body().close();
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    InformationUtils.showInformation(RegistrationVerificationActivity.this,
                                                            "A new code has been sent",
                                                            InformationUtils.SUCCESS);
                                                    // Clears the old code so a new one can be typed. The
                                                    // watcher sees length 0, so clearing does not submit
                                                    // anything.
                                                    editTextRegistrationVerificationCode.setText("");
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No means the number was wrong. The user goes back to
                                // RegistrationActivity with EXTRA_FROM_RESEND set, and finish
                                // removes this screen from the back stack.
                                Intent intent = new Intent(RegistrationVerificationActivity.this, RegistrationActivity.class);
                                intent.putExtra(RegistrationActivity.EXTRA_FROM_RESEND, true);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();
            }
        });
    }
}
