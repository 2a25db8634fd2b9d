// Stand-in for Firebase Storage's upload: no Google server here, so the upload has failed from the
// start; each failure listener is called on the main thread, success listeners never.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {
    private final Exception failure;

    UploadTask(Exception failure) {
        this.failure = failure;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // The upload never succeeds, so this listener is never called.
        return this;
    }

    public UploadTask addOnFailureListener(final OnFailureListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(failure);
            }
        });
        return this;
    }

    public class TaskSnapshot {
        private TaskSnapshot() {
        }
    }
}
