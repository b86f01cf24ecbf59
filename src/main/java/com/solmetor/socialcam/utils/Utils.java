/*
 * Static helpers for an Android event-camera app, mostly independent and stateless: gzip string
 * round-tripping, location-setting checks, great-circle distance, toasts, keyboard control,
 * time-span text, day suffixes and camera rotation angles. The shared state is the device-contact
 * lookup. generateContactMap fills contactMap from the phone's contacts, keyed by normalized
 * numbers. isContactSavedOnDevice and getNameFromDeviceContact then match an incoming number
 * against those keys by suffix and cache hits in frequentContactMap, so generateContactMap must
 * run before lookups can find anything. isWithinSafeLiveTime reads the SessionManager's live-event
 * fields and resets the stored event id when the live window has lapsed.
 */
package com.solmetor.socialcam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetor.socialcam.CameraActivity;
import com.solmetor.socialcam.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Every member is static, so contactMap, frequentContactMap and the two running flags are shared
 * by all callers in the process.
 */
@SuppressWarnings("ALL")
public class Utils {


    // region [------------------- KEY CONSTANTS ------------------]

    public static final String KEY_LIST_ID = "listId";
    public static final String KEY_EVENT_ID = "eventId";

    public static final String KEY_CONFIG_PING_INTERVAL = "pingInterval";
    public static final String KEY_CONFIG_RADIUS = "radius";

    public static final String EXTRA_MEDIA_LIST = "EXTRA_MEDIA_LIST";
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT";
    public static final String EXTRA_CALLED_FROM = "EXTRA_CALLED_FROM";
    public static final String EXTRA_IS_LIVE = "EXTRA_IS_LIVE";

    public static final String KEY_LIST_TYPE = "listType";
    public static final String LIST_TYPE_CONTRIBUTOR = "Contributors";
    public static final String LIST_TYPE_VIEWER = "Viewers";
    public static final String SELECTED_ONLY_FILTER_STRING = "#SELECTED^ONLY*";

    //endregion

    public static final int MAXIMUM_ALBUM_LOAD_COUNT = 6;
    public static final int MAXIMUM_IMAGE_LOAD_COUNT = 15;

    public static final String NO_LIVE_VIEWERS_YET = "No LIVE viewers";
    public static final String NO_LIVE_ALBUM_YET = "No LIVE event";
    public static final String DEFAULT_SELF_NAME = "Me";

    public static final String DEFAULT_THUMBNAIL_SIZE = "=s512";
    public static final String DEFAULT_THUMBNAIL_SIZE_BIG = "=s1024";
    public static final String DEFAULT_IMAGE_SIZE = "=s1024";
    public static final String DOWNLOAD_IMAGE_SIZE = "=s0";

    public static final String STORAGE_URL = "gs://storage-bucket.example";
    public static final String DEFAULT_DEVICE_IMAGE_PATH_NAME = "images";

    /**
     * Process-wide flags with no reads or writes in this class; they start false on each process
     * start.
     */
    public static boolean isPingServiceRunning = false;
    public static boolean isOfflineUploadServiceRunning = false;

    /**
     * The two columns generateContactMap reads from each phone row: the contact's display name and
     * the raw number as typed.
     */
    private static final String[] CONTACT_PROJECTION = {
            PhoneLookup.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    /**
     * Maps a normalized number (digits only, with a leading "+" kept when the original had one) to
     * a display name. Entries come in display-name ascending order, and the LinkedHashMap keeps
     * that order, so suffix lookups return the first match in alphabetical order.
     */
    public static Map<String, String> contactMap = new LinkedHashMap<>();
    /**
     * Cache from a full number, exactly as passed to the lookups, to the name found for it by
     * suffix match. It is filled only by the two lookup methods and emptied together with
     * contactMap, so stale names cannot outlive a rebuild.
     */
    public static Map<String, String> frequentContactMap = new LinkedHashMap<>();

    //region Intent Extras

    public static final String INTENT_EXTRA_NOTIFICATION_EVENT = "event";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_TYPE = "type";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_EVENT_ID = "eventId";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_LATITUDE = "eventLatitude";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_LONGITUDE = "eventLongitude";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_NAME = "name";
    public static final String INTENT_EXTRA_NOTIFICATION_INVITE_NUMBER = "phoneNumber";


    //endregion

    public static final int MINIMUM_CONTACT_LENGTH = 5;
    public static final int IMAGE_ACTIVITY_RESULT_CODE = 191;

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLocationEnabled(Context context) {
        // From KitKat on, the single LOCATION_MODE setting is read; older versions only expose the
        // list of allowed providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // If the setting is missing, locationMode keeps its initial 0, which equals
            // LOCATION_MODE_OFF, so the method reports location as disabled.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, this is a comma-separated list of enabled providers; a null or empty
            // string means no provider is on.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    //region Compress and uncompress operations

    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
        // Text is encoded as UTF-8 here and decompress decodes it as UTF-8, so characters survive
        // the round trip.
        gzip.write(str.getBytes("UTF-8"));
        // close() must run before toByteArray(): it finishes the deflate stream and writes the
        // gzip trailer, and without it the returned bytes would be truncated and fail to
        // decompress.
        gzip.close();
        return outputStream.toByteArray();
    }

    // Line breaks of the decompressed text are not kept
    public static String decompress(byte[] bytes) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
        BufferedReader br = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
        String line;
        String decompressedString = "";
        // Each readLine() result has its terminator removed and is appended directly, so "a\nb"
        // comes back as "ab"; a stream that is not valid gzip throws IOException out of the
        // constructor or the reads.
        while ((line = br.readLine()) != null) {
            decompressedString += line;
        }
        return decompressedString;
    }

    //endregion

    public static double distance(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        final int R = 6371; // Radius of the earth
        Double latDistance = Math.toRadians(toLatitude - fromLatitude);

        Double lonDistance = Math.toRadians(toLongitude - fromLongitude);
        // Haversine formula on a sphere of radius 6371 km. For example, from (0, 0) to (1, 0):
        // latDistance is about 0.017453 rad, a is about 7.615e-5, c is about 0.017453, and the
        // result is about 111,195 meters. Inputs are in degrees; the result is never negative.
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(fromLatitude)) * Math.cos(Math.toRadians(toLatitude)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double distance = R * c * 1000; // convert to meters
        return distance;
    }

    //region Alerts and Toasts

    public static void showCustomToast(Context context, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must contain a TextView with id textView_toast; the view is attached
        // only to the Toast, not to any parent.
        View view = inflater.inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.textView_toast);
        textView.setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        // Shown near the bottom of the screen, lifted 30 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 30);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Type codes for showToast that pick the icon; any other value leaves the existing image in
     * place.
     */
    public static final int DANGER = 1;
    public static final int WARNING = 2;
    public static final int SUCCESS = 3;

    /**
     * Shows an in-layout banner rather than a system Toast: the passed view must already hold the
     * image, text and linearLayout_toast views. The banner is made visible, then hidden 3000 ms
     * later through a Handler bound to the calling thread's Looper, so this must be called from a
     * thread that has one, normally the UI thread.
     */
    public static void showToast(Context context, View view, String message, int type) {
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_toast_image);
        if (type == DANGER) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_cross));
        } else if (type == WARNING) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_warning));
        } else if (type == SUCCESS) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_tick));
        }
        TextView textView = (TextView) view.findViewById(R.id.textView_toast_text);
        textView.setText(message);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout_toast);
        linearLayout.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                linearLayout.setVisibility(View.GONE);
            }
        }, 3000);
    }

    //endregion

    public static void logout(SessionManager sessionManager) {
        sessionManager.logoutUser();
    }


    //region Phone number validation

    public static boolean containsMoreThan4Digit(String number) {
        // Stops counting at the fifth digit, since only "more than 4" matters. Example: "(12)
        // 34-5" counts 1,2,3,4,5 and returns true; "12-34" counts 4 and returns false; null or
        // empty returns false.
        int matches = 0;
        if (number != null && !number.isEmpty()) {
            for (char digit: number.toCharArray()) {
                if (Character.isDigit(digit)) matches++;
                if(matches > 4) break;
            }
        }
        return matches > 4;
    }

    public static void generateContactMap(Context context) {
        long time = System.currentTimeMillis();
        // clearContactMap also empties frequentContactMap, so cached names from a previous build
        // are dropped along with the old entries.
        if (!contactMap.isEmpty()) {
            clearContactMap();
        }
        // The selection is just the HAS_PHONE_NUMBER column, so only rows where it is non-zero
        // come back, sorted by display name so that contactMap is filled in alphabetical order.
        Cursor contactsCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACT_PROJECTION,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        try {
            int displayNameIndex = contactsCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            int phoneNumberIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (contactsCursor.moveToNext()) {
                String name = contactsCursor.getString(displayNameIndex);
                String number = contactsCursor.getString(phoneNumberIndex);
                // A row without a number has nothing to map.
                if (number == null) continue;
                boolean isInternational = number.startsWith("+");
                // Normalizes by stripping every non-digit and then restoring a leading "+": "+1
                // (555) 010-2000" becomes "+15550102000", while "555-0102" becomes "5550102". Two
                // contacts that normalize to the same number leave one entry holding the later
                // name.
                number = number.replaceAll("[^0-9]", "");
                if(isInternational) {
                    number = "+" +number;
                }
                // A missing display name, or one that is just the number ignoring whitespace, is
                // stored as "not available" instead.
                if (name == null || name.replaceAll("\\s", "").equalsIgnoreCase(number)) {
                    name = "not available";
                }
                contactMap.put(number, name);
            }
            contactsCursor.close();
            Log.e("Utils", "Contact map generated in " + (System.currentTimeMillis() - time) + " size : " + contactMap.size());
        } catch (NullPointerException e) {
            e.printStackTrace();
            if (contactsCursor != null) contactsCursor.close();
        }
    }

    public static void clearContactMap() {
        frequentContactMap.clear();
        contactMap.clear();
    }

    public static String getDayOfMonthSuffix(final int n) {
        if (n >= 1 && n <= 31) {
            // 11, 12 and 13 are checked before the last digit, otherwise they would get "st", "nd"
            // and "rd" like 1, 2 and 3. Examples: 1 gives "st", 22 gives "nd", 12 gives "th".
            if (n >= 11 && n <= 13) {
                return "th";
            }
            switch (n % 10) {
                case 1:
                    return "st";
                case 2:
                    return "nd";
                case 3:
                    return "rd";
                default:
                    return "th";
            }
        } else {
            // Anything outside 1 to 31, including 0 and negatives, logs and yields an empty
            // suffix.
            Log.e("UTILS", "Wrong day of month");
            return "";
        }
    }

    /**
     * Removes only hyphens, parentheses and spaces; "+", dots and letters stay. Example: "+1 (555)
     * 010-2000" becomes "+15550102000". A null argument throws.
     */
    public static String numbersOnly(String string) {
        String numbersOnly;
        numbersOnly = string.replaceAll("-", "");
        numbersOnly = numbersOnly.replaceAll("\\(", "");
        numbersOnly = numbersOnly.replaceAll("\\)", "");
        numbersOnly = numbersOnly.replaceAll(" ", "");
        return numbersOnly;
    }

    //endregion

    public static String formatDotDotString(String itemTitle, int maxLength) {
        if (itemTitle == null) {
            return itemTitle;
        }

        // The result can reach maxLength + 3 characters because the ellipsis is appended after
        // cutting. Example: "Birthday party" with maxLength 8 gives "Birthday...".
        if (itemTitle.length() > maxLength) {
            return itemTitle.substring(0, maxLength) + "...";
        } else {
            return itemTitle;
        }
    }

    /**
     * Parses text of the form {key=value, "key"=value} into a map. Each comma-separated piece must
     * contain "=", and neither keys nor values may contain commas or "=". Double quotes are
     * stripped from keys only; values keep them. A repeated key keeps its last value.
     */
    public static Map<String, String> splitStringToMap(String user) {

        // filter out brackets
        user = user.replace("{", "");
        user = user.replace("}", "");

        // split into key value pairs
        String[] data = user.split(",");

        Map<String, String> map = new HashMap<>();
        for (String attr : data) {

            // key = value
            String[] keyValue = attr.trim().split("=");

            if (keyValue[0].contains("\"")) {
                keyValue[0] = keyValue[0].replaceAll("\"", "");
            }

            map.put(keyValue[0].trim(), keyValue[1].trim());
        }

        return map;
    }

    public static boolean isWithinSafeLiveTime(SessionManager sessionManager) {

        // True only when now is before the last live activity time plus the configured ping
        // interval, added directly to the millisecond timestamp, and the stored live event id is
        // neither NOT_AVAILABLE nor "-1". Example: last activity 1,000,000, interval "60000", now
        // 1,050,000 and a real id gives true. The configuration map must hold a numeric
        // pingInterval value or parseLong throws.
        boolean isWithinSafeLiveTime = (System.currentTimeMillis() < sessionManager.getLiveEventLastActivityTime() + Long.parseLong(sessionManager.getConfigurationMap().get(KEY_CONFIG_PING_INTERVAL))) && !sessionManager.getLiveEventId().equalsIgnoreCase(SessionManager.NOT_AVAILABLE) && !sessionManager.getLiveEventId().equalsIgnoreCase("-1");

        if (!isWithinSafeLiveTime) {
            // A lapsed or absent live event is marked as "-1", so later checks fail fast on the
            // id.
            sessionManager.setLiveEventId("-1");
        }

        return isWithinSafeLiveTime;
    }


    public static boolean isContactSavedOnDevice(String number) {
        // The cache is keyed by the full incoming number, so a repeat lookup skips the linear scan
        // over contactMap.
        if (frequentContactMap.containsKey(number)) {
            return true;
        }

        for (Map.Entry<String, String> entry : contactMap.entrySet()) {
            // Suffix match lets a number with a country prefix match a stored local form:
            // "+15550102000" ends with the stored "5550102000", which is 10 characters, longer
            // than the minimum of 5, so it matches and the pair is cached.
            if (number.endsWith(entry.getKey()) && entry.getKey().length() > MINIMUM_CONTACT_LENGTH) {
                frequentContactMap.put(number, entry.getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * Same suffix rule and cache as isContactSavedOnDevice, returning the stored name, which may
     * be "not available", or null when nothing matches. A null number throws.
     */
    public static String getNameFromDeviceContact(String number) {
        if (frequentContactMap.containsKey(number)) {
            return frequentContactMap.get(number);
        }

        for (Map.Entry<String, String> entry : contactMap.entrySet()) {
            if (number.endsWith(entry.getKey()) && entry.getKey().length() > MINIMUM_CONTACT_LENGTH) {
                frequentContactMap.put(number, entry.getValue());
                return entry.getValue();
            }
        }

        return null;
    }


    // open share options
    public static void shareApp(Context context) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_SUBJECT, "Social Cam");
        intent.putExtra(Intent.EXTRA_TEXT, "Check out Social Cam, a fun new way to enjoy events with friends! Download it today\n\nAndroid: https://app-download.example/android\niOS: https://app-download.example/ios");
        intent.setType("text/plain");
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires that flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the platform email pattern is applied; the
        // whole sequence must match, not just part of it.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    public static void openKeyboardForced(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline it; the EditText is expected to be the focused view.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }


    public static void hideKeyboardIfPossible(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus, and the resulting exception
            // is caught below, so the call then does nothing.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception exception) {
            Log.i("Utils", "Expected exception");
        }
    }

    /**
     * Maps an ExifInterface orientation constant to a rotation in degrees, using one table per
     * device group and camera. The first two manufacturer checks and the single-model check share
     * identical tables, and the fallback uses a different one. Example: in the fallback group,
     * ORIENTATION_NORMAL on CAMERA_TWO gives 90, while on any other camera id it gives 270.
     * Orientation values not listed give 0.
     */
    public static int getRotationAngleFromOrientation(int cameraId, int lastOrientation) {
        Log.e("Orientation", "Last Known Orientation = " + lastOrientation);
        int rotationAngle = 0;

        // Manufacturer names are compared case-insensitively; in this group and the next,
        // CAMERA_TWO swaps the 90 and 270 results relative to the other cameras, while NORMAL
        // stays 0 and 180 stays 180.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MANUFACTURER.equalsIgnoreCase("asus")) {
            if (cameraId == CameraActivity.CAMERA_TWO) {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                    rotationAngle = 270;
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 90;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 180;
                }
            } else {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                    rotationAngle = 90;
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 270;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 180;
                }
            }
        } else if (Build.MODEL != null && !Build.MODEL.isEmpty() && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Build.MODEL.equalsIgnoreCase("Mi A1")) {
            if (cameraId == CameraActivity.CAMERA_TWO) {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                    rotationAngle = 270;
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 90;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 180;
                }
            } else {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                    rotationAngle = 90;
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 270;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 180;
                }
            }
        } else {
            if (cameraId == CameraActivity.CAMERA_TWO) {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                    rotationAngle = 90;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 180;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 270;
                }
            } else {
                if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.e("Orientation", "Device Orientation: Portrait");
                } else if (lastOrientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.e("Orientation", "Device Orientation: Landscape");
                    rotationAngle = 270;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.e("Orientation", "Device Orientation: Reverse Portrait");
                    rotationAngle = 180;
                } else if (lastOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.e("Orientation", "Device Orientation: Reverse Landscape");
                    rotationAngle = 90;
                }
            }
        }

        Log.e("Orientation", "rotation angle : " + rotationAngle);
        return rotationAngle;
    }

    /**
     * An end time of 0 means the event is still running: the optional label becomes "LIVE since"
     * and the span is empty. Otherwise the span is split into whole days, hours and minutes by
     * integer division, and seconds are dropped.
     */
    public static String getHourDay(long startTimeMillis, long endTimeMillis, TextView eventStatusActivity) {
        if (endTimeMillis == 0) {
            if(eventStatusActivity != null)
                eventStatusActivity.setText("LIVE since");
            return "";
        }
        long secondsDifference = (endTimeMillis - startTimeMillis) / 1000;

        long minutesDifference = secondsDifference / 60;

        long hoursDifference = minutesDifference / 60;

        long daysDifference = hoursDifference / 24;

        hoursDifference = hoursDifference - daysDifference * 24;
        // Removes the hours and days already counted. Example: 90,061,000 ms gives 90061 s, 1501
        // min, 25 h and 1 day; hours become 1, minutes become 1501 - 60 - 1440 = 1, and the text
        // is "1 day 1 hour 1 minute " with its trailing space kept.
        minutesDifference = minutesDifference - (hoursDifference * 60) - (daysDifference * 24 * 60);

        StringBuilder stringBuilder = new StringBuilder();
        if (daysDifference > 0) {
            stringBuilder.append(daysDifference);
            stringBuilder.append(daysDifference > 1 ? " days " : " day ");
        }
        if (hoursDifference > 0) {
            stringBuilder.append(hoursDifference);
            stringBuilder.append(hoursDifference > 1 ? " hours " : " hour ");
        }
        if (minutesDifference > 0) {
            stringBuilder.append(minutesDifference);
            stringBuilder.append(minutesDifference > 1 ? " minutes " : " minute ");
        }
        String minimizedTimeFormat = stringBuilder.toString();
        // Spans under a minute, or negative ones, produce no parts and fall back to "a few
        // seconds"; the trim applies only to this emptiness test, not to the returned text.
        minimizedTimeFormat = minimizedTimeFormat.trim().isEmpty() ? "a few seconds" : minimizedTimeFormat;
        return minimizedTimeFormat;
    }

    public static String getMinimizedTimeFormat(long startTimeMillis, long endTimeMillis) {
        // An end time of 0 is treated as still running and measured up to the current time.
        endTimeMillis = endTimeMillis == 0 ? System.currentTimeMillis() : endTimeMillis;
        long secondsDifference = (endTimeMillis - startTimeMillis) / 1000;

        long minutesDifference = secondsDifference / 60;

        long hoursDifference = minutesDifference / 60;

        long daysDifference = hoursDifference / 24;

        hoursDifference = hoursDifference - daysDifference * 24;
        minutesDifference = minutesDifference - (hoursDifference * 60) - (daysDifference * 24 * 60);

        StringBuilder stringBuilder = new StringBuilder();
        // Only the largest non-zero unit is shown: 2 h 30 min gives "2 h", 3 days 5 hours gives "3
        // d", and 45 seconds gives "0 m". The nested ternaries produce the same suffix for 1 and
        // for more.
        if (daysDifference > 0) {
            stringBuilder.append(daysDifference);
            stringBuilder.append(daysDifference < 1 ? "" : (daysDifference == 1) ? " d" : " d");
        } else if (hoursDifference > 0) {
            stringBuilder.append(hoursDifference);
            stringBuilder.append(hoursDifference < 1 ? "" : (hoursDifference == 1) ? " h" : " h");
        } else {
            stringBuilder.append(minutesDifference);
            stringBuilder.append(" m");
        }
        String minimizedTimeFormat = stringBuilder.toString();
        return minimizedTimeFormat;
    }

    /**
     * Keys and result codes for passing location results; the extra keys are prefixed with the
     * package name so they cannot clash with other apps' extras. The class is an inner class, but
     * its members are compile-time constants, so they can be read without a Utils instance.
     */
    public class LocationConstants {
        public static final String PACKAGE_NAME = "com.solmetor.socialcam";
        public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
        public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
        public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
        public static final String LOCATION_DATA_STREET = PACKAGE_NAME + ".LOCATION_DATA_STREET";
        public static final String LOCATION_DATA_CITY = PACKAGE_NAME + ".LOCATION_DATA_CITY";
        public static final String LOCATION_DATA_AREA = PACKAGE_NAME + ".LOCATION_DATA_AREA";
        /**
         * Result codes delivered along with RESULT_DATA_KEY: 0 for success and 1 for failure.
         */
        public static final int SUCCESS_RESULT = 0;
        public static final int FAILURE_RESULT = 1;

    }


}
