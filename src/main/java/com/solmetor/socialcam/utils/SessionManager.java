/*
 * Keeps per-user session data and settings in one private SharedPreferences file, behind typed
 * getters and setters that share one Editor and commit each write at once. String getters fall
 * back to NOT_AVAILABLE, and numeric and boolean getters fall back to fixed defaults. Pending
 * uploads and restricted user ids are stored as Gson JSON arrays that are rewritten whole. The
 * configuration map is parsed once and cached until setConfiguration. Unseen-count and upload
 * changes post PhotoEvent messages on the default EventBus, and logoutUser wipes the file and
 * opens registration.
 */
package com.solmetor.socialcam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solmetor.socialcam.RegistrationActivity;
import com.solmetor.socialcam.models.PrivacyType;
import com.solmetor.socialcam.models.UploadImage;
import com.solmetor.socialcam.models.event.PhotoEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Each instance keeps its own configurationMap cache, but instances built from the same
 * application share the same preference file, since getSharedPreferences returns one object per
 * file name in a process.
 */
public class SessionManager {

    // Context
    private Context _context;

    // Shared pref mode
    private final int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREFERENCE_NAME = "SocialCam";

    // All Shared Preferences Keys
    private static final String IS_USER_LOGGEDIN = "IS_USER_LOGGEDIN";

    // User keys
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_USER_PROFILE_PICTURE = "KEY_USER_PROFILE_PICTURE";
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    private static final String KEY_LAST_CONTACT_ID = "KEY_LAST_CONTACT_ID";

    /**
     * These strings are the names values are saved under. Renaming one makes saved values
     * unreachable, and the getter then returns its default.
     */
    private static final String KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN";
    private static final String KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN";
    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    private static final String KEY_IS_UPLOADING = "KEY_IS_UPLOADING";
    private static final String KEY_UNSEEN_COUNT = "KEY_UNSEEN_COUNT";
    private static final String KEY_CURRENTY_UPLOADING = "KEY_CURRENTY_UPLOADING";

    private static final String KEY_LATEST_LONGITUDE = "KEY_LATEST_LONGITUDE";
    private static final String KEY_LATEST_LATITUDE = "KEY_LATEST_LATITUDE";

    private static final String KEY_LIVE_EVENT_ID = "KEY_LIVE_EVENT_ID";
    private static final String KEY_LIVE_EVENT_NAME = "KEY_LIVE_EVENT_NAME";

    private static final String KEY_NEED_LOCATION = "KEY_NEED_LOCATION";
    private static final String KEY_UPLOADING_FILE_NAME = "KEY_UPLOADING_FILE_NAME";

    private static final String KEY_FLASH_SETTING = "KEY_FLASH_SETTING";

    private static final String KEY_PRIVACY_TYPE = "KEY_PRIVACY_TYPE";

    private static final String KEY_SHOULD_SEND_DEVICE_TOKEN_TO_SERVER = "KEY_SHOULD_SEND_DEVICE_TOKEN_TO_SERVER";

    private static final String KEY_SHOW_EVENT_ALERT_FOR_INVITE = "KEY_SHOW_EVENT_ALERT_FOR_INVITE";

    private static final String KEY_FIRST_SESSION_PHOTO_UPLOAD_COUNT = "KEY_FIRST_SESSION_PHOTO_UPLOAD_COUNT";

    private static final String KEY_CONTACT_SYNCED = "KEY_CONTACT_SYNCED";

    private static final String KEY_LIVE_EVENT_LAST_ACTIVITY_TIME = "KEY_LIVE_EVENT_LAST_ACTIVITY_TIME";

    private static final String KEY_FORCE_PING = "KEY_FORCE_PING";

    private static final String KEY_CONFIGURATION_VERSION = "KEY_CONFIGURATION_VERSION";
    private static final String KEY_CONFIGURATION_MAP = "KEY_CONFIGURATION_MAP";

    private static final String KEY_RESTRICTED_USERS = "KEY_RESTRICTED_USERS";

    private static final String KEY_LAST_LOCATION_ALERT_SHOWN_AT = "KEY_LAST_LOCATION_ALERT_SHOWN_AT";

    private static final String KEY_PING_TIME = "KEY_PING_TIME";

    private static final String KEY_TUTORIAL_SHOWN = "KEY_TUTORIAL_SHOWN";

    /**
     * Returned by every String getter here except getFlashSetting, which defaults to off. It is
     * also the marker getConfigurationMap treats as "no stored configuration".
     */
    public static final String NOT_AVAILABLE = "not available";

    /**
     * Created per instance. In this class only updateUnseenCount writes through it.
     */
    private DBHelper dbHelper;
    private Gson gson;
    /**
     * Gson needs these reflected generic types to decode the JSON arrays back into
     * List<UploadImage> and List<Long>. A plain class literal would lose the element type.
     */
    private Type uploadImageListType;
    private Type longType;

    /**
     * Cache for getConfigurationMap. Null means it is rebuilt from preferences on the next read,
     * which setConfiguration forces.
     */
    private Map<String, String> configurationMap;

    private SharedPreferences sharedPreferences;

    /**
     * One editor is reused by every setter. Each setter calls commit right after its puts, and
     * commit writes synchronously and returns before the method does.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        uploadImageListType = new TypeToken<List<UploadImage>>() {}.getType();
        longType = new TypeToken<List<Long>>() {}.getType();
        gson = new Gson();
        this._context = context;
        // PRIVATE_MODE holds 0, the value of Context.MODE_PRIVATE, so only this app can read the
        // file.
        sharedPreferences = this._context.getSharedPreferences(PREFERENCE_NAME, PRIVATE_MODE);
        editor = sharedPreferences.edit();
        dbHelper = new DBHelper(context);
    }

    /**
     * Create login session
     */
    public void createNewLoginSession(String userId, String phoneNumber) {
        // Storing login value as TRUE
        editor.putBoolean(IS_USER_LOGGEDIN, true);

        // Storing user id in pref
        editor.putString(KEY_USER_ID, userId);

        // Storing phone number in pref
        editor.putString(KEY_PHONE_NUMBER, phoneNumber);

        // commit changes
        editor.commit();
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isUserLoggedIn() {
        // False until createNewLoginSession stores true. It turns false again when logoutUser
        // clears the file.
        return sharedPreferences.getBoolean(IS_USER_LOGGEDIN, false);
    }

    public String getUserId() {
        // Holds the id exactly as passed to createNewLoginSession, as text. It is NOT_AVAILABLE
        // before login and after logout.
        return sharedPreferences.getString(KEY_USER_ID, NOT_AVAILABLE);
    }

    public String getPhoneNumber() {
        return sharedPreferences.getString(KEY_PHONE_NUMBER, NOT_AVAILABLE);
    }

    public String getLastContactNumberId() {
        return sharedPreferences.getString(KEY_LAST_CONTACT_ID, NOT_AVAILABLE);
    }

    /**
     * Stores the id string as given, with no format check. getLastContactNumberId returns
     * NOT_AVAILABLE until the first call.
     */
    public void setLastContactNumberId(String contactId) {
        editor.putString(KEY_LAST_CONTACT_ID, contactId);
        editor.commit();
    }

    public String getUserProfilePicture() {
        return sharedPreferences.getString(KEY_USER_PROFILE_PICTURE, NOT_AVAILABLE);
    }

    public void setUserProfilePicture(String profilePicture) {
        editor.putString(KEY_USER_PROFILE_PICTURE, profilePicture);
        editor.commit();
    }

    public String getUserName() {
        return sharedPreferences.getString(KEY_USER_NAME, NOT_AVAILABLE);
    }

    public void setUserName(String userName) {
        editor.putString(KEY_USER_NAME, userName);
        editor.commit();
    }

    public String getUserEmail() {
        return sharedPreferences.getString(KEY_USER_EMAIL, NOT_AVAILABLE);
    }

    public void setUserEmail(String userEmail) {
        editor.putString(KEY_USER_EMAIL, userEmail);
        editor.commit();
    }

    public void setDeviceToken(String apiTokne) {
        editor.putString(KEY_DEVICE_TOKEN, apiTokne);
        editor.commit();
    }

    /**
     * Stored without validation. getAuthToken returns this string, or NOT_AVAILABLE when none has
     * been set or after logout.
     */
    public void setAuthToken(String encodeToken) {
        editor.putString(KEY_AUTH_TOKEN, encodeToken);
        editor.commit();
    }

    public String getDeviceToken() {
        return sharedPreferences.getString(KEY_DEVICE_TOKEN, NOT_AVAILABLE);
    }

    public String getAuthToken() {
        return sharedPreferences.getString(KEY_AUTH_TOKEN, NOT_AVAILABLE);
    }

    /**
     * Coordinates are stored as strings, so callers convert them. The latest-latitude and
     * latest-longitude setters below use separate keys, and no setter touches the other pair.
     */
    public void setLatitude(String latitude) {
        editor.putString(KEY_LATITUDE, latitude);
        editor.commit();
    }

    public String getLatitude() {
        return sharedPreferences.getString(KEY_LATITUDE, NOT_AVAILABLE);
    }

    public void setLongitude(String longitude) {
        editor.putString(KEY_LONGITUDE, longitude);
        editor.commit();
    }

    public String getLongitude() {
        return sharedPreferences.getString(KEY_LONGITUDE, NOT_AVAILABLE);
    }

    public void setLatestLongitude(String longitude) {
        editor.putString(KEY_LATEST_LONGITUDE, longitude);
        editor.commit();
    }

    public String getLatestLongitude() {
        return sharedPreferences.getString(KEY_LATEST_LONGITUDE, NOT_AVAILABLE);
    }

    public void setLatestLatitude(String latitude) {
        editor.putString(KEY_LATEST_LATITUDE, latitude);
        editor.commit();
    }

    public String getLatestLatitude() {
        return sharedPreferences.getString(KEY_LATEST_LATITUDE, NOT_AVAILABLE);
    }

    /**
     * Synchronized on this instance. setCurrentlyUploading calls it while already holding the same
     * lock, which Java's reentrant monitors allow.
     */
    public synchronized void setIsUploading(boolean isUploading) {
        editor.putBoolean(KEY_IS_UPLOADING, isUploading);
        editor.commit();
    }

    /**
     * Adjusts the stored unseen count only when eventId matches the live event. Example: live id
     * "42", eventId 42, stored count 3 and increase true gives 4, and the database helper gets the
     * same change. With eventId 7, nothing is stored.
     */
    public synchronized void updateUnseenCount(long eventId, boolean increase) {
        try {
            // When no live event is set, getLiveEventId returns NOT_AVAILABLE and parsing it
            // throws NumberFormatException. The catch stops that from escaping, so nothing is
            // stored but the event below is still posted.
            if (eventId == Long.parseLong(getLiveEventId())) {
                int count = getUnseenCount();
                if (increase) {
                    count++;
                } else {
                    count--;
                }
                editor.putInt(KEY_UNSEEN_COUNT, count);
                editor.commit();
                // Preferences hold the count for the live event only. The database helper is told
                // the per-event change with the same direction.
                dbHelper.updateUnseenCount(eventId, increase);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Posted on every call, whether or not the id matched, carrying the id that was passed in.
        EventBus.getDefault().post(new PhotoEvent(PhotoEvent.ACTION_PHOTO_COUNT, eventId));
    }

    /**
     * The count is set to 0 in preferences only; the database helper is not touched. forceUpdate
     * true also posts ACTION_PHOTO_COUNT with event id 0L, and false resets with no event.
     */
    public synchronized void resetUnseenCount(boolean forceUpdate) {
        editor.putInt(KEY_UNSEEN_COUNT, 0);
        editor.commit();
        if (forceUpdate) {
            EventBus.getDefault().post(new PhotoEvent(PhotoEvent.ACTION_PHOTO_COUNT, 0L));
        }
    }

    public synchronized int getUnseenCount() {
        return sharedPreferences.getInt(KEY_UNSEEN_COUNT, 0);
    }

    /**
     * The flag follows the count: 2 sets isUploading true, while 0 or any negative value sets it
     * false. Both values are committed before the event is posted.
     */
    public synchronized void setCurrentlyUploading(int currentlyUploading) {
        if (currentlyUploading > 0) {
            setIsUploading(true);
        } else {
            setIsUploading(false);
        }
        editor.putInt(KEY_CURRENTY_UPLOADING, currentlyUploading);
        editor.commit();
        // Posted on every call, with 0L as the event id, so listeners re-read the upload state
        // from this class.
        EventBus.getDefault().post(new PhotoEvent(PhotoEvent.ACTION_UPLOAD, 0L));
    }

    public synchronized int getCurrentlyUploading() {
        return sharedPreferences.getInt(KEY_CURRENTY_UPLOADING, 0);
    }

    public void setFlashSetting(String flashSetting) {
        editor.putString(KEY_FLASH_SETTING, flashSetting);
        editor.commit();
    }

    public String getFlashSetting() {
        // Returns off when no flash setting has been saved, including after logout.
        return sharedPreferences.getString(KEY_FLASH_SETTING, "off");
    }

    public String getLiveEventId() {
        return sharedPreferences.getString(KEY_LIVE_EVENT_ID, NOT_AVAILABLE);
    }

    public void setLiveEventId(String liveEventId) {
        editor.putString(KEY_LIVE_EVENT_ID, liveEventId);
        editor.commit();
    }

    public void setPingTime(long pingTime) {
        editor.putLong(KEY_PING_TIME, pingTime);
        editor.commit();
    }

    /**
     * Returns 0 until a time is set, and again after logout clears the file.
     */
    public long getLiveEventLastActivityTime() {
        return sharedPreferences.getLong(KEY_LIVE_EVENT_LAST_ACTIVITY_TIME, 0);
    }

    public void setLiveEventLastActivityTime(long time) {
        editor.putLong(KEY_LIVE_EVENT_LAST_ACTIVITY_TIME, time);
        editor.commit();
    }

    /**
     * Defaults to true, so a fresh install or a cleared file asks for a forced ping until
     * setForcePing(false) is stored.
     */
    public boolean shouldForcePing() {
        return sharedPreferences.getBoolean(KEY_FORCE_PING, true);
    }

    public void setForcePing(boolean forcePing) {
        editor.putBoolean(KEY_FORCE_PING, forcePing);
        editor.commit();
    }

    /**
     * Returns 0 when no configuration version has been saved.
     */
    public int getConfigurationVersion() {
        return sharedPreferences.getInt(KEY_CONFIGURATION_VERSION, 0);
    }
    public void setConfigurationVersion(int version) {
        editor.putInt(KEY_CONFIGURATION_VERSION, version);
        editor.commit();
    }

    /**
     * Dropping the cached map makes the next getConfigurationMap parse the new string. Without
     * this line the old map would keep being returned.
     */
    public void setConfiguration(String configuration) {
        editor.putString(KEY_CONFIGURATION_MAP, configuration);
        editor.commit();
        configurationMap = null;
    }

    /**
     * Returns the cached map when there is one. Otherwise it parses the stored string with
     * Utils.splitStringToMap, or builds the defaults, and caches the result either way.
     */
    public Map<String, String> getConfigurationMap() {
        if (configurationMap != null) {
            return configurationMap;
        }
        String configuration = sharedPreferences.getString(KEY_CONFIGURATION_MAP, NOT_AVAILABLE);
        // The check ignores case, so a stored string equal to "not available" in any case also
        // counts as absent.
        if (!configuration.equalsIgnoreCase(NOT_AVAILABLE)) {
            configurationMap = Utils.splitStringToMap(configuration);
        } else {
            // Fallback used when no configuration is stored, with radius "200" and ping interval
            // "900000". It is cached like a parsed map and returned until setConfiguration is
            // called.
            configurationMap = new HashMap<>();
            configurationMap.put(Utils.KEY_CONFIG_RADIUS, "200");
            configurationMap.put(Utils.KEY_CONFIG_PING_INTERVAL, "900000");
        }
        return configurationMap;
    }
    public String getLiveEventName() {
        return sharedPreferences.getString(KEY_LIVE_EVENT_NAME, NOT_AVAILABLE);
    }

    public void setLiveEventName(String liveEventName) {
        editor.putString(KEY_LIVE_EVENT_NAME, liveEventName);
        editor.commit();
    }

    public synchronized void setNeedLocation(boolean needLocation) {
        editor.putBoolean(KEY_NEED_LOCATION, needLocation);
        editor.commit();
    }

    /**
     * Defaults to true, so location is requested until setNeedLocation(false) is stored.
     */
    public synchronized boolean needLocation() {
        return sharedPreferences.getBoolean(KEY_NEED_LOCATION, true);
    }

    /**
     * Stores an empty string, which the add, remove and get methods below all read as an empty
     * list.
     */
    public synchronized void resetUploadingFileName() {
        editor.putString(KEY_UPLOADING_FILE_NAME, "");
        editor.commit();
    }

    /**
     * A read-modify-write of the whole JSON array. Being synchronized keeps concurrent add and
     * remove calls on this instance from reading the same old array and overwriting each other's
     * change.
     */
    public synchronized void addUploadingFileName(UploadImage uploadImage) {
        String json = sharedPreferences.getString(KEY_UPLOADING_FILE_NAME, "");
        ArrayList<UploadImage> list;
        if ("".equalsIgnoreCase(json)) {
            list = new ArrayList<>();
        } else {
            list = gson.fromJson(json, uploadImageListType);
        }
        // There is no duplicate check, so adding the same file twice stores two entries.
        list.add(uploadImage);
        String newContent = gson.toJson(list);
        editor.putString(KEY_UPLOADING_FILE_NAME, newContent);
        editor.commit();
    }

    /**
     * Removes only the first entry whose file name matches, ignoring case. Example: for [a.jpg,
     * B.jpg, b.jpg] and the name b.jpg, only B.jpg goes. An unmatched name writes the list back
     * unchanged.
     */
    public synchronized void removeUploadingFileName(String fileName) {
        String json = sharedPreferences.getString(KEY_UPLOADING_FILE_NAME, "");
        if ("".equalsIgnoreCase(json)) {
            return;
        }
        ArrayList<UploadImage> list = gson.fromJson(json, uploadImageListType);

        for (int i = 0; i < list.size(); i++) {
            UploadImage image = list.get(i);
            if (image.getFileName().equalsIgnoreCase(fileName)) {
                list.remove(i);
                break;
            }
        }
        String newContent = gson.toJson(list);
        editor.putString(KEY_UPLOADING_FILE_NAME, newContent);
        editor.commit();
    }

    /**
     * Decodes a new list on every call, so changes to the returned list are not saved unless made
     * through the add and remove methods.
     */
    public synchronized ArrayList<UploadImage> getUploadingFileNames() {
        String json = sharedPreferences.getString(KEY_UPLOADING_FILE_NAME, "");
        if ("".equalsIgnoreCase(json)) {
            return new ArrayList<>();
        }
        ArrayList<UploadImage> list = gson.fromJson(json, uploadImageListType);

        return  list;
    }

    public PrivacyType getPrivacyType() {
        // A missing key falls back to the FRIEND type code, which is then mapped back to a
        // PrivacyType.
        int type = sharedPreferences.getInt(KEY_PRIVACY_TYPE, PrivacyType.FRIEND.getType());
        return PrivacyType.getByType(type);
    }

    public void setPrivacyType(PrivacyType privacyType) {
        editor.putInt(KEY_PRIVACY_TYPE, privacyType.getType());
        editor.commit();
    }

    /**
     * True until setShowEventAlertForInviteShown stores false. In this class only logoutUser's
     * clear brings it back to the true default.
     */
    public synchronized boolean shouldShowEventAlertForInvite() {

        return sharedPreferences.getBoolean(KEY_SHOW_EVENT_ALERT_FOR_INVITE, true);
    }

    public synchronized void setShowEventAlertForInviteShown() {

        editor.putBoolean(KEY_SHOW_EVENT_ALERT_FOR_INVITE, false);
        editor.commit();
    }

    /**
     * Reads the current value through the synchronized getter and stores that value plus one.
     * Example: right after a reset, the first call stores 1.
     */
    public synchronized void increaseFirstSessionPhotoUploadCount() {
        editor.putInt(KEY_FIRST_SESSION_PHOTO_UPLOAD_COUNT,
                getFirstSessionPhotoUploadCount() + 1);
        editor.commit();
    }

    public synchronized void resetFirstSessionPhotoUploadCount() {
        editor.putInt(KEY_FIRST_SESSION_PHOTO_UPLOAD_COUNT, 0);
        editor.commit();
    }

    public synchronized int getFirstSessionPhotoUploadCount() {
        return sharedPreferences.getInt(KEY_FIRST_SESSION_PHOTO_UPLOAD_COUNT, 0);
    }

    public void setContactSynced() {
        editor.putBoolean(KEY_CONTACT_SYNCED, true);
        editor.commit();
    }

    public boolean isContactSynced() {
        return sharedPreferences.getBoolean(KEY_CONTACT_SYNCED, false);
    }

    /**
     * Works like addUploadingFileName: the whole JSON array is decoded, extended and rewritten.
     * Ids are not checked for duplicates.
     */
    public synchronized void addRestrictedUserId(Long restrictedUserId) {
        String json = sharedPreferences.getString(KEY_RESTRICTED_USERS, "");
        ArrayList<Long> list;
        if ("".equalsIgnoreCase(json)) {
            list = new ArrayList<>();
        } else {
            list = gson.fromJson(json, longType);
        }
        list.add(restrictedUserId);
        String newContent = gson.toJson(list);
        editor.putString(KEY_RESTRICTED_USERS, newContent);
        editor.commit();
    }

    public synchronized void removeRestrictedUserId(Long restrictedUserId) {
        String json = sharedPreferences.getString(KEY_RESTRICTED_USERS, "");
        if ("".equalsIgnoreCase(json)) {
            return;
        }
        ArrayList<Long> list = gson.fromJson(json, longType);

        for (int i = 0; i < list.size(); i++) {
            // Compares primitive values, so two different Long objects holding the same number
            // match. Only the first match is removed.
            if (list.get(i).longValue() == restrictedUserId.longValue()) {
                list.remove(i);
                break;
            }
        }
        String newContent = gson.toJson(list);
        editor.putString(KEY_RESTRICTED_USERS, newContent);
        editor.commit();
    }

    public synchronized ArrayList<Long> getRestrictedUserIds() {
        String json = sharedPreferences.getString(KEY_RESTRICTED_USERS, "");
        if ("".equalsIgnoreCase(json)) {
            return new ArrayList<>();
        }
        ArrayList<Long> list = gson.fromJson(json, longType);

        return list;
    }

    /**
     * Returns 0 when the alert has never been shown, and again after logout.
     */
    public long getLastLocationAlertShownAt() {
        return sharedPreferences.getLong(KEY_LAST_LOCATION_ALERT_SHOWN_AT, 0);
    }

    public void setLastLocationAlertShownAt(long showAt) {
        editor.putLong(KEY_LAST_LOCATION_ALERT_SHOWN_AT, showAt);
        editor.commit();
    }

    public void setTutorialShown() {
        editor.putBoolean(KEY_TUTORIAL_SHOWN, true);
        editor.commit();
    }

    public boolean isTutorialShown() {
        return sharedPreferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
    }

    public void setShouldSendDeviceTokenToServer(boolean shouldSend) {
        editor.putBoolean(KEY_SHOULD_SEND_DEVICE_TOKEN_TO_SERVER, shouldSend);
        editor.commit();

    }

    /**
     * Defaults to true, so a new or cleared session reports that the device token still has to be
     * sent.
     */
    public boolean getShouldSendDeviceTokenToServer() {
        return sharedPreferences.getBoolean(KEY_SHOULD_SEND_DEVICE_TOKEN_TO_SERVER, true);
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // The false flag is committed before the clear. After the clear every getter returns its
        // default; for example, getAuthToken gives NOT_AVAILABLE and isUserLoggedIn gives false.
        editor.putBoolean(IS_USER_LOGGEDIN, false);
        editor.commit();
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Registration Activity
        Intent i = new Intent(_context, RegistrationActivity.class);
        // Start the activity in a new task
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an activity.
        // Combined with FLAG_ACTIVITY_CLEAR_TASK, it removes the existing task so that
        // registration is the only screen left.
        _context.startActivity(i);
    }
}
