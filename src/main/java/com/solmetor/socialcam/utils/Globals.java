/*
 * Process-wide static fields passing flags and ids between screens, plus fixed menu indices,
 * user-facing message strings and notification ids. The values live only in memory and reset when
 * the process restarts. getNewNotificationId hands out increasing ids while skipping the three ids
 * set aside for specific notifications.
 */
package com.solmetor.socialcam.utils;

@SuppressWarnings({"unused", "CanBeFinal"})
public class Globals {

    public static int MENU_SELECTION = -1;

    public static boolean needToResetEvents;

    public static boolean needToRefreshAlbum;

    public static long needToRefreshEventsAlbumId = -5;

    public static boolean needToRefreshEvents;

    public static boolean isViewerUpdated;

    public static long viewerUpdatedId = -1;

    public static long viewerUpdatedCount = -1;

    public static long updatedAlbumId;

    public static String updatedAlbumName = "";

    public static boolean albumNameUpdated;

    public static boolean isAccelerometerAvailable;

    public static boolean isMagnetometerAvailable;

    public static boolean isAlbumEmpty;

    public static boolean isBlockActivityDoneOnAnyoneForEvents;

    public static boolean isBlockActivityDoneOnAnyoneForGlobalListView;

    public static boolean isBlockActivityDoneOnAnyoneForAlbum;

    public static long recentAlbumActivityAlbumId = -1;

    public static long recentAlbumActivityImageId = -1;

    public static int deviceOrientation;

    public static boolean isImageDeletedForEventActivity;

    public static boolean isImageDeletedForAlbumActivity;

    public static long currentTotalImageCount = -1;

    // Constants

    public static final int MENU_INVITE = 0;

    public static final int MENU_EDIT_EVENT = 1;

    public static final int MENU_CONTRIBUTOR = 2;

    public static final int MENU_LEAVE = 3;

    public static final String somethingWentWrong = "Something went wrong. Try again later";

    public static final String checkInternetConnection = "No internet connection! Try again later";

    public static final String noInternetConnection = "No internet connection!";

    public static final String serverClosedOrNotResponding = "Could not connect to server!";

    public static final String needPermission = "Sorry we need that permission to continue.";

    public static final String inviteLimitExceeded = "Can not invite more than 25 person at a time";

    public static final String invalidPhoneNumber = "Invalid Phone Number";

    public static final String invalidCode = "Invalid code";

    public static final String failedToCompleteRegistration = "Failed to complete registration";

    public static final String viewIsNotReady = "View is not ready yet";

    public static final String internetResumed = "Connection established";

    public static boolean forceShowMapView;

    // These three ids are reserved for particular notifications, and getNewNotificationId steps
    // over the range 99884–99886.
    public static int notificationIdForFriendLive = 99884;

    public static int notificationIdForFailedImageUploadStarted = 99885;

    public static int notificationIdForFailedImage = 99886;

    public static long emptyAlbumId = -1;

    private static int notificationId = 0;

    // Ids count up from 1. A counter value in 99883–99886 is first moved to 99886, so the next id
    // is 99887. After 2147483646 is returned, the counter resets to 0 and the next id is 1, so the
    // increment never overflows.
    public static int getNewNotificationId() {
        // The lower bound is one below 99884 because the counter is incremented before it is
        // returned: a counter at 99883 would otherwise produce 99884. This check assumes the
        // friend-live id is the lowest of the three reserved ids and the failed-image id the
        // highest.
        if (notificationId >= notificationIdForFriendLive - 1 && notificationId <= notificationIdForFailedImage) {
            notificationId = notificationIdForFailedImage;
        }
        if (notificationId >= 2147483646) {
            notificationId = 0;
        }
        notificationId++;
        return notificationId;
    }
}
