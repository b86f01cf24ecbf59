/*
 * Uploads photos one at a time: each file goes first to Firebase Storage under images and is then
 * reported to the backend through Retrofit. onStartCommand checks the intent and gives a serial
 * background thread the work of building an UploadImage and appending it to the shared static
 * queue. The add that leaves exactly one entry starts the chain. Each outcome removes the head and
 * starts the next, so the chain ends only when the queue is empty and the service stops itself.
 * Progress and status go out on EventBus as one mutated PhotoUploadEvent per photo, and failed
 * photos are saved through DBHelper.
 */
package com.solmetor.socialcam.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.solmetor.socialcam.NetworkUtils;
import com.solmetor.socialcam.models.UploadImage;
import com.solmetor.socialcam.models.event.PhotoUploadEvent;
import com.solmetor.socialcam.models.request.MediaUploadRequest;
import com.solmetor.socialcam.utils.ApiUtils;
import com.solmetor.socialcam.utils.DBHelper;
import com.solmetor.socialcam.utils.RetrofitApiInterface;
import com.solmetor.socialcam.utils.SessionManager;
import com.solmetor.socialcam.utils.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BackgroundUploadService extends Service {

    private static final String TAG = BackgroundUploadService.class.getSimpleName();
    /**
     * Extra keys read by onStartCommand; the start intent must use them for its file name, taken
     * time, privacy type, album id and restricted user list.
     */
    public static final String TAG_FILE_NAME = "fileName";
    public static final String TAG_PICTURE_TAKEN_TIME = "pictureTakenTime";
    public static final String TAG_VIEWER_PREF = "viewerPref";
    public static final String TAG_ALBUM_ID = "albumId";
    public static final String TAG_RESTRICTED_USER_LIST = "restrictedUserList";
    /**
     * Set true by every add and false in onDestroy; volatile, so a read on another thread sees the
     * latest write.
     */
    public static volatile boolean isUploadServiceRunning;
    private StorageReference imageFolderReference;
    /**
     * This is static, so the queue outlives any single service instance. onDestroy clears it along
     * with the running flag. Adds run on a background thread and the upload callbacks on the main
     * and Retrofit threads, so each change of the list, with its start of the next head, holds the
     * list's lock.
     */
    public static List<UploadImage> uploadRequestList = new ArrayList<>();
    private SessionManager mSessionManager;
    /**
     * Created as a field initializer, so it exists before onCreate runs.
     */
    private RetrofitApiInterface apiInterface = ApiUtils.getInstance().getRetrofit().create(RetrofitApiInterface.class);
    private DBHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mSessionManager = new SessionManager(getApplicationContext());
        dbHelper = new DBHelper(getApplicationContext());
        // The images folder must match the images/ prefix that notifyImageUploadToBackEnd sends as
        // the media path, or the backend would be given a path where the file is not stored.
        imageFolderReference = FirebaseStorage.getInstance().getReferenceFromUrl(Utils.STORAGE_URL)
                .child("images");
    }


    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        try {
            // A null intent throws NullPointerException on this first getter and ends in the same
            // catch below.
            String fileName = workIntent.getStringExtra(TAG_FILE_NAME);
            // -1 marks a missing taken time and is rejected below; a missing privacy type falls
            // back to 3.
            long pictureTakenTime = workIntent.getLongExtra(TAG_PICTURE_TAKEN_TIME, -1);
            String albumId = workIntent.getStringExtra(TAG_ALBUM_ID);
            int privacyType = workIntent.getIntExtra(TAG_VIEWER_PREF, 3);
            ArrayList<Long> list = new ArrayList<>();
            // A missing array leaves restrictedUserIds null. The loop then throws NullPointerException, and the
            // catch below drops the request without queueing it.
            long restrictedUserIds[] = workIntent.getLongArrayExtra(TAG_RESTRICTED_USER_LIST);
            for (long l : restrictedUserIds) {
                list.add(l);
            }
            Log.e(TAG, "list is : " + list);
            // Requests with no taken time, or with a null or blank album id, are logged and
            // dropped.
            if (pictureTakenTime != -1 && albumId != null && !albumId.trim().isEmpty()) {
                // Adds run one at a time, in order, so exactly one of them sees the first entry.
                Needle.onBackgroundThread().serially().execute(new Runnable() {
                    @Override
                    public void run() {

                        addUploadRequest(pictureTakenTime, fileName, albumId, privacyType, list);
                    }
                });
            } else {
                Log.e(TAG, "Invalid information received");
            }

        } catch (NullPointerException e) {
            Log.e(TAG, "Skipping service as intent not received properly");
        }
        // Asks Android to restart the service and redeliver the intent if its process is killed
        // while the service is started.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the queue entry and starts the chain when the entry is the only one. It runs on the
     * serial background thread while upload callbacks run on other threads, hence the lock around
     * the add and the size check.
     */
    public void addUploadRequest(long takentime, String fileName, String albumId, int privacyType, ArrayList<Long> list) {
        Log.e(TAG, "Upload Service addUploadRequest");
        isUploadServiceRunning = true;

        // The same PhotoUploadEvent object lives inside the UploadImage, so every later post
        // re-sends this one object with its progress and status changed.
        PhotoUploadEvent photoUploadEvent = new PhotoUploadEvent(fileName, takentime, albumId, privacyType, list, 0, 0);
        UploadImage uploadImage = new UploadImage(fileName, takentime, albumId, privacyType, list, photoUploadEvent);

        // The file name is recorded as uploading before queueing, and each outcome of processing
        // the entry removes it again.
        mSessionManager.addUploadingFileName(uploadImage);
        synchronized (uploadRequestList) {
            uploadRequestList.add(uploadImage);


            if (mSessionManager.shouldShowEventAlertForInvite())
                mSessionManager.increaseFirstSessionPhotoUploadCount();

            EventBus.getDefault().post(photoUploadEvent);
            // Only the add that finds the queue at size one starts the chain; later adds wait for
            // the running chain to reach them. Example: three quick adds see sizes 1, 2 and 3, and
            // only the first calls startUploadingIfRequired.
            if (uploadRequestList.size() == 1) {
                startUploadingIfRequired();
            }
        }
    }

    /**
     * Every caller holds the list's lock, including the synchronous recursion through upload's
     * missing-file and offline branches, so the peek and the removes stay consistent. An empty
     * queue stops the service, which leads to onDestroy.
     */
    private void startUploadingIfRequired() {
        UploadImage uploadImage = getAnImage();
        if (uploadImage != null) {
            upload(uploadImage);
        } else {
            stopSelf();
        }

    }

    /**
     * Peeks at the head without removing it. The entry stays queued until its upload succeeds,
     * fails or its file turns out to be missing.
     */
    private UploadImage getAnImage() {
        if (uploadRequestList.size() > 0) {
            return uploadRequestList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Offline and missing-file entries are handled at once and recurse into the next head on the
     * same stack. Example: with three entries queued and no connection, one call saves all three
     * as failed, removes them and then stops the service.
     */
    private void upload(final UploadImage uploadImage) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            // The same path is deleted only after the backend accepts the report, so the file
            // stays on disk through every failure path.
            File file = new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() + "/" + uploadImage.getFileName());

            if (!file.exists()) {
                Log.e(TAG, "COULD NOT FIND FILE");
                mSessionManager.removeUploadingFileName(uploadImage.getFileName());
                // A missing file is reported with progress 100 and status 2, the values a backend
                // success posts rather than the failure status 3, and nothing is saved for it.
                uploadRequestList.remove(uploadImage);

                uploadImage.getPhotoUploadEvent().setProgress(100);
                uploadImage.getPhotoUploadEvent().setStatus(2);
                EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
                startUploadingIfRequired();
            } else {
                // The uploading counter rises only here, when the storage upload starts; each path
                // that ends a started upload lowers it once.
                mSessionManager.setCurrentlyUploading(mSessionManager.getCurrentlyUploading() + 1);
                uploadImage.getPhotoUploadEvent().setProgress(10);
                uploadImage.getPhotoUploadEvent().setStatus(1);
                EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
                imageFolderReference.child(uploadImage.getFileName()).putFile(Uri.fromFile(file))
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Picture Saved but failed to upload and queued for offline upload");
                                Log.e(TAG, e.getMessage());
                                mSessionManager.setCurrentlyUploading(mSessionManager.getCurrentlyUploading() - 1);
                                // The last argument to addFailedImage is false when the file never
                                // reached storage, as here and offline, and true for failures
                                // after it did.
                                dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), false);
                                mSessionManager.removeUploadingFileName(uploadImage.getFileName());

                                uploadImage.getPhotoUploadEvent().setStatus(3);
                                EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
                                synchronized (uploadRequestList) {
                                    uploadRequestList.remove(uploadImage);
                                    startUploadingIfRequired();
                                }
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                Log.e(TAG, "Picture Saved and uploaded");
                                // Updates this file name's failed-image record with true as soon
                                // as storage holds the file, before the backend call.
                                dbHelper.updateFailedImageUploadStatus(uploadImage.getFileName(), true);
                                uploadImage.getPhotoUploadEvent().setProgress(70);
                                EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
                                // The head is not removed here; notifyImageUploadToBackEnd removes
                                // it and starts the next one in each of its outcomes.
                                notifyImageUploadToBackEnd(uploadImage, uploadImage.getPhotoUploadEvent());
                            }
                        });

            }
        } else {
            Log.e(TAG, "No connectivity.");
            // Offline entries leave the counter alone, since they never raised it.
            dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), false);
            mSessionManager.removeUploadingFileName(uploadImage.getFileName());

            uploadImage.getPhotoUploadEvent().setStatus(3);
            EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
            uploadRequestList.remove(uploadImage);
            startUploadingIfRequired();
        }
    }

    /**
     * Album id "not available" is never reported to the backend: the photo fails as a rejected call
     * does, and the next head starts. Any other album id must be numeric: it is parsed as a long
     * for the call and as an int for the unseen count.
     */
    private void notifyImageUploadToBackEnd(final UploadImage uploadImage, final PhotoUploadEvent photoUploadEvent) {
        if (uploadImage.getAlbumId().equalsIgnoreCase(SessionManager.NOT_AVAILABLE)) {
            mSessionManager.setCurrentlyUploading(mSessionManager.getCurrentlyUploading() - 1);
            dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), true);
            mSessionManager.removeUploadingFileName(uploadImage.getFileName());
            photoUploadEvent.setStatus(3);
            EventBus.getDefault().post(photoUploadEvent);
            synchronized (uploadRequestList) {
                uploadRequestList.remove(uploadImage);
                startUploadingIfRequired();
            }
            return;
        }
        // Example: a photo taken at 1,000,000 ms and reported at 1,060,000 ms gives a time
        // difference of 60,000 ms.
        long timeDifference = System.currentTimeMillis() - uploadImage.getPictureTakenTime();
        MediaUploadRequest mediaUploadRequest = new MediaUploadRequest("images/" + uploadImage.getFileName(),
                timeDifference, uploadImage.getRestrictedUsersId(), uploadImage.getPrivacyType());
        // A non-numeric album id makes Long.parseLong throw NumberFormatException here, before any
        // request is sent.
        Call<ResponseBody> imageResponseCall = apiInterface.notifyUploadedMedia(mSessionManager.getAuthToken(), Long.parseLong(uploadImage.getAlbumId()), mediaUploadRequest);
        imageResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                Log.e(TAG, "Response code API : " + response.code());
                if (response.isSuccessful()) {
                    try {
                        Log.e(TAG, "Backend is notified about file name : " + uploadImage.getFileName());
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A reply without a boolean live field throws JSONException and takes the
                        // failure path below.
                        if (jsonObject.getBoolean("live")) {
                            mSessionManager.setLiveEventLastActivityTime(System.currentTimeMillis());
                        } else {
                            // A non-live reply clears the stored live event id and sets the
                            // need-location flag.
                            mSessionManager.setLiveEventId(SessionManager.NOT_AVAILABLE);
                            mSessionManager.setNeedLocation(true);
                        }
                        // Local cleanup happens only after the backend has accepted the photo: the
                        // failed record and the file are deleted, and the album's unseen count is
                        // updated.
                        dbHelper.deleteFailedImage(uploadImage.getFileName());
                        new File(getExternalFilesDir(Utils.DEFAULT_DEVICE_IMAGE_PATH_NAME).getAbsolutePath() + "/" + uploadImage.getFileName()).delete();
                        mSessionManager.updateUnseenCount(Integer.parseInt(uploadImage.getAlbumId()), true);
                        mSessionManager.removeUploadingFileName(uploadImage.getFileName());

                        photoUploadEvent.setStatus(2);
                        photoUploadEvent.setProgress(100);
                        EventBus.getDefault().post(photoUploadEvent);
                        Log.e(TAG, "Total uploaded set to " + mSessionManager.getUnseenCount());

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        // An unreadable reply fails the photo as a rejected call does.
                        dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), true);
                        mSessionManager.removeUploadingFileName(uploadImage.getFileName());
                        photoUploadEvent.setStatus(3);
                        EventBus.getDefault().post(photoUploadEvent);
                    } finally {
                        // Closes the body on both the parsed path and the unreadable path.
                        response.body().close();
                    }
                } else {
                    // A response outside the 2xx range saves the photo as failed after storage, as
                    // a network failure does.
                    dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), true);
                    mSessionManager.removeUploadingFileName(uploadImage.getFileName());
                    photoUploadEvent.setStatus(3);
                    EventBus.getDefault().post(photoUploadEvent);
                }
                // Runs after a success, an unreadable reply and a rejected call alike, so a
                // started upload lowers the counter once and the queue moves on.
                mSessionManager.setCurrentlyUploading(mSessionManager.getCurrentlyUploading() - 1);
                Log.e(TAG, "Total currently set to " + mSessionManager.getCurrentlyUploading());
                synchronized (uploadRequestList) {
                    uploadRequestList.remove(uploadImage);
                    startUploadingIfRequired();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Network or call errors take the same failure path as a rejected response.
                mSessionManager.setCurrentlyUploading(mSessionManager.getCurrentlyUploading() - 1);
                Log.e(TAG, "Total currently set to " + mSessionManager.getCurrentlyUploading());
                dbHelper.addFailedImage(uploadImage.getFileName(), uploadImage.getAlbumId(), uploadImage.getPrivacyType(), uploadImage.getPictureTakenTime(), uploadImage.getRestrictedUsersId(), true);
                mSessionManager.removeUploadingFileName(uploadImage.getFileName());
                uploadImage.getPhotoUploadEvent().setStatus(3);
                EventBus.getDefault().post(uploadImage.getPhotoUploadEvent());
                synchronized (uploadRequestList) {
                    uploadRequestList.remove(uploadImage);
                    startUploadingIfRequired();
                }
            }
        });

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works only through start intents.
        return null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing under the lock leaves the static queue empty for the next instance, so its
        // first add sees size one and starts a new chain.
        isUploadServiceRunning = false;
        synchronized (uploadRequestList) {
            uploadRequestList.clear();
        }
        Log.e(TAG, "service closed");
    }

}
