// Stand-in for Firebase Storage's reference: no Google server here; putFile gives an upload that fails.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(new IOException("No storage server to upload " + uri + " to /" + path));
    }
}
