/*
 * Receives Firebase Cloud Messaging messages while a user is logged in and turns them into local
 * effects. A message with a data payload but no notification part is handled as data-only, where a
 * new_photo type raises the album's unseen count through NotificationUtils. A message with a
 * notification part shows a system notification, carrying known payload fields as intent extras
 * when there are any, and a friend_live payload also posts the decoded User on the default
 * EventBus. The SessionManager created in onCreate is shared by these handlers.
 */
package com.solmetor.socialcam.firebase.service;

import android.content.Intent;
import android.util.Log;

import com.solmetor.socialcam.CameraActivity;
import com.solmetor.socialcam.firebase.utils.NotificationUtils;
import com.solmetor.socialcam.models.User;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final static String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private SessionManager sessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it is ready before onMessageReceived, which reads it for the login check
        // and passes it on to notifyNewPhoto.
        sessionManager = new SessionManager(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // Messages are dropped entirely when no user is logged in, so neither the unseen count nor
        // any notification changes.
        if (!sessionManager.isUserLoggedIn()) {
            Log.e(TAG, "User is not logged in skipping data notification massages");
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                // The string map of the payload becomes a JSONObject so the handlers can use has
                // and getString. The broad catch below also traps runtime errors from deeper
                // calls, such as a NumberFormatException thrown by notifyNewPhoto when eventId is
                // not a number.
                JSONObject json = new JSONObject(remoteMessage.getData());
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                processNotification(notification,json);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        } else {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // With no data payload the handlers receive null as data; a notification part then
            // leads to the plain title and body notification.
            processNotification(notification, null);
        }
    }

    /**
     * Process notification and non notification based on notification passed
     * and data object
     */
    private void processNotification(RemoteMessage.Notification notification, JSONObject data) {

        if (notification == null){
            Log.i(TAG, "notification is null. Data only Message.");
            processDataOnlyMessage(data);
        } else {
            processNotificationAndOrData(notification,data);
        }
    }

    /**
     * Processes a data only message (no notification property)
     */
    private void processDataOnlyMessage(JSONObject data) {

        try {
            // getString throws JSONException when type or eventId is missing; that is caught below
            // and the message is ignored.
            String type = data.getString("type");

            if (type.equalsIgnoreCase(NotificationUtils.TYPE_NEW_PHOTO)) {
                String eventId = data.getString("eventId");
                Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                intent.putExtra("notificationType", type);
                intent.putExtra("eventId", eventId);
                // eventId is used as the album id whose unseen count goes up.
                NotificationUtils.notifyNewPhoto(sessionManager,eventId);
            } else {
                Log.e(TAG,"Invalid notification type not set");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method is invoked when the message contains notification property
     */
    private void processNotificationAndOrData(RemoteMessage.Notification notification, JSONObject data){

        if (data == null){
            NotificationUtils.notifyStringMessage(getApplicationContext(),
                    notification.getTitle(), notification.getBody());
        } else {
            try {
                // optString yields an empty string when type is absent, so this branch does not
                // throw on a missing type.
                String type = data.optString("type");
                if (type.equalsIgnoreCase(NotificationUtils.TYPE_FRIEND_LIVE)) {

                    if (data.has("user")){
                        // The user field holds a JSON string that Gson maps onto User, and
                        // subscribers of the default EventBus receive it. A friend_live message
                        // still goes on to show its notification below.
                        User user = new Gson().fromJson(data.getString("user"), User.class);
                        EventBus.getDefault().post(user);
                    } else {
                        Log.e(TAG, "Backend forgot to send user object.");
                    }
                }

                Map<String, String> intentData = getNeededIntentData(data);
                // Example: a payload with type and eventId gives a two-entry map and a
                // notification whose intent carries both extras; a payload with none of the seven
                // known keys gives the plain notification.
                if (intentData.size() > 0) {
                    NotificationUtils.notifyStringMessage(getApplicationContext(),
                            notification.getTitle(), notification.getBody(), intentData);
                } else {
                    NotificationUtils.notifyStringMessage(getApplicationContext(),
                            notification.getTitle(), notification.getBody());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves needed data from json
     */
    private Map<String,String> getNeededIntentData(JSONObject data){
        // Copies only the seven known payload keys into extras named by Utils constants; absent
        // keys are skipped, and a JSONException ends the copy but still returns the entries
        // gathered before it.
        Map<String,String> map = new HashMap<>();
        try {
            if (data.has("type")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_TYPE, data.getString("type"));
            }
            if (data.has("eventId")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_EVENT_ID, data.getString("eventId"));
            }
            if (data.has("name")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NAME, data.getString("name"));
            }
            if (data.has("phoneNumber")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_NUMBER, data.getString("phoneNumber"));
            }

            if (data.has("eventLatitude")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LATITUDE, data.getString("eventLatitude"));
            }
            if (data.has("eventLongitude")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_INVITE_LONGITUDE, data.getString("eventLongitude"));
            }

            if (data.has("event")) {
                map.put(Utils.INTENT_EXTRA_NOTIFICATION_EVENT, data.getString("event"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
