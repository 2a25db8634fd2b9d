/*
 * Holds the capture state that the recording screens drive; subclasses choose the folder, the
 * naming and what happens to a finished take through four abstract hooks. Video goes out to the
 * camera app with startActivityForResult and comes back in onActivityResult. Audio runs through
 * recordAudioWhenPermitted, then startAudioRecording, then stopAudioRecordingAndSend. The fields
 * recordingName, recorder and recording are shared by these paths and by releaseRecorder, which
 * audio failures and onDestroy go through to drop the recorder and, when asked, the partial file.
 * Stopping audio and any camera result both end the activity.
 */
package dordeza.sts.com.dordeza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.uploadFileToLocalService;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Capture shared by the recording screens: video through the camera app or audio with
 * MediaRecorder into Dordeza/<folder>/<name>.mp4, then the take goes to uploadFileToLocalService.
 */
public abstract class DordezaCaptureActivity extends AppCompatActivity implements Loggable {
    /**
     * These request codes only tell results apart within this activity; onActivityResult and
     * onRequestPermissionsResult match on them.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 31;
    private static final int REQUEST_AUDIO_PERMISSION = 32;
    private static final int REQUEST_CAMERA_PERMISSION = 33;

    /**
     * getClass() is the running subclass, so log lines carry the concrete screen's name.
     */
    protected final String logTag = getClass().getSimpleName();
    /**
     * Set by the subclass in onCreate before showVideoCapture or any audio start, because those
     * write to it.
     */
    protected TextView statusText;
    /**
     * The current take's name without ".mp4"; recordingFile derives the path from it, so
     * recording, sending and deleting all use the same file. It stays null until a take starts or
     * a saved name is restored.
     */
    private String recordingName;
    private MediaRecorder recorder;
    /**
     * True only between a successful recorder.start() and the stop or release that follows. It
     * guards stopAudioRecordingAndSend and decides whether releaseRecorder and onDestroy stop the
     * recorder.
     */
    private boolean recording = false;

    /** Folder under Dordeza/ the takes are written to. */
    protected abstract String folder();

    /** A new recording's name for prefix video or audio. */
    protected abstract String newRecordingName(String prefix);

    /** Audio recording runs: enable the screen's controls. */
    protected abstract void onAudioRecordingStarted();

    /** A non-empty take is ready: hand it on with startUpload. */
    protected abstract void sendTake(File file, String name, String type);

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a screen recreated while the camera app was open can still find the file
        // the camera wrote.
        outState.putString("recordingName", recordingName);
    }

    private File recordingFile(String name) {
        // For example, folder "sent" and name "audio_1_2" give <music
        // path>/Dordeza/sent/audio_1_2.mp4.
        return new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/" + folder() + "/" + name + ".mp4");
    }

    /**
     * Hides the audio controls and opens the camera app, unless recreated while it was open: its
     * result still comes back here.
     */
    protected void showVideoCapture(Bundle savedInstanceState, int audioControlsId) {
        findViewById(audioControlsId).setVisibility(View.GONE);
        statusText.setText(R.string.screens_status_camera);
        // Restores the name instead of launching a second camera capture.
        if (savedInstanceState != null) {
            recordingName = savedInstanceState.getString("recordingName");
        } else {
            startVideoCapture();
        }
    }

    /**
     * The camera app writes into our file through a FileProvider uri.
     */
    private void startVideoCapture() {
        try {
            // Each attempt makes a new name, including the retry after CAMERA is granted.
            recordingName = newRecordingName("video");
            File videoFile = recordingFile(recordingName);
            // getUriForFile throws when the authority or the file's path is not set up for the
            // provider; that lands in the generic catch and closes the screen.
            Uri videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
            Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            // These flags let the camera app write to, and read, the uri through the grant rather
            // than through storage access of its own.
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_VIDEO_CAPTURE);
            logger.info(logTag, "Video capture started for " + videoFile.getAbsolutePath());
        } catch (SecurityException e) {
            // Thrown when the manifest asks for CAMERA and it is not granted yet.
            logger.info(logTag, "Camera permission needed " + e.toString());
            // The answer arrives in onRequestPermissionsResult, which calls startVideoCapture
            // again when the permission is granted and finishes otherwise.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } catch (Exception e) {
            logger.error(logTag, "Video capture error " + e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left alone and do not finish the screen.
        if (requestCode != REQUEST_VIDEO_CAPTURE) {
            return;
        }
        try {
            // A cancel, an error result or a missing name only logs, and the screen then closes.
            if (resultCode == Activity.RESULT_OK && recordingName != null) {
                File videoFile = recordingFile(recordingName);
                // The camera app can report OK without writing anything, so an absent or
                // zero-length file is not sent.
                if (videoFile.exists() && videoFile.length() > 0) {
                    sendTake(videoFile, recordingName, "video");
                } else {
                    logger.info(logTag, "Video file missing or empty " + videoFile.getAbsolutePath());
                }
            } else {
                logger.info(logTag, "Video capture cancelled, result " + resultCode);
            }
        } catch (Exception e) {
            logger.error(logTag, "Video result error " + e.toString());
        }
        // The screen closes after every camera result, whether or not the take was sent.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as with an interrupted request, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            if (granted) {
                startAudioRecording();
            } else {
                // A refused microphone keeps the screen open with a message, while a refused
                // camera closes it, because video mode has no other controls.
                statusText.setText(R.string.screens_permission_denied);
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (granted) {
                startVideoCapture();
            } else {
                logger.info(logTag, "Camera permission refused");
                finish();
            }
        }
    }

    /** Records at once when RECORD_AUDIO is granted, else asks for it first. */
    protected void recordAudioWhenPermitted() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startAudioRecording();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
    }

    private void startAudioRecording() {
        try {
            recordingName = newRecordingName("audio");
            // The MediaRecorder(Context) constructor exists from API 31 (S), where the no-argument
            // one is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(this);
            } else {
                recorder = new MediaRecorder();
            }
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare, then start. Moving a call out of order throws IllegalStateException,
            // which the catch turns into the failed status.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile(recordingName).getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // This is set only after start() succeeded, so releaseRecorder does not stop a
            // recorder that never started.
            recording = true;
            onAudioRecordingStarted();
            logger.info(logTag, "Audio recording started " + recordingName);
        } catch (Exception e) {
            logger.error(logTag, "Audio recording error " + e.toString());
            // Passing true deletes any partial file that prepare or start left behind.
            releaseRecorder(true);
            statusText.setText(R.string.screens_status_failed);
        }
    }

    protected void stopAudioRecordingAndSend() {
        // Ignores a send or stop pressed while nothing is recording.
        if (!recording) {
            return;
        }
        // The file is resolved before stop, from the name of the take just recorded.
        File audioFile = recordingFile(recordingName);
        try {
            recorder.stop();
            // Cleared before releaseRecorder so that it only releases and does not call stop a
            // second time. Passing false keeps the file for sendTake.
            recording = false;
            releaseRecorder(false);
            if (audioFile.exists() && audioFile.length() > 0) {
                sendTake(audioFile, recordingName, "audio");
            } else {
                logger.info(logTag, "Audio file missing or empty " + audioFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // stop() throws when nothing was captured.
            logger.error(logTag, "Audio stop error " + e.toString());
            recording = false;
            releaseRecorder(true);
        }
        // Closes whether the take was sent, empty or failed.
        finish();
    }

    /**
     * discard deletes the unfinished file.
     */
    protected void releaseRecorder(boolean discard) {
        if (recorder != null) {
            try {
                // stop runs here only while still recording, as when onDestroy or the popup's
                // cancel interrupts a take.
                if (recording) {
                    recorder.stop();
                }
            } catch (Exception e) {
                logger.error(logTag, "Recorder stop error " + e.toString());
            }
            try {
                recorder.release();
            } catch (Exception e) {
                logger.error(logTag, "Recorder release error " + e.toString());
            }
        }
        // Reset even when there was no recorder, so the fields always end idle.
        recorder = null;
        recording = false;
        // Deletes only when a take name exists; a failed delete is logged and otherwise ignored.
        if (discard && recordingName != null) {
            File file = recordingFile(recordingName);
            if (file.exists() && !file.delete()) {
                logger.info(logTag, "Could not delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Starts uploadFileToLocalService for the take; lastCalledNumber picks the service's branch.
     * Returns false when the start failed.
     */
    protected boolean startUpload(File file, String name, String type, String lastCalledNumber,
                                  String orilastcalledNumber, String strOwnvoicemail) {
        try {
            Intent uploadIntent = new Intent(getApplicationContext(), uploadFileToLocalService.class);
            // The File goes into the intent as a Serializable extra.
            uploadIntent.putExtra("stream", file);
            // name carries the ".mp4" suffix, while dordezaFilename carries the bare name.
            uploadIntent.putExtra("name", name + ".mp4");
            uploadIntent.putExtra("uploadlink", DordezaUtils.getSetting(getApplicationContext(), "LOCALUPLOADSERVER"));
            uploadIntent.putExtra("lastCalledNumber", lastCalledNumber);
            uploadIntent.putExtra("dordezaFilename", name);
            uploadIntent.putExtra("dordezaType", type);
            uploadIntent.putExtra("dordezaPassword", "");
            uploadIntent.putExtra("orilastcalledNumber", orilastcalledNumber);
            uploadIntent.putExtra("strOwnvoicemail", strOwnvoicemail);
            // A foreground start obliges the service to call startForeground soon after it starts,
            // as Android requires.
            ContextCompat.startForegroundService(getApplicationContext(), uploadIntent);
            logger.info(logTag, "Upload started for " + name + " " + type);
            return true;
        } catch (Exception e) {
            logger.error(logTag, "Upload start error " + e.toString());
            // Callers use false to skip their follow-up steps; DordezaPopupActivity, for example,
            // then leaves its notification in place.
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording discards the take.
        if (recording) {
            releaseRecorder(true);
        }
        super.onDestroy();
    }
}
