// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): a small working replacement. Opens a
// chooser between a camera app and the gallery, and turns its result into an image file: the
// camera writes straight to a file made here (shared through the app's FileProvider, authority
// "<package>.provider", which covers the public Pictures folder); a gallery pick is copied into
// the cache folder.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /** The request code of the chooser. The callers forward the codes 7457 to 7460. */
    private static final int REQ_SOURCE_CHOOSER = 7460;

    // The camera file and the caller's type outlive the activity, which may be recreated while
    // the camera app runs.
    private static final String KEY_PHOTO_PATH = "pl.aprilapps.easyphotopicker.photo_path";
    private static final String KEY_TYPE = "pl.aprilapps.easyphotopicker.type";

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        // The Pictures folder under the external storage root, which the app's FileProvider paths
        // name ("external-path" Pictures).
        File picturesDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File photoFile = new File(picturesDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        photoFile.getParentFile().mkdirs();
        preferences(activity).edit()
                .putString(KEY_PHOTO_PATH, photoFile.getAbsolutePath())
                .putInt(KEY_TYPE, type)
                .apply();

        Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.setClipData(ClipData.newRawUri("", photoUri));
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooser = Intent.createChooser(galleryIntent, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    /**
     * A result with a content Uri is a gallery pick; any other successful result is the camera's.
     * A cancel counts as the camera's when the camera file exists, so that the caller can delete
     * it.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        File photoFile = lastlyTakenButCanceledPhoto(activity);
        Uri pickedUri = data == null ? null : data.getData();

        if (resultCode != Activity.RESULT_OK) {
            boolean cameraFileExists = photoFile != null && photoFile.exists();
            callbacks.onCanceled(cameraFileExists ? ImageSource.CAMERA : ImageSource.GALLERY, type);
            return;
        }
        if (pickedUri != null) {
            try {
                File imageFile = copyToCache(activity, pickedUri);
                callbacks.onImagePicked(imageFile, ImageSource.GALLERY, type);
            } catch (IOException e) {
                callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            }
        } else if (photoFile != null && photoFile.exists()) {
            callbacks.onImagePicked(photoFile, ImageSource.CAMERA, type);
        } else {
            callbacks.onImagePickerError(new IOException("The camera wrote no photo"), ImageSource.CAMERA, type);
        }
    }

    /** The file the last camera capture writes to, or null before any chooser was opened. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = preferences(context).getString(KEY_PHOTO_PATH, null);
        return path == null ? null : new File(path);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        File imageFile = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(uri), imageFile);
        return imageFile;
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
