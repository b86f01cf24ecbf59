/*
 * Keeps a local SQLite store with two tables. The first records images whose upload failed: path,
 * album id, privacy type, time, restricted user ids as comma-joined text, an uploaded flag and a
 * status. The second holds a per-album unseen-image count. Each method opens the database, does
 * one operation and closes it in finally. Failed-image rows are written with status "fail" and
 * read back as FailedImage objects, skipping album id "not available". For unseen counts,
 * getUnseenCount returns -1 for "no row", and updateUnseenCount then inserts a row at 1; otherwise
 * it rewrites the adjusted count.
 */
package com.solmetor.socialcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solmetor.socialcam.models.FailedImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Database to check if there is any failed image upload and if the image is already uploaded or not.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes Android call onUpgrade on the next open, which drops both tables
     * and all their rows.
     */
    private static final int DB_VERSION = 6;
    private static final String DB_NAME = "SocialCamDB";
    private static final String IMAGE_TABLE_NAME = "Images";
    private static final String IMAGE_COLUMN_ID = "_id";
    private static final String IMAGE_COLUMN_SRC = "src";
    private static final String IMAGE_COLUMN_ALBUMID = "albumId";
    private static final String IMAGE_COLUMN_PRIVACY_TYPE = "privacyType";
    private static final String IMAGE_COLUMN_TIME = "time";
    private static final String IMAGE_COLUMN_RESTRICTED_USER_IDS = "restrictedUserIds";
    private static final String IMAGE_COLUMN_UPLOADED = "uploaded";
    private static final String IMAGE_COLUMN_STATUS = "status";
    private static final String IMAGE_STATUS_FAILED = "fail";
    private static final String IMAGE_STATUS_SUCCESS = "success";
    private static final String UNSEEN_COUNT_TABLE_NAME = "UnseenImageCount";
    private static final String UNSEEN_COLUMN_ALBUM_ID = "albumId";
    private static final String UNSEEN_COLUMN_UNSEEN_COUNT = "unseenCount";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("@devuser", "DB TABLE CREATED");
        // "uploaded" is INTEGER because ContentValues stores the boolean as 1 or 0;
        // getAllFailedImages turns it back by comparing with 1.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE_NAME + "(" +
                        IMAGE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        IMAGE_COLUMN_SRC + " VARCHAR" + ", " +
                        IMAGE_COLUMN_ALBUMID + " VARCHAR" + ", " +
                        IMAGE_COLUMN_PRIVACY_TYPE + " INTEGER" + ", " +
                        IMAGE_COLUMN_TIME + " INTEGER" + ", " +
                        IMAGE_COLUMN_RESTRICTED_USER_IDS + " VARCHAR" + ", " +
                        IMAGE_COLUMN_UPLOADED + " INTEGER" + ", " +
                        IMAGE_COLUMN_STATUS + " VARCHAR" +
                        ");");
        // No key or unique constraint on albumId, so one row per album holds only because
        // updateUnseenCount inserts after getUnseenCount found none.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + UNSEEN_COUNT_TABLE_NAME + "(" +
                        UNSEEN_COLUMN_ALBUM_ID + " INTEGER" + ", " +
                        UNSEEN_COLUMN_UNSEEN_COUNT + " INTEGER" +
                        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers: every upgrade drops and recreates, discarding stored
        // failed images and counts.
        db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + UNSEEN_COUNT_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Add a new failed image to database for future use.
     *
     * @param src               - the path of image file for the failed image.
     * @param privacyType       - the privacy type of the failed image.
     * @param restrictedUserIds - the restricted user ids of the failed image.
     * @param uploaded          - whether the failed image is already uploaded or not
     * @return - always true
     */
    public boolean addFailedImage(String src, String albumId, int privacyType, long time, ArrayList<Long> restrictedUserIds, boolean uploaded) {

        // The database is opened before the try, so the finally block can always close it.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            // Joined as "id,id,…" with the trailing comma trimmed, e.g. [12, 34] gives "12,34,"
            // then "12,34"; an empty list stays "".
            String restrictedUserIdsAsString = "";

            if (restrictedUserIds.size() > 0) {
                for (Long userId : restrictedUserIds) {
                    restrictedUserIdsAsString += userId + ",";
                }
            }

            if (restrictedUserIdsAsString.endsWith(",")) {
                restrictedUserIdsAsString = restrictedUserIdsAsString.substring(0, restrictedUserIdsAsString.length() - 1);
            }

            values.put(IMAGE_COLUMN_SRC, src);
            values.put(IMAGE_COLUMN_ALBUMID, albumId);
            values.put(IMAGE_COLUMN_PRIVACY_TYPE, privacyType);
            values.put(IMAGE_COLUMN_TIME, time);
            values.put(IMAGE_COLUMN_RESTRICTED_USER_IDS, restrictedUserIdsAsString);
            // Stored as 1 or 0.
            values.put(IMAGE_COLUMN_UPLOADED, uploaded);
            // New rows always start with status "fail", which is what getAllFailedImages selects
            // on.
            values.put(IMAGE_COLUMN_STATUS, IMAGE_STATUS_FAILED);

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. Either
            // way, and also when the try block throws (a null list, say), the method still returns
            // true.
            db.insert(IMAGE_TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        return true;
    }

    /**
     * Return all the failed images.
     *
     * @return - failed image list
     */
    public List<FailedImage> getAllFailedImages() {
        List<FailedImage> failedImageList = new ArrayList<>();
        // Selects rows with status "fail" whose album id isn't "not available", the value
        // EventUtils stores when no live event is set. Rows with a NULL album id are also left
        // out, since a comparison with NULL is never true in SQL.
        String selectQuery = "SELECT * FROM " + IMAGE_TABLE_NAME + " WHERE " + IMAGE_COLUMN_STATUS + "=\"" + IMAGE_STATUS_FAILED + "\" AND " + IMAGE_COLUMN_ALBUMID + " != " + "\"not available\"";
        Log.e("DEVUSER", selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // Reverses the encoding of addFailedImage: "12,34" gives [12, 34]. A part that
                    // fails to parse is logged and skipped, so the rest of the list is kept.
                    String restrictedUserIdsAsString = cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN_RESTRICTED_USER_IDS));
                    ArrayList<Long> restrictedUserIds = new ArrayList<>();

                    if (!restrictedUserIdsAsString.isEmpty()) {
                        String[] parts = restrictedUserIdsAsString.split(",");
                        for (String part : parts) {
                            try {
                                restrictedUserIds.add(Long.parseLong(part));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                    }

                    FailedImage failedImage = new FailedImage(
                            cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN_SRC)),
                            cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN_ALBUMID)),
                            cursor.getInt(cursor.getColumnIndex(IMAGE_COLUMN_PRIVACY_TYPE)),
                            cursor.getLong(cursor.getColumnIndex(IMAGE_COLUMN_TIME)),
                            restrictedUserIds,
                            cursor.getInt(cursor.getColumnIndex(IMAGE_COLUMN_UPLOADED)) == 1,
                            cursor.getString(cursor.getColumnIndex(IMAGE_COLUMN_STATUS))
                    );

                    failedImageList.add(failedImage);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } finally {
            db.close();
        }

        return failedImageList;
    }

    /**
     * Delete a failed image from database.
     *
     * @param src - the path of image file for the failed image.
     */
    public void deleteFailedImage(String src) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes every row with this path, whatever its status; the path is bound as a
            // parameter, not concatenated.
            db.delete(IMAGE_TABLE_NAME, IMAGE_COLUMN_SRC + " = ?", new String[]{src});
        } finally {
            db.close();
        }
    }

    /**
     * Delete all the failed images from database.
     */
    public void deleteAllFailedImage() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Clears every row, whatever its status. Run through rawQuery, the statement only
            // executes when the cursor is stepped, which is why moveToFirst is called before
            // close.
            String DELETE_ALL_FAILED_IMAGE_QUERY = "DELETE FROM " + IMAGE_TABLE_NAME;
            Cursor cursor = db.rawQuery(DELETE_ALL_FAILED_IMAGE_QUERY, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Set the uploaded status of the row with the given image path.
     *
     * @param src - the path of image file for the failed image.
     */
    public void updateFailedImageUploadStatus(String src, boolean status) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(IMAGE_COLUMN_UPLOADED, status);
            // Changes only the uploaded flag, for all rows with this path. String.valueOf turns a
            // null path into the text "null", which then matches no stored path.
            db.update(IMAGE_TABLE_NAME, values, IMAGE_COLUMN_SRC + " = ?", new String[]{String.valueOf(src)});
        } finally {
            db.close();
        }
    }

    /**
     * Synchronized, so on one DBHelper instance the read, then insert or update, can't interleave
     * with another call. Traces: no row (-1) inserts the album at 1; count 3 with increment writes
     * 4; count 3 with decrement writes 2.
     */
    public synchronized void updateUnseenCount(long albumId, boolean isIncrement) {
        int currentUnseenCount = getUnseenCount(albumId);
        if (currentUnseenCount == -1) {
            addUnseenAlbum(albumId);
        } else {
            if (isIncrement) {
                ++currentUnseenCount;
                updateUnseenAlbum(albumId, currentUnseenCount);
            } else {
                // A count already at 0 stays there: -1 would read back as "no row".
                if (currentUnseenCount > 0) {
                    --currentUnseenCount;
                }
                updateUnseenAlbum(albumId, currentUnseenCount);
            }
        }
    }

    /**
     * With the row gone, getUnseenCount returns -1, so the next update starts the count again at
     * 1.
     */
    public synchronized void resetUnseenCount(long albumId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Shares the instance lock with updateUnseenCount, so a reset can't fall between that
            // method's read and its write.
            db.delete(UNSEEN_COUNT_TABLE_NAME, UNSEEN_COLUMN_ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)});
        } finally {
            db.close();
        }
    }

    /**
     * Does not check for an existing row first; updateUnseenCount calls it only after
     * getUnseenCount returned -1.
     */
    public void addUnseenAlbum(long albumId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(UNSEEN_COLUMN_ALBUM_ID, albumId);
            values.put(UNSEEN_COLUMN_UNSEEN_COUNT, 1);
            db.insert(UNSEEN_COUNT_TABLE_NAME, null, values);
        } finally {
            db.close();
        }
    }

    public void updateUnseenAlbum(long albumId, int unseenCount) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Both values are numbers put straight into the SQL text, and every row for the album
            // is updated. As in deleteAllFailedImage, the rawQuery statement runs only when the
            // cursor is stepped.
            String UPDATE_UNSEEN_COUNT_QUERY = "UPDATE " + UNSEEN_COUNT_TABLE_NAME + " SET " + UNSEEN_COLUMN_UNSEEN_COUNT + "=" + unseenCount + " WHERE " + UNSEEN_COLUMN_ALBUM_ID + "=" + albumId;
            Cursor cursor = db.rawQuery(UPDATE_UNSEEN_COUNT_QUERY, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    public int getUnseenCount(long albumId) {
        // -1 is the "no row" value that updateUnseenCount tests for; counts written through that
        // method start at 1 and stop at 0 on decrement.
        int unseenCount = -1;
        String selectQuery = "SELECT * FROM " + UNSEEN_COUNT_TABLE_NAME + " WHERE " + UNSEEN_COLUMN_ALBUM_ID + "=" + albumId;

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // If several rows match the album, the count from the first one is used.
            if (cursor.moveToFirst()) {
                Log.e("db", "row count = " + cursor.getCount());
                if (cursor.getCount() > 0) {
                    unseenCount = cursor.getInt(cursor.getColumnIndex(UNSEEN_COLUMN_UNSEEN_COUNT));
                }
            }
            cursor.close();
        } finally {
            db.close();
        }

        return unseenCount;
    }

}
