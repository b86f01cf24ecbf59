/*
 * Shared helpers for push handling: payload type names, unseen-count bookkeeping for new photos,
 * and building system notifications that open CameraActivity. Both notifyStringMessage overloads
 * build the same expandable notification with the default notification sound and auto-cancel, wrap
 * an intent to CameraActivity in a TaskStackBuilder back stack, and post it under an id from
 * Globals.getNewNotificationId. The overload with a map differs only in putting each entry on the
 * intent as a string extra and in using the notification id as the PendingIntent request code.
 */
package com.solmetor.socialcam.firebase.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.solmetor.socialcam.CameraActivity;
import com.solmetor.socialcam.R;
import com.solmetor.socialcam.utils.Globals;
import com.solmetor.socialcam.utils.SessionManager;

import java.util.Map;
import java.util.Set;

public final class NotificationUtils {

    /**
     * Payload type values; the messaging service compares TYPE_FRIEND_LIVE and TYPE_NEW_PHOTO with
     * equalsIgnoreCase, so the case of the incoming type does not matter.
     */
    public static final String TYPE_FRIEND_LIVE = "friend_live";
    public static final String TYPE_NEW_FRIEND = "new_friend";
    public static final String TYPE_NEW_PHOTO = "new_photo";
    public static final String TYPE_EVENT_SHARING = "event_sharing";

    public static final String TYPE_NOT_LIVE_FRIEND = "NOT_LIVE_FRIEND";
    public static final String TYPE_NOT_LIVE_NOT_FRIEND = "NOT_LIVE_NOT_FRIEND";
    public static final String TYPE_NOT_NEARBY_LIVE_FRIEND = "NOT_NEARBY_LIVE_FRIEND";
    public static final String TYPE_NOT_NEARBY_LIVE_NOT_FRIEND = "NOT_NEARBY_LIVE_NOT_FRIEND";
    public static final String TYPE_NEARBY_LIVE_FRIEND = "NEARBY_LIVE_FRIEND";
    public static final String TYPE_NEARBY_LIVE_NOT_FRIEND = "NEARBY_LIVE_NOT_FRIEND";
    public static final String TYPE_NON_LIVE_FRIEND_POKE = "NON_LIVE_FRIEND_POKE";

    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Private constructor, as only static members are meant to be used.
     */
    private NotificationUtils(){}

    /**
     * Increases the unseen count of the album and, for the live event,
     * updates its last activity time.
     */
    public static void notifyNewPhoto(SessionManager sessionManager, String albumId) {
        Log.e(TAG, "updating unseen count");
        // albumId must be a decimal number after trimming; e.g. " 42 " becomes 42L, while a
        // non-numeric id throws NumberFormatException to the caller before anything is updated.
        sessionManager.updateUnseenCount(Long.parseLong(albumId.trim()), true);

        // The comparison also trims and ignores case, so " 42" matches a live event id of "42";
        // only then is the last activity time set to the current epoch milliseconds.
        if (albumId.trim().equalsIgnoreCase(sessionManager.getLiveEventId())){
            sessionManager.setLiveEventLastActivityTime(System.currentTimeMillis());
        }

        Log.e(TAG,"albumId="+albumId + " newCount="+sessionManager.getUnseenCount());
    }

    /**
     * Generates notification
     */
    public static void notifyStringMessage(Context context, String title, String message) {

        // BigTextStyle lets the full message show when the notification is expanded, while
        // setContentText supplies the collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setColor(context.getResources().getColor(R.color.colorTextGrey))
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(context, CameraActivity.class);
        // Adds the back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds CameraActivity's declared parent activities, if any, so Back from
        // the opened screen follows that hierarchy.
        stackBuilder.addParentStack(CameraActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications from this overload share one
        // PendingIntent; their intents carry no extras, so reusing it changes nothing.
        notificationCompatBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null, and the notification is then skipped without any
        // error.
        if (notificationManager != null) {
            // A notify call with an id that is already showing replaces that notification.
            notificationManager.notify(Globals.getNewNotificationId(), notificationCompatBuilder.build());
        }
    }

    /**
     * Generates notification whose intent carries the given extras
     */
    public static void notifyStringMessage(Context context, String title, String message,
                                           Map<String,String> dataMap) {

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setColor(context.getResources().getColor(R.color.colorTextGrey))
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent intent = new Intent(context, CameraActivity.class);
        // Each map entry becomes a string extra; an empty map yields an intent without extras,
        // like the other overload.
        Set<Map.Entry<String,String>> entrySet = dataMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Adds the back stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CameraActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Gets a PendingIntent containing the entire back stack, one per notification id, so each
        // notification keeps its own extras
        int notificationId = Globals.getNewNotificationId();
        // Intent equality ignores extras, so without distinct request codes FLAG_UPDATE_CURRENT
        // would overwrite the extras of an earlier pending notification with these ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId,PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompatBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The same id serves as notification id and request code, tying each notification to
            // its own PendingIntent.
            notificationManager.notify(notificationId, notificationCompatBuilder.build());
        }
    }
}
