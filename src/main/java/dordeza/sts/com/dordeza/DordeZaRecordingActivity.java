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
import android.widget.Button;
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
 * Records the own greeting, or a private greeting for one contact (extra privateDordeza), as
 * video through the camera app or as audio with MediaRecorder, then hands it to
 * uploadFileToLocalService.
 */
public class DordeZaRecordingActivity extends AppCompatActivity implements Loggable {
    private static String logTag = DordeZaRecordingActivity.class.getSimpleName();
    private static final int REQUEST_VIDEO_CAPTURE = 31;
    private static final int REQUEST_AUDIO_PERMISSION = 32;
    private static final int REQUEST_CAMERA_PERMISSION = 33;

    private String actionTask = "audio";
    private String privateDordeza = "";
    private String recordingName;
    private MediaRecorder recorder;
    private boolean recording = false;
    private TextView statusText;
    private Button recordButton, stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordeza_recording);
        try {
            if ("video".equalsIgnoreCase(getIntent().getStringExtra("actionTask"))) {
                actionTask = "video";
            }
            String contact = getIntent().getStringExtra("privateDordeza");
            if (contact != null) {
                privateDordeza = contact.replaceAll("[^0-9]", "");
            }
            DordezaUtils.createDordezaFolders(getApplicationContext());
        } catch (Exception e) {
            logger.error(logTag, "read extras error " + e.toString());
        }

        TextView titleText = (TextView) findViewById(R.id.recording_title);
        statusText = (TextView) findViewById(R.id.recording_status);
        recordButton = (Button) findViewById(R.id.recording_record_button);
        stopButton = (Button) findViewById(R.id.recording_stop_button);
        if (privateDordeza.length() > 0) {
            titleText.setText(getString(R.string.screens_record_private_title,
                    DordezaUtils.getContactNameByNumber(getApplicationContext(), privateDordeza)));
        }

        if ("video".equals(actionTask)) {
            findViewById(R.id.recording_audio_controls).setVisibility(View.GONE);
            statusText.setText(R.string.screens_status_camera);
            if (savedInstanceState != null) {
                // Recreated while the camera app was open: its result still comes back here.
                recordingName = savedInstanceState.getString("recordingName");
            } else {
                startVideoCapture();
            }
        } else {
            stopButton.setEnabled(false);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        startAudioRecording();
                    } else {
                        ActivityCompat.requestPermissions(DordeZaRecordingActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
                    }
                }
            });
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopAudioRecordingAndUpload();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("recordingName", recordingName);
    }

    private File ownVoicemailFile(String name) {
        return new File(DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/ownvoicemail/" + name + ".mp4");
    }

    /**
     * The camera app writes into our file through a FileProvider uri.
     */
    private void startVideoCapture() {
        try {
            recordingName = "video" + System.currentTimeMillis();
            File videoFile = ownVoicemailFile(recordingName);
            Uri videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", videoFile);
            Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_VIDEO_CAPTURE);
            logger.info(logTag, "Video capture started for " + videoFile.getAbsolutePath());
        } catch (SecurityException e) {
            // Thrown when the manifest asks for CAMERA and it is not granted yet.
            logger.info(logTag, "Camera permission needed " + e.toString());
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } catch (Exception e) {
            logger.error(logTag, "Video capture error " + e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO_CAPTURE) {
            return;
        }
        try {
            if (resultCode == Activity.RESULT_OK && recordingName != null) {
                File videoFile = ownVoicemailFile(recordingName);
                if (videoFile.exists() && videoFile.length() > 0) {
                    startUpload(videoFile, recordingName, "video");
                } else {
                    logger.info(logTag, "Video file missing or empty " + videoFile.getAbsolutePath());
                }
            } else {
                logger.info(logTag, "Video capture cancelled, result " + resultCode);
            }
        } catch (Exception e) {
            logger.error(logTag, "Video result error " + e.toString());
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            if (granted) {
                startAudioRecording();
            } else {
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

    private void startAudioRecording() {
        try {
            recordingName = "audio" + System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                recorder = new MediaRecorder(this);
            } else {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(ownVoicemailFile(recordingName).getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            recordButton.setEnabled(false);
            stopButton.setEnabled(true);
            statusText.setText(R.string.screens_status_recording);
            logger.info(logTag, "Audio recording started " + recordingName);
        } catch (Exception e) {
            logger.error(logTag, "Audio recording error " + e.toString());
            releaseRecorder(true);
            statusText.setText(R.string.screens_status_failed);
        }
    }

    private void stopAudioRecordingAndUpload() {
        if (!recording) {
            return;
        }
        File audioFile = ownVoicemailFile(recordingName);
        try {
            recorder.stop();
            recording = false;
            releaseRecorder(false);
            if (audioFile.exists() && audioFile.length() > 0) {
                startUpload(audioFile, recordingName, "audio");
            } else {
                logger.info(logTag, "Audio file missing or empty " + audioFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // stop() throws when nothing was captured.
            logger.error(logTag, "Audio stop error " + e.toString());
            recording = false;
            releaseRecorder(true);
        }
        finish();
    }

    /**
     * discard deletes the unfinished file.
     */
    private void releaseRecorder(boolean discard) {
        if (recorder != null) {
            try {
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
        recorder = null;
        recording = false;
        if (discard && recordingName != null) {
            File file = ownVoicemailFile(recordingName);
            if (file.exists() && !file.delete()) {
                logger.info(logTag, "Could not delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * name equal to lastCalledNumber sends the service down its own-greeting branch.
     */
    private void startUpload(File file, String name, String type) {
        try {
            Intent uploadIntent = new Intent(getApplicationContext(), uploadFileToLocalService.class);
            uploadIntent.putExtra("stream", file);
            uploadIntent.putExtra("name", name + ".mp4");
            uploadIntent.putExtra("uploadlink", DordezaUtils.getSetting(getApplicationContext(), "LOCALUPLOADSERVER"));
            uploadIntent.putExtra("lastCalledNumber", name + ".mp4");
            uploadIntent.putExtra("dordezaFilename", name);
            uploadIntent.putExtra("dordezaType", type);
            uploadIntent.putExtra("dordezaPassword", "");
            uploadIntent.putExtra("orilastcalledNumber", "");
            uploadIntent.putExtra("strOwnvoicemail", privateDordeza.length() > 0 ? privateDordeza : "ownvoicemail");
            ContextCompat.startForegroundService(getApplicationContext(), uploadIntent);
            logger.info(logTag, "Upload started for " + name + " " + type);
        } catch (Exception e) {
            logger.error(logTag, "Upload start error " + e.toString());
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
