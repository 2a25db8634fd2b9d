// Stand-in for Google Tag Manager: no Google server here, so the container is always the bundled
// default, read from the raw resource given (a flat JSON object {"KEY":"value",...}).
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class TagManager {
    private static final String TAG = "GoogleTagManager";
    private static TagManager instance;
    private final Context context;
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TagManager(app);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
        verbose = enableVerboseLogging;
    }

    /**
     * This stub reads the bundled container at once, on the calling thread, while the real call
     * returns at once and loads in the background.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        final ContainerHolder holder = loadDefault(containerId, defaultContainerResourceId);
        return new PendingResult<ContainerHolder>() {
            @Override
            public ContainerHolder await() {
                return holder;
            }

            @Override
            public ContainerHolder await(long maxTime, TimeUnit units) {
                return holder;
            }

            @Override
            public void cancel() {
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
                setResultCallback(callback, 0, TimeUnit.MILLISECONDS);
            }

            @Override
            public void setResultCallback(final ResultCallback<? super ContainerHolder> callback, long maxTime, TimeUnit units) {
                // The bundled container is already read, so the result comes well within maxTime.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(holder);
                    }
                });
            }
        };
    }

    private ContainerHolder loadDefault(String containerId, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject values = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (verbose) {
                Log.v(TAG, "Loaded default container " + containerId + " with " + values.length() + " values");
            }
            return new LoadedContainerHolder(new Container(values), Status.RESULT_SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, "Default container " + containerId + " could not be read: " + e);
            return new LoadedContainerHolder(new Container(new JSONObject()),
                    new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString()));
        }
    }

    private static final class LoadedContainerHolder implements ContainerHolder {
        private final Status status;
        private Container container;

        LoadedContainerHolder(Container container, Status status) {
            this.container = container;
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public void setContainerAvailableListener(ContainerAvailableListener listener) {
            // With no server no newer container ever arrives, so the listener is never called.
        }

        @Override
        public void refresh() {
            Log.d(TAG, "Refresh: no tag server, keeping the bundled container");
        }

        @Override
        public void release() {
            // After release, getContainer gives null in this stub, so a caller must not use the
            // holder again.
            container = null;
        }
    }
}
