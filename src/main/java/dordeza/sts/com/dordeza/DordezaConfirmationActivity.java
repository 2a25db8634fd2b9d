/*
 * Shows a full-screen prompt after an outgoing call goes unanswered, asking whether to send a
 * DordeZa to the dialled number from the "outgoingno" extra. onCreate reads the extras, starts the
 * ad SDKs and banners, wires the buttons and restarts the sync services. It then either plays the
 * video named in the "videoFile" extra, or shows the contact photo and restarts
 * DordezaListnerService for voice. In both cases a delayed action is armed that later posts
 * notification 3 and closes the screen, and each button and Back cancel it through
 * cancelScheduledAutoEnd. The Yes buttons hand over to DordezaPopupActivity with a "video" flag,
 * while Cancel and No stop the listener service and close.
 */
package dordeza.sts.com.dordeza;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;

import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.SyncVoMailsDownloadUpload;
import dordeza.sts.com.dordeza.services.SyncDordezaContactsService;
import dordeza.sts.com.dordeza.services.DordezaListnerService;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Full-screen activity that asks whether to send a DordeZa to the contact
 * of a missed outgoing call, optionally playing a video DordeZa.
 * <p/>
 * The auto-hide of the controls and the delayed auto end are controlled by handlers.
 */
public class DordezaConfirmationActivity extends AppCompatActivity implements Loggable {
    private static String logTag = DordezaConfirmationActivity.class.getSimpleName();
    private AdView adView, adViewVideo;
    private View controlsView, fullscreenView;
    private String outgoingNumber;
    /**
     * Holds the "dordezaPlay" extra; "video" in any letter case selects the video branch in
     * onCreate, and any other value selects the voice branch.
     */
    private String dordezaPlay = "";
    private TextView fullscreenContent;
    private LinearLayout playVideoLayout, linearView;
    private FloatingActionButton videoFab, audioFab;
    private Button cancelButton, yesButton, noButton, videoYesButton;
    private boolean controlsVisible;
    /**
     * Holds the "NotReverseCall" extra; when it equals "play", onCreate leaves
     * DordezaListnerService running instead of restarting it.
     */
    private String reverseCall = "";
    /**
     * Read by the completion listener in playVideo; while it is false, a finished video stays
     * stopped.
     */
    private boolean loopPlayback = false;
    private MediaController mediaController;
    private ProgressBar progressBar;
    private VideoView videoView;
    private String videoFile = "";
    private InterstitialAd interstitialAd;
    private FrameLayout frameLayout;
    private FirebaseAnalytics analytics;

    /**
     * Stops the listener service and the pending auto end before handing over, so neither voice
     * playback nor the missed-call notification carries on after the choice. DordezaPopupActivity
     * receives the number and "video" set to the string "true". If an exception occurs before
     * finish, the screen stays open.
     */
    private void launchVideoPopup() {
        try {
            Context mContext = getApplicationContext();
            Intent listnerServiceStrartIntent = new Intent(mContext, DordezaListnerService.class);
            mContext.stopService(listnerServiceStrartIntent);

            cancelScheduledAutoEnd();
            Intent videoIntent = new Intent(getApplicationContext(), DordezaPopupActivity.class);
            videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            videoIntent.putExtra("outgoingno", outgoingNumber);
            videoIntent.putExtra("video", "true");
            startActivity(videoIntent);
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Does the same hand-over as launchVideoPopup, but with "video" set to "false"; the Yes button
     * and the audio FAB both reach it.
     */
    private void launchAudioPopup() {
        try {
            Context mContext = getApplicationContext();
            Intent audioIntent = new Intent(getApplicationContext(), DordezaListnerService.class);
            mContext.stopService(audioIntent);

            cancelScheduledAutoEnd();
            Intent videoIntent = new Intent(getApplicationContext(), DordezaPopupActivity.class);
            videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            videoIntent.putExtra("outgoingno", outgoingNumber);
            videoIntent.putExtra("video", "false");
            startActivity(videoIntent);
            finish();
        } catch (Exception e) {
        }
    }


    /**
     * Restarts the contacts and voice mail sync services on every API level, and from Lollipop
     * (API 21) on it also schedules the sync jobs. Any failure is only logged.
     */
    private void startSyncServices() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                restartSyncServices();
                /*
                 * Activate Schedule JOBS
                 * **/
                DordezaUtils.scheduleSyncJobs(getApplicationContext(), this);
            } else {
                restartSyncServices();
            }
        } catch (Exception e) {
            logger.error(logTag, "SCHEDULE JOB error " + e.toString());
        }
    }

    /**
     * Flips between the two states recorded in controlsVisible; onCreate binds it to clicks on the
     * full-screen message view.
     */
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Handler and runnable of the pending auto end; cancelScheduledAutoEnd treats both being null
     * as nothing pending.
     */
    private Handler delayHandler;
    private Runnable delayedAction;

    //Schedule and delay action to finish activity
    private void scheduleAutoEnd(Long delayDuration, final String mediaSource) {
        delayHandler = new Handler();
        delayedAction = new Runnable()
        {
            @Override
            public void run() {
                showMissedCallPrompt(mediaSource);
                finish();
            }
        };
        delayHandler.postDelayed(delayedAction, delayDuration);
    }

    /**
     * Records an analytics event whose action is mediaSource followed by "confirmation", for
     * example "voiceconfirmation". It then posts notification id 3 with the contact name looked up
     * for outgoingNumber, passing the number and media source along. Any exception means no
     * notification is posted.
     */
    private void showMissedCallPrompt(String mediaSource) {
        try {
            AnalyticsTracker.getInstance().trackEvent(getApplicationContext(), analytics, "dordeza", mediaSource +"confirmation", "autoend");
            String contactName = DordezaUtils.getContactNameByNumber(getApplicationContext(), outgoingNumber);

            String notificationMsg = contactName
                    + " missed your call.Do you want to send a Video DordeZa to your Contact ?";
            DordezaUtils.showConfirmationNotification(getApplicationContext(), notificationMsg, 3,
                    outgoingNumber, mediaSource, "1");
        } catch (Exception e) {
        }
    }

    /**
     * System UI flags for the immersive full-screen mode: the status bar
     * and the navigation bar are hidden and come back only transiently.
     */
    @SuppressLint("InlinedApi")
    private static final int SYSTEM_APPEARANCE_FLAGS =
            View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * The number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static MediaPlayer player;

    /**
     * Runs the UI runnables below; show and hide each remove the opposite pending runnable, so a
     * quick toggle cannot let a stale one undo the new state.
     */
    private final Handler uiHandler = new Handler();

    /**
     * hideControls posts this 300 ms after hiding the controls, to enter immersive full screen.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenView.setSystemUiVisibility(SYSTEM_APPEARANCE_FLAGS);
        }
    };

    /**
     * showControls posts this 300 ms after restoring the system bars; it reveals the action bar,
     * if there is one, and the controls panel.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            final ActionBar actionBar = DordezaConfirmationActivity.this
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Each touch on the cancel button pushes the auto-hide back by AUTO_HIDE_DELAY_MILLIS.
     * Returning false lets the button still handle the touch and fire its click.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayHideControls(AUTO_HIDE_DELAY_MILLIS);
            return false;
        }
    };
    private String playMode = "voice";

    /**
     * Removing first means only the latest request counts: a 3000 ms call from a touch replaces
     * the 100 ms one posted from onPostCreate.
     */
    private void delayHideControls(final int delayMillis) {
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, delayMillis);
    }

    /**
     * Looks up the views and attaches click handlers. It must run after readIntentExtras, because
     * the message is built from outgoingNumber, and before playVideo or loadContactPhoto, which
     * use the views found here.
     */
    private void bindViews() {
        cancelButton = (Button) findViewById(R.id.dordeza_confirmation_cancel_button);
        yesButton = (Button) findViewById(R.id.dordeza_confirmation_yes_button);
        noButton = (Button) findViewById(R.id.dordeza_confirmation_no_button);

        linearView = (LinearLayout) findViewById(R.id.linearview_dordeza_confirmation);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout_dordeza_confirmation);

        videoYesButton = (Button) findViewById(R.id.dordeza_video_confirmation_yes_button);

        fullscreenContent = (TextView) findViewById(R.id.dordeza_confirmation_fullscreen_content);
        // With a number, the message reads first part, contact name, second part, joined by
        // spaces; without one, the layout's own text stays.
        if (null != outgoingNumber && outgoingNumber.length() > 0) {
            fullscreenContent.setText(getResources().getString(R.string.confirmation_dialog_firstpart) + " " +
                    DordezaUtils.getContactNameByNumber(getApplicationContext(), outgoingNumber) + " "
                    + getResources().getString(R.string.confirmation_dialog_secondpart));
        }

        playVideoLayout = (LinearLayout) findViewById(R.id.confirmation_linear_playvideo);
        progressBar = (ProgressBar) findViewById(R.id.progrss_confimation);
        videoView = (VideoView) findViewById(R.id.vv_confirmation);
        videoFab = (FloatingActionButton) findViewById(R.id.fab_video);
        audioFab = (FloatingActionButton) findViewById(R.id.fab_audio);


        // Cancel and No act the same way: stop the listener service, drop the auto end so no
        // notification follows, clear any notification 3 already shown, and close.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context mContext = getApplicationContext();
                Intent audioIntent = new Intent(getApplicationContext(), DordezaListnerService.class);
                mContext.stopService(audioIntent);
                cancelScheduledAutoEnd();

                DordezaUtils.cancelNotificationById(getApplicationContext(), 3);
                finish();

            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context mContext = getApplicationContext();
                Intent audioIntent = new Intent(getApplicationContext(), DordezaListnerService.class);
                mContext.stopService(audioIntent);
                cancelScheduledAutoEnd();
                DordezaUtils.cancelNotificationById(getApplicationContext(), 3);
                finish();

            }
        });

        // Both Yes buttons and both FABs route to the two popup launchers, so audio and video each
        // have two entry points.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAudioPopup();
            }
        });

        videoYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchVideoPopup();
            }
        });

        audioFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAudioPopup();
            }
        });

        videoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchVideoPopup();
            }
        });


    }

    private void setupAds() {
        try {

            if (DordezaUtils.isUsNetwork(getApplicationContext())) {
                loadInterstitialAd();
            } else {
                loadInterstitialAd();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Removes the pending auto end and nulls both fields, so a later call, such as from onDestroy
     * after a button already cancelled, does nothing.
     */
    private void cancelScheduledAutoEnd() {
        try{
            if (delayHandler != null  && delayedAction != null) {
                delayHandler.removeCallbacks(delayedAction);
                delayHandler = null;
                delayedAction = null;
            }
        }catch(Exception e){

        }
    }

    /**
     * Hides the action bar and controls at once, cancels a pending show, and enters immersive mode
     * 300 ms later through hideUiRunnable.
     */
    private void hideControls() {
        final ActionBar actionBar = DordezaConfirmationActivity.this
                .getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        uiHandler.removeCallbacks(showControlsRunnable);
        uiHandler.postDelayed(hideUiRunnable, 300);
    }

    /**
     * Creates a new Audience Network interstitial on each call and has DordezaUtils load it;
     * onDestroy destroys the one held in the field.
     */
    private void loadInterstitialAd() {
        try
        {
            interstitialAd = new InterstitialAd(getApplicationContext(), "YOUR_FACEBOOK_PLACEMENT_ID");
            DordezaUtils.loadInterstitialAd(false, this.getApplicationContext(), interstitialAd, null, this);
        }catch(Exception e)
        {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dordeza_confirmation);
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        // Uses the same view id as fullscreenContent in bindViews, so tapping the message text
        // toggles the controls.
        fullscreenView = findViewById(R.id.dordeza_confirmation_fullscreen_content);



        fullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        findViewById(R.id.dordeza_confirmation_cancel_button)
                .setOnTouchListener(touchListener);

        // readIntentExtras calls finish when the extras or the number are missing; returning here
        // keeps ads, services and playback from starting on a screen that is closing.
        readIntentExtras();
        if (isFinishing()) {
            return;
        }

        // Ad setup, both banner loads and folder creation share one try, so an exception in any of
        // them skips the rest of the block but not the code after it.
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            AudienceNetworkAds.initialize(this);
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
            setupAds();
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                .build();

            adView.loadAd(adRequest);

            adViewVideo = (AdView) findViewById(R.id.adViewVideo);
            AdRequest adRequestVideo = new AdRequest.Builder()
                    .build();

            adViewVideo.loadAd(adRequestVideo);
            DordezaUtils.createDordezaFolders(this);

        } catch (Exception e) {

        }

        bindViews();
        startSyncServices();
        // Video plays the passed file with one fallback allowed and gives the user one minute.
        // Voice shows the contact photo and gives 16 seconds.
        if (dordezaPlay.equalsIgnoreCase("video")) {
            playVideo(videoFile, true);
            playMode = "video";
            scheduleAutoEnd(60000L, "video");
        } else {
            loadContactPhoto();
            String lv_reverseCall = reverseCall;
            if(lv_reverseCall !=null && "play".equalsIgnoreCase(lv_reverseCall))
            {
                logger.info(logTag, "Playing DordeZa just after missed call");
            }else
            {
                // The listener service is stopped before the number and reverseMissedCall="play"
                // are added, then started again with them.
                Context mContext = getApplicationContext();
                Intent listnerServiceStrartIntent = new Intent(mContext, DordezaListnerService.class);
                mContext.stopService(listnerServiceStrartIntent);
                listnerServiceStrartIntent.putExtra("outgoingno", outgoingNumber);
                listnerServiceStrartIntent.putExtra("reverseMissedCall", "play");

                // N_MR1 is API 25, so API 26 and later use startForegroundService, which the
                // platform requires for starting a service that must run in the foreground.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    mContext.startForegroundService(listnerServiceStrartIntent);
                } else {
                    mContext.startService(listnerServiceStrartIntent);
                }
            }

            playMode = "voice";
            scheduleAutoEnd(16000L, "voice");
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial created in loadInterstitialAd.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // A recreated screen schedules its own auto end.
        cancelScheduledAutoEnd();
        super.onDestroy();
    }

    /**
     * Back acts like the auto end firing early: the delayed action is removed and the notification
     * for the current playMode is posted at once.
     */
    @Override
    public void onBackPressed()
    {

        super.onBackPressed();
        cancelScheduledAutoEnd();
        showMissedCallPrompt(playMode);
        finish();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayHideControls(100);
    }

    /**
     * Mirrors hideControls: the pending immersive hide is removed so it cannot hide the bars again
     * after they are shown.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        // Show the system bar
        fullscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;

        // Schedule a runnable to display UI elements after a delay
        uiHandler.removeCallbacks(hideUiRunnable);
        uiHandler.postDelayed(showControlsRunnable, 300);
    }
    /**
     * Copies the extras into fields. A missing extras bundle throws inside the try and ends in
     * finish, as a missing number does. Optional extras keep their defaults when absent, and any
     * notification 3 from an earlier prompt is cleared.
     */
    private void readIntentExtras() {
        try {
            outgoingNumber = getIntent().getExtras().getString("outgoingno");
            if (outgoingNumber == null) {
                // onCreate stops after this, so nothing is set up for a missing number.
                finish();
            }

            if (getIntent().getExtras().getString("dordezaPlay") != null)
                dordezaPlay = getIntent().getExtras().getString("dordezaPlay");

            if (getIntent().getExtras().getString("videoFile") != null)
                videoFile = getIntent().getExtras().getString("videoFile");

            if (getIntent().getExtras().getString("NotReverseCall") != null)
                reverseCall = getIntent().getExtras().getString("NotReverseCall");

            DordezaUtils.cancelNotificationById(getApplicationContext(), 3);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Stops each sync service and then starts it again, in pairs, contacts first and voice mail
     * second.
     */
    private void restartSyncServices() {
        stopService(new Intent(this, SyncDordezaContactsService.class));
        startService(new Intent(this, SyncDordezaContactsService.class));
        stopService(new Intent(this, SyncVoMailsDownloadUpload.class));
        startService(new Intent(this, SyncVoMailsDownloadUpload.class));
    }

    /**
     * When a photo is found, it becomes the frame background and the message text turns white;
     * with no photo, the layout's background and text colour stay.
     */
    private void loadContactPhoto() {
        try {
            Bitmap photo = lookupContactPhoto(getApplicationContext(), outgoingNumber);

            if (photo != null) {
                frameLayout.setBackground(new BitmapDrawable(getApplicationContext().getResources(), photo));
                fullscreenContent.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the number to a contact id through PhoneLookup, keeping the last row if several
     * match, then reads that contact's display-size photo. It returns null when no contact
     * matches, because Long.valueOf(null) throws, when no photo can be opened, or on any read
     * error.
     */
    public Bitmap lookupContactPhoto(Context ctx, String number) {
        Cursor cursor = ctx.getContentResolver().query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number)), new String[]{
                        PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null,
                null);

        String id = null;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
            }
            cursor.close();
        }

        InputStream inputStream = null;
        Bitmap photo = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_popupbg);
        try {

            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));

            Uri u = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            AssetFileDescriptor fd;
            // Opens the display photo read-only; the stream is decoded straight into a Bitmap.
            fd = this.getContentResolver().openAssetFileDescriptor(u, "r");
            inputStream = fd.createInputStream();
            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
            }
            inputStream.close();
        } catch (Exception e) {
            logger.info(logTag, "Photo Excep " + e.toString());
            photo = null;
        }

        return photo;
    }

    /**
     * Switches the layout to the video panel, shows the spinner until the player is prepared, and
     * starts playing path as a URI. On a player error it triggers a serverless sync for the
     * number, and if tryAudioOnError is set it calls itself with Welcome.mp3 under the external
     * music folder and false, so at most one fallback is tried.
     */
    public void playVideo(String path, boolean tryAudioOnError) {
        try {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            playVideoLayout.setVisibility(View.VISIBLE);
            linearView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(path));
            videoView.requestFocus();
            videoView.start();
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (loopPlayback) {
                        videoView.start();
                    }
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The spinner hides only once the player is prepared; if preparation fails, it
                    // stays until the error path replaces the source.
                    progressBar.setVisibility(View.GONE);
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DordezaUtils.sendServerlessSync(getApplicationContext(), outgoingNumber);
                    // Fall back to the default welcome message once
                    if (tryAudioOnError) {
                        String defaultDordeza = DordezaUtils.getExternalMusicPath(getApplicationContext())
                                + "/Dordeza/Welcome.mp3";
                        playVideo(defaultDordeza, false);
                    }
                    // Returning false leaves VideoView's own error handling to run as well.
                    return false;
                }
            });

            // This event is recorded on each call, including the fallback call from the error
            // listener.
            AnalyticsTracker.getInstance().trackEvent(getApplicationContext(), analytics, "dordeza", "voicemail", "playvideomail");
        } catch (Exception e) {
            // A failure during setup also triggers the sync, but no fallback is tried.
            DordezaUtils.sendServerlessSync(getApplicationContext(), outgoingNumber);

        }
    }
}
