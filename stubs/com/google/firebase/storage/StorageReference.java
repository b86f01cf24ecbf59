/*
 * Stand-in for Firebase Storage's StorageReference: a path in the store ("images/x.jpg"). putFile
 * really uploads: an HTTP PUT of the file's bytes to <root>/storage/<path> on the stand-in server,
 * made by OkHttp on its own thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Uploads the file the URI names (a file:// URI). The task fails when the request fails or the
     * server answers with an error status.
     */
    public UploadTask putFile(Uri uri) {
        final UploadTask uploadTask = new UploadTask();
        Request request = new Request.Builder()
                .url(storage.storageUrl + path)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), new File(uri.getPath())))
                .build();
        storage.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uploadTask.complete(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                uploadTask.complete(response.isSuccessful() ? null
                        : new IOException("Upload of " + path + " failed: HTTP " + response.code()));
            }
        });
        return uploadTask;
    }
}
