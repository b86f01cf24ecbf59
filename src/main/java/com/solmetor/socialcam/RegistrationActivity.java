/*
 * Registers a user by phone number. On creation it may first open the intro tutorial, then
 * prefills the country dial code and flag from the detected country. Continue checks the number
 * with libphonenumber against the selected region. It then posts the dial code plus the digits as
 * JSON to the registrations endpoint through ApiUtils. A successful response opens
 * RegistrationVerificationActivity with the full number, and failures show a message. A
 * connectivity receiver is registered while the activity is in the foreground.
 */
package com.solmetor.socialcam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solmetor.socialcam.services.NetworkChangeReceiver;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.InformationUtils;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;
import com.mukesh.countrypicker.models.Country;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Tag for log messages from this screen.
     */
    private static String TAG = RegistrationActivity.class.getSimpleName();
    private EditText editTextRegistrationPhone;
    private TextView textViewRegistrationCode, textViewTerms, textViewPrivacy;
    private Button buttonRegistrationContinue;
    private CountryPicker countryPicker;
    private Country country;
    private String countryCodeText;
    private ImageView imageViewRegistrationCountry;
    private ProgressDialog progressDialog;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Intent extra that, when true, suppresses the intro tutorial.
     */
    public static final String EXTRA_FROM_RESEND = "EXTRA_FROM_RESEND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // A launch from the resend path sets EXTRA_FROM_RESEND, so the tutorial is skipped even if
        // it was never shown.
        boolean fromResend = getIntent() != null ? getIntent().getBooleanExtra(EXTRA_FROM_RESEND, false) : false;

        if (!sessionManager.isTutorialShown() && !fromResend) {
            // The tutorial starts on top of this activity, which still initializes below and is
            // waiting underneath when the tutorial closes.
            startActivity(new Intent(this, IntroActivity.class));
        }

        initialize();
        setListeners();
        getUserCountryInfo();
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

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // The same receiver instance is reused across resumes, and each registration here is
        // matched by unregisterReceiver in onPause.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver() {
                @Override
                public void onConnectionEstablished() {
                    Log.e(TAG, "got network back");
                }
            };
        }

        registerReceiver(networkChangeReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initialize() {
        textViewRegistrationCode = (TextView) findViewById(R.id.registrationTextViewCode);
        buttonRegistrationContinue = (Button) findViewById(R.id.registrationButtonContinue);
        imageViewRegistrationCountry = (ImageView) findViewById(R.id.registrationImageViewCountry);
        editTextRegistrationPhone = (EditText) findViewById(R.id.regisrationEditTextPhone);
        textViewTerms = (TextView) findViewById(R.id.registrationTextViewTerms);
        textViewPrivacy = (TextView) findViewById(R.id.registrationTextViewPrivacy);

        textViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // The picker is created once and reused for both the flag and dial-code click targets.
        countryPicker = CountryPicker.newInstance("Select Country");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    private void setListeners() {
        findViewById(R.id.activityRegistration_linearLayout_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboardIfPossible(RegistrationActivity.this);
            }
        });

        // A chosen country updates the dial code text, the region code used for validation, and
        // the flag image, so all three stay in step.
        countryPicker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode,
                                        int flagDrawableResID) {

                textViewRegistrationCode.setText(dialCode);
                countryCodeText = code;
                Glide.with(getApplicationContext()).load(flagDrawableResID).into(imageViewRegistrationCountry);
                countryPicker.dismiss();
            }
        });

        View.OnClickListener countryPickerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        };

        imageViewRegistrationCountry.setOnClickListener(countryPickerClickListener);

        buttonRegistrationContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valid()) {
                    progressDialog.show();
                    // The full number is the dial code text followed by the typed digits; for
                    // example "+1" and "2025550123" give "+12025550123". valid() has already
                    // checked that the typed part is digits only.
                    final String phoneNumber = textViewRegistrationCode.getText().toString() + editTextRegistrationPhone.getText().toString();
                    String jsonString = "{ \"phoneNumber\": \"" + phoneNumber + "\" }";
                    Log.e(TAG, jsonString);

                    ApiUtils.getInstance().postApiCall(ApiUtils.APIURL_REGISTRATIONS, jsonString, null, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            progressDialog.dismiss();
                            RegistrationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InformationUtils.showInformation(RegistrationActivity.this, Globals.noInternetConnection, InformationUtils.DANGER);
                                }
                            });
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Closes the progress dialog before any branch, so it goes away on
                            // both success and error responses.
                            progressDialog.dismiss();
                            Log.e(TAG, "response : " + response.code());
                            // The body is not read, so it is closed here to release the connection.
                            response.close();

                            if (response.isSuccessful()) {
                                Intent i = new Intent(RegistrationActivity.this, RegistrationVerificationActivity.class);
                                i.putExtra("userName", textViewRegistrationCode.getText().toString() + editTextRegistrationPhone.getText().toString() );
                                // CLEAR_TOP together with finish() keeps this screen from staying
                                // behind the verification screen.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                finish();
                            } else {
                                // Network callbacks may arrive off the main thread, so the message
                                // is posted to the UI thread.
                                RegistrationActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        InformationUtils.showInformation(RegistrationActivity.this, Globals.somethingWentWrong, InformationUtils.DANGER);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Uses the same emptiness test as valid() to tell a missing number apart from
                    // an invalid one.
                    final String msg = editTextRegistrationPhone.getText().toString().trim().equalsIgnoreCase("") ? "Please enter your phone number" : "Invalid phone number";
                    RegistrationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InformationUtils.showInformation(RegistrationActivity.this, msg, InformationUtils.DANGER);
                        }
                    });
                }
            }
        });

        textViewRegistrationCode.setOnClickListener(countryPickerClickListener);
    }

    /**
     * Rejects empty and non-digit input first, then asks libphonenumber whether the digits form a
     * valid number for the selected region.
     */
    private boolean valid() {
        if (editTextRegistrationPhone.getText().toString().trim().equalsIgnoreCase("")) return false;
        if (!TextUtils.isDigitsOnly(editTextRegistrationPhone.getText().toString().trim())) return false;

        Log.e(TAG, "Country : " + textViewRegistrationCode.getText().toString());
        return isPhoneNumberValid(editTextRegistrationPhone.getText().toString(),
                countryCodeText);
    }

    /**
     * Parses the number relative to the region code, for example "2025550123" with "US", and
     * returns false when parsing throws.
     */
    private boolean isPhoneNumberValid(String phoneNumber, String countryCode) {
        Log.e(TAG, "isPhoneNumberValid " + phoneNumber);
        Log.e(TAG, "isPhoneNumberValid " + countryCode);

        try {
            //If the String is not a phone-number Exception is thrown
            Phonenumber.PhoneNumber phoneNumberProto = PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode);
            return PhoneNumberUtil.getInstance().isValidNumber(phoneNumberProto);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }
    }

    /**
     * Runs once during creation and sets the starting dial code, flag and region from the detected
     * country, after the listeners are in place.
     */
    private void getUserCountryInfo() {
        country = countryPicker.getUserCountryInfo(RegistrationActivity.this);

        // fall back to US when the detected country is AF
        if(country.getCode().equalsIgnoreCase("AF")){
            country.setCode("US");
            country.setDialCode("+1");
            country.setFlag(R.drawable.flag_us);
        }

        Glide.with(getApplicationContext()).load(country.getFlag()).into(imageViewRegistrationCountry);

        textViewRegistrationCode.setText(country.getDialCode());

        // The region code drives validation, while the dial code text is only what is shown and
        // prefixed to the number.
        countryCodeText = country.getCode();
    }

    /**
     * Shows the message in the danger style, the same style used for this screen's other errors.
     */
    private void showToastMsg(String message){
        InformationUtils.showInformation(this, message, InformationUtils.DANGER);
    }
}
