/*
 * Runs two event actions from a screen. Each shows a progress dialog, sends an asynchronous
 * request, and then on the UI thread dismisses the dialog and either runs the caller's onSuccess
 * or shows an error banner. Leaving sends a DELETE for the session's live event id; a 200 or 400
 * response shows a confirmation dialog, sets the live event id to "not available", flags that
 * location is needed, marks the Event not live and runs onSuccess. Unfollowing goes through
 * Retrofit's postEventUnfollow, and only a 200 counts as success. Both callbacks cast the Context
 * to Activity, so callers must pass an Activity.
 */
package com.solmetor.socialcam.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solmetor.socialcam.R;
import com.solmetor.socialcam.models.Event;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;

public class EventUtils {

    private static final String TAG = EventUtils.class.getSimpleName();

    public static void leaveEvent(final Context context, final Event event, final Runnable onSuccess) {
        final SessionManager sessionManager = new SessionManager(context);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Leaving event...");
        progressDialog.show();

        // The id comes from the session, not from event.getId(); a live id "42" gives
        // "…/events/42". The event object is only marked not live after success.
        String apiUrl = ApiUtils.APIURL_EVENTS.replace("{eventId}", sessionManager.getLiveEventId());

        // OkHttp calls back on a background thread, so the dialog and banner are only touched
        // inside runOnUiThread.
        ApiUtils.getInstance().deleteApiCall(apiUrl, sessionManager.getAuthToken(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        InformationUtils.showInformation((Activity) context, Globals.noInternetConnection, InformationUtils.DANGER);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                Log.e(TAG, "response code = " + response.code());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // dismiss can throw IllegalArgumentException if the dialog's window is
                            // no longer attached, e.g. after the Activity was destroyed; the rest
                            // of the handler still runs.
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // 200 and 400 take the same success path; any other code only shows the
                        // generic error.
                        if (response.code() == 200 || response.code() == 400) {
                            showSuccessDialog(context);
                            // The same "not available" value marks "no live event" in DBHelper's
                            // failed-image query.
                            sessionManager.setLiveEventId(SessionManager.NOT_AVAILABLE);
                            sessionManager.setNeedLocation(true);
                            event.setLive(false);
                            onSuccess.run();
                        } else {
                            InformationUtils.showInformation((Activity) context, Globals.somethingWentWrong, InformationUtils.DANGER);
                        }
                    }
                });
                // The code read above stays available once the response is closed.
                response.close();
            }
        });
    }


    /**
     * Unlike leaveEvent, this acts on event.getId() and does not change session state or the
     * Event.
     */
    public static void unfollowEvent(final Context context, Event event, final Runnable onSuccess) {
        SessionManager sessionManager = new SessionManager(context);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Unfollowing event...");
        progressDialog.show();

        Retrofit retrofit = ApiUtils.getInstance().getRetrofit();
        RetrofitApiInterface apiInterface = retrofit.create(RetrofitApiInterface.class);
        retrofit2.Call<ResponseBody> call = apiInterface.postEventUnfollow(sessionManager.getAuthToken(), event.getId());

        // Retrofit delivers these callbacks on the single-thread executor set in
        // ApiUtils.getRetrofit, hence runOnUiThread before any UI work.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<ResponseBody> call, @NonNull final retrofit2.Response<ResponseBody> response) {
                Log.e(TAG, "response code = " + response.code());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (response.code() == 200) {
                            onSuccess.run();
                        } else {
                            InformationUtils.showInformation((Activity) context, Globals.somethingWentWrong, InformationUtils.DANGER);
                            // Closing the error body releases the underlying connection.
                            if (response.errorBody() != null) {
                                response.errorBody().close();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<ResponseBody> call, @NonNull Throwable e) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Adds " Try again later" to the shared no-connection text.
                        InformationUtils.showInformation((Activity) context, Globals.noInternetConnection + " Try again later", InformationUtils.DANGER);
                    }
                });
            }
        });
    }

    /**
     * Shows a title-less, cancelable confirmation dialog whose "yes" view only dismisses it.
     */
    private static void showSuccessDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_event_left);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.layoutLeaveEvent_linearLayout_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // show throws BadTokenException when the Activity's window is gone; the dialog is then
        // skipped and only logged.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Activity changed skipping location change alert");
        }
    }
}
