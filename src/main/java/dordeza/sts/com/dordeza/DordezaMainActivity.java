/*
 * Runs the main screen of a voice-message app. It builds the drawer, toolbar, own-greeting row and
 * two recycler lists. It then walks the user through onboarding, permission and default-role
 * prompts before starting contact sync and upload/download sync. Settings come from Firebase
 * Remote Config, or from a Tag Manager container when the fetch fails, and are copied into
 * DordezaUtils settings that setupViews and the sync code read back later. Google Play Billing
 * checks the ten-user subscription, and an active one raises the static privateDordezaLimit, which
 * gates picking another contact for a private message.
 */
package dordeza.sts.com.dordeza;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.analytics.GtmHelper;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.SyncVoMailsDownloadUpload;
import dordeza.sts.com.dordeza.services.SyncDordezaContactsService;
import dordeza.sts.com.dordeza.services.DordezaNotificationListener;
import dordeza.sts.com.dordeza.ui.ContactDordezaAdapter;
import dordeza.sts.com.dordeza.ui.OwnDordezaAdapter;
import dordeza.sts.com.dordeza.util.DordezaUtils;

/**
 * Acts as the drawer's item listener and as the purchase listener that setupBilling registers on
 * the billing client, so drawer clicks and new purchases both land in this activity.
 */
public class DordezaMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,Loggable, PurchasesUpdatedListener {


    private static String logTag = DordezaMainActivity.class.getSimpleName();
    /**
     * Receives newer Tag Manager containers after the first load: loadGtmContainer registers one
     * instance on the holder, so each refreshed container goes through applyContainer just like
     * the one in hand at load time.
     */
    private static class GtmContainerListener implements ContainerHolder.ContainerAvailableListener {
        public static void applyContainer(Container container) {
        }

        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            applyContainer(containerHolder.getContainer());
        }
    }
    /**
     * Entries for downloaded messages shown by downloadsAdapter; setupDownloadsList replaces this
     * list with the result of DordezaUtils.getDownloads.
     */
    ArrayList<String> downloads = new ArrayList<String>();
    /**
     * Private messages made for picked contacts; the contact button compares its size with
     * privateDordezaLimit before letting the user pick another contact, and
     * setupPrivateVoMailsList reloads it.
     */
    ArrayList<String> privateVomails = new ArrayList<String>();
    private RecyclerView downloadsList;
    private ContactDordezaAdapter downloadsAdapter;
    private RecyclerView privateVomailsList;
    private OwnDordezaAdapter privateVomailsAdapter;
    private TextView contactNameView;
    private TextView fileNameView;
    private ImageButton playButton;
    private ImageButton imageButton;
    private Button contactDordeZaButton;
    private CheckBox localRecordCheckBox;
    /**
     * Assigned in fetchRemoteConfig and read inside that method's completion listener to copy each
     * remote key into local settings.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Display prices cached from the SKU details query in setupBilling, chosen by product id.
     */
    private String oneYearTenUsersPrice,oneYearUnlimitedPrice;
    private TagManager tagManager;
    public InterstitialAd interstitialAd;
    private AdView adView;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Shared by showRecordingConfirmDialog and showInfoDialog; each overwrites it with the message
     * it picked just before building its dialog.
     */
    private String dialogMessage="";

    /**
     * -1 means not decided yet: the first tap on the contact button replaces it with
     * defaultPrivateDordezaLimit, and purchase handling sets it to 10. Because it is static, the
     * value outlives recreate() and new instances of this activity for as long as the process
     * lives.
     */
    public static int privateDordezaLimit = -1;
    /**
     * Interval handed to DordezaUtils.isSyncDue for contact sync. The SYNCCONTACTSTIME value from
     * remote config or the Tag Manager container overwrites it, and only sync threads started
     * after that see the new value.
     */
    public int syncContactsInterval = 1440;

    /**
     * Sends the user to the system screen for drawing over other apps, scoped to this package by
     * the package: URI. The overlay permission exists only from API 23, so older versions do
     * nothing here.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 246);
        }
    }
    /**
     * Wires the toolbar, drawer, floating button, private-contact button and local-recording
     * checkbox. It reads stored settings to decide visibility and initial state; these may come
     * from an earlier remote-config run, because the current fetch is still in flight.
     */
    private void setupViews() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The floating button opens the registration screen on top of this one without
                // finishing it.
                Intent registrationDetails = new Intent(getApplicationContext(), RegistrationActivity.class);
                startActivity(registrationDetails);

            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // syncState aligns the drawer icon with the drawer's current open or closed state once the
        // toggle is attached.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        contactDordeZaButton = this.findViewById(R.id.contactDordeZa_button);

        // Starts as TRUE so the button stays visible when the setting is missing, empty or cannot
        // be read.
        String privateDordezaAllowedGtm = "TRUE";

        // The limit is only read when the allow setting could be read
        try {
            privateDordezaAllowedGtm = DordezaUtils.getSetting(getApplicationContext(),"PRIVATEVOMAILALLOW");
            if(privateDordezaAllowedGtm == null || privateDordezaAllowedGtm.length() <= 0) {
                privateDordezaAllowedGtm = "TRUE";
            }

            try {
                // A stored PRIVATEVOMAILALLOWNO value replaces the default of 2. A non-numeric
                // value makes parseInt throw, the empty catch swallows it, and the default stays.
                String defaultPrivateDordezaLimit = DordezaUtils.getSetting(getApplicationContext(),"PRIVATEVOMAILALLOWNO");
                if(defaultPrivateDordezaLimit != null) {
                    this.defaultPrivateDordezaLimit  = Integer.parseInt(defaultPrivateDordezaLimit);
                }
            }catch (Exception e){}
        }catch (Exception e){}

        // Any value other than TRUE (case ignored) hides the private-contact button, so its click
        // handler cannot run.
        if(!privateDordezaAllowedGtm.equalsIgnoreCase("TRUE")) {
            contactDordeZaButton.setVisibility(View.GONE);
        }

        contactDordeZaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sentinel is resolved on the first tap. Example: with the default 2 and two
                // private entries, 2 < 2 fails and the payment dialog opens; after a purchase sets
                // the limit to 10, the picker opens until ten entries exist.
                if (privateDordezaLimit == -1) {
                    privateDordezaLimit = defaultPrivateDordezaLimit;
                }

                if( privateVomails.size() < privateDordezaLimit) {
                    // Picks a phone-number row because the type is Phone.CONTENT_TYPE; the choice
                    // comes back to onActivityResult with request code 7.
                    Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    i.setType(Phone.CONTENT_TYPE);
                    startActivityForResult(i, 7);

                } else {



                    showPaymentDialog();
                }

            }
        });


        //Local recording
        localRecordCheckBox = this.findViewById(R.id.dordeza_home_Localrecord_CheckBox);
        // The default for an unset localrecordingallowed depends on VOMAILLOCALRECORDINGTRUE: when
        // it is TRUE the value is read through the default-true getter, otherwise through the
        // plain getter.
        boolean autoattendstatus = false;

        String dordezaLocalRecordingTrue = DordezaUtils.getSetting(getApplicationContext(),"VOMAILLOCALRECORDINGTRUE");
        if( "TRUE".equalsIgnoreCase(dordezaLocalRecordingTrue)) {
            autoattendstatus = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(), "localrecordingallowed");
        } else {
            autoattendstatus = DordezaUtils.getBooleanSetting(getApplicationContext(), "localrecordingallowed");
        }
        // The box is set before the listener is attached, so restoring the saved state fires no
        // analytics event, info dialog or service start.
        localRecordCheckBox.setChecked(autoattendstatus);
        if( autoattendstatus) {
            checkAccessibilityPermission();
        }

        // Each toggle stores the new value, logs it to analytics and shows the matching info
        // message. Turning it on also asks for accessibility access on Android Q and later.
        localRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    DordezaUtils.putBooleanPref(getApplicationContext(), "localrecordingallowed", true);

                    // FirebaseAnalytics
                    AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "autoattendAllowed", "true");

                    checkAccessibilityPermission();

                } else {
                    DordezaUtils.putBooleanPref(getApplicationContext(), "localrecordingallowed", false);
                    AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "autoattendAllowed", "false");
                }

                String messageOff = getString(R.string.dordeza_disable_text_localrecord_warning);
                String messageOn = getString(R.string.dordeza_enable_text_localrecord_warning);

                // Called after the pref write, so showInfoDialog reads the new state and shows
                // messageOn after enabling and messageOff after disabling.
                showInfoDialog(messageOn, messageOff, "localrecordingallowed");

                // Runs for both enable and disable. When this app is not the default dialer,
                // notification-listener access is granted and the device is not MIUI, the listener
                // service is started. From Android O it is started as a foreground service, so its
                // notification is shown right after.
                if (!DordezaUtils.isDefaultDialer(getApplicationContext())) {
                    if (DordezaUtils.isNotificationListenerEnabled(getApplicationContext())) {
                        if (!DordezaUtils.isMiui(getApplicationContext())) {
                            Intent listenerService = new Intent(getApplicationContext(), DordezaNotificationListener.class);

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getApplicationContext().startForegroundService(listenerService);
                                DordezaNotificationListener.showForegroundNotification(getApplicationContext(), DordezaNotificationListener.instance);
                            } else {
                                getApplicationContext().startService(listenerService);
                            }
                        }
                    }
                }

            }
        });

        // Only an explicit FALSE hides the checkbox; a missing setting or any other value leaves
        // it visible.
        if("FALSE".equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(),"VOMAILLOCALRECORDINGENABLED"))) {
            localRecordCheckBox.setVisibility(View.GONE);
        }else {
            localRecordCheckBox.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Asks for runtime permissions with the activity as the host, so the system can show its
     * permission dialogs.
     */
    private void setupPermissions()
    {
        DordezaUtils.requestAllPermissions(this);
        DordezaUtils.isNotificationListenerEnabled(this);
    }

    /**
     * Fallback private-contact limit used while privateDordezaLimit is still -1; setupViews may
     * replace it with the stored PRIVATEVOMAILALLOWNO value.
     */
    public int defaultPrivateDordezaLimit = 2;

    /**
     * The two steps are in separate try blocks, so a failure in analytics or remote config does
     * not stop the Facebook SDK setup, and neither failure stops onCreate.
     */
    private void initServices()
    {
        try {
            AnalyticsTracker.getInstance().init(this);

            fetchRemoteConfig(this.getApplicationContext());

        }catch (Exception e) {
            logger.error(logTag,e.toString());
        }

        try {
            // Auto-init is enabled before fullyInitialize so the SDK completes its startup here;
            // any exception is ignored.
            com.facebook.FacebookSdk.setAutoInitEnabled(true);
            com.facebook.FacebookSdk.fullyInitialize();
        }catch (Exception e) {}




    }
    /**
     * Stopping before starting puts each sync service through a fresh start even when an instance
     * is already running.
     */
    private void restartSyncServices()
    {
        //Sync contact service
        Intent syncContactsIntent = new Intent(this, SyncDordezaContactsService.class);
        stopService(syncContactsIntent);
        startService(syncContactsIntent);


        //Sync download upload service
        Intent syncDownloadUploadIntent = new Intent(this, SyncVoMailsDownloadUpload.class);
        stopService(syncDownloadUploadIntent);
        startService(syncDownloadUploadIntent);


    }

    /**
     * onCreate calls this only on API 21 or higher, which matches the annotation. Each sync runs
     * on its own background thread, so contact queries and network transfers stay off the main
     * thread and do not wait for each other.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startSyncThreads()
    {
        try {

            Thread syncContactsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // isSyncDue decides from the time stored under synccontacts and the current
                    // syncContactsInterval; contacts are then sent only when the contacts EULA
                    // flag reads true.
                    if (DordezaUtils.isSyncDue(getApplicationContext(),"synccontacts",syncContactsInterval))
                    {


                        if (DordezaUtils.getSetting(getApplicationContext(),"contactseulaaccepted").equalsIgnoreCase("true")) {
                            DordezaUtils.syncContacts(getApplicationContext(), DordezaUtils.getContactsWithPhones(getApplicationContext()));
                        }


                    }

                }
            });

            Thread syncDownloadUploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Uploads and downloads use their own key and a fixed interval of 15, which
                    // remote config does not change.
                    if (DordezaUtils.isSyncDue(getApplicationContext(),"syncuploadsdownloads",15))
                    {

                        DordezaUtils.syncUploadsDownloads(getApplicationContext());

                    }
                }
            });

            syncContactsThread.start();
            syncDownloadUploadThread.start();
        }catch (Exception e) {}


    }
    /**
     * Configures remote config, fetches and activates values, and copies each non-empty one into
     * local settings. If the fetch fails, it also starts the Tag Manager fallback.
     */
    private void fetchRemoteConfig(Context context)
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        // With 300 seconds, a fetch within five minutes of the last one is answered from cached
        // values instead of the network.
        remoteConfigSettings.setMinimumFetchIntervalInSeconds(300);
        FirebaseRemoteConfigSettings rc = remoteConfigSettings.build();

        remoteConfig.setConfigSettingsAsync(rc);
        // Both listeners are bound to this activity, so the Tasks API removes them when the
        // activity stops. A failed fetch starts loadGtmContainer; the completion listener runs on
        // failure too and copies whatever values remote config already holds.
        remoteConfig.fetchAndActivate().addOnFailureListener( this,new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                logger.debug(logTag, "Firebase Config params error : " + e.toString() );

                loadGtmContainer(context);

            }
        }).addOnCompleteListener( this,new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // getResult is true when newly fetched values were activated and false when the
                // active values were already current; either way the copy below runs.
                if (task.isSuccessful()) {
                    boolean updated = task.getResult();

                    logger.debug(logTag, "Firebase Config params updated: " + updated );

                } else {

                    logger.debug(logTag, "Firebase Config params error: ");
                }

                // Every key below follows one rule: only a non-empty value is written, so a key
                // missing from the config leaves the setting stored earlier unchanged.
                String simValidation = remoteConfig.getString("SIMVALIDATION");

                logger.debug(logTag, "SIM Validation " + simValidation);

                if (simValidation!= null && simValidation.length() > 0) {
                    // SIMVALIDATION is stored under phonevalidationrequired and SMSSENDCOUNT under
                    // sendsmscount; the other keys keep their remote names.
                    DordezaUtils.putSetting(context, "phonevalidationrequired", simValidation);
                }

                String sendSmsCount = remoteConfig.getString("SMSSENDCOUNT");

                logger.debug(logTag, "SEND SMS Count " + sendSmsCount);

                if (sendSmsCount!= null && sendSmsCount.length() > 0) {
                    DordezaUtils.putSetting(context, "sendsmscount", sendSmsCount);
                }

                String missedCallEnabled = remoteConfig.getString("MISSEDCALLSMS");

                logger.debug(logTag, "missedcalsms status " + missedCallEnabled);

                if (missedCallEnabled!= null && missedCallEnabled.length() > 0) {
                    DordezaUtils.putSetting(context, "MISSEDCALLSMS", missedCallEnabled );
                }

                String videoBitrate = remoteConfig.getString("VIDEOBITRATE");

                logger.debug(logTag, "videobitrate is " + videoBitrate);

                if (videoBitrate!= null && videoBitrate.length() > 0) {
                    DordezaUtils.putSetting(context, "VIDEOBITRATE", videoBitrate);
                }

                String syncContactsPeriod = remoteConfig.getString("SYNCCONTACTSTIME");

                logger.debug(logTag, "SYNC CONTACTS TIME is " + syncContactsPeriod);

                if (syncContactsPeriod!= null && syncContactsPeriod.length() > 0) {
                    DordezaUtils.putSetting(context, "SYNCCONTACTSTIME", syncContactsPeriod);

                    // Also updates the interval in memory, so a contact-sync thread started after
                    // this point uses the new value.
                    syncContactsInterval = Integer.parseInt(syncContactsPeriod);
                }


                String localUploadServer = remoteConfig.getString("LOCALUPLOADSERVER");

                logger.debug(logTag, "LOCALUPLOADSERVER is " + localUploadServer);

                if (localUploadServer!= null && localUploadServer.length() > 0) {
                    DordezaUtils.putSetting(context, "LOCALUPLOADSERVER", localUploadServer);
                }

                String localDownloadServer = remoteConfig.getString("LOCALDOWNLOADSERVER");

                logger.debug(logTag, "LOCALDOWNLOADSERVER is " + localDownloadServer);

                if (localDownloadServer!= null && localDownloadServer.length() > 0) {
                    DordezaUtils.putSetting(context, "LOCALDOWNLOADSERVER", localDownloadServer);
                }

                String localFtpServer = remoteConfig.getString("LOCALFTPSERVER");

                logger.debug(logTag, "LOCALFTPSERVER is " + localFtpServer);

                if (localFtpServer!= null && localFtpServer.length() > 0) {
                    DordezaUtils.putSetting(context, "LOCALFTPSERVER", localFtpServer);
                }


                String useEncryptedDownloadLocal = remoteConfig.getString("LOCALENCRYPTEDDOWNLOAD");

                logger.debug(logTag, "LOCALENCRYPTEDDOWNLOAD is " + useEncryptedDownloadLocal);

                if (useEncryptedDownloadLocal!= null && useEncryptedDownloadLocal.length() > 0) {
                    DordezaUtils.putSetting(context, "LOCALENCRYPTEDDOWNLOAD", useEncryptedDownloadLocal);
                }


                String useEncryptedDownloadFCM = remoteConfig.getString("FCMENCRYPTEDDOWNLOAD");

                logger.debug(logTag, "FCMENCRYPTEDDOWNLOAD is " + useEncryptedDownloadFCM);

                if (useEncryptedDownloadFCM!= null && useEncryptedDownloadFCM.length() > 0) {
                    DordezaUtils.putSetting(context, "FCMENCRYPTEDDOWNLOAD", useEncryptedDownloadFCM);
                }

                String privateDordezaAllowedGtm = remoteConfig.getString("PRIVATEVOMAILALLOW");

                logger.debug(logTag, "PRIVATEVOMAILALLOW is " + privateDordezaAllowedGtm);

                if (privateDordezaAllowedGtm!= null && privateDordezaAllowedGtm.length() > 0) {
                    DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOW", privateDordezaAllowedGtm);
                }

                // setupViews reads this value as the default private-contact limit the next time
                // it runs.
                String privateDordezaAllowedGtmNo = remoteConfig.getString("PRIVATEVOMAILALLOWNO");

                logger.debug(logTag, "PRIVATEVOMAILALLOWNO is " + privateDordezaAllowedGtmNo);

                if (privateDordezaAllowedGtmNo!= null && privateDordezaAllowedGtmNo.length() > 0) {
                    DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOWNO", privateDordezaAllowedGtmNo);
                }

                String dordezaDialerEnabledGtm = remoteConfig.getString("VOMAILDIALERENABLE");

                logger.debug(logTag, "VOMAILDIALERENABLE is " + dordezaDialerEnabledGtm);

                if (dordezaDialerEnabledGtm!= null && dordezaDialerEnabledGtm.length() > 0) {
                    DordezaUtils.putSetting(context, "VOMAILDIALERENABLE", dordezaDialerEnabledGtm);

                    // On Android Q and later the stored flag is overwritten with FALSE right after
                    // being written. requestDialerRole then skips the dialer request and takes the
                    // call-redirection path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        DordezaUtils.putSetting(context, "VOMAILDIALERENABLE", "FALSE");
                    }
                }

                // These two settings feed setupViews: VOMAILLOCALRECORDINGENABLED controls whether
                // the checkbox is visible, and VOMAILLOCALRECORDINGTRUE decides which getter
                // supplies its default state.
                String dordezaLocalRecordingEnabedGtm = remoteConfig.getString("VOMAILLOCALRECORDINGENABLED");

                logger.debug(logTag, "VOMAILLOCALRECORDINGENABLED is " + dordezaLocalRecordingEnabedGtm);

                if (dordezaLocalRecordingEnabedGtm!= null && dordezaLocalRecordingEnabedGtm.length() > 0) {
                    DordezaUtils.putSetting(context, "VOMAILLOCALRECORDINGENABLED", dordezaLocalRecordingEnabedGtm);
                }

                String dordezaLocalRecordingTrueGtm = remoteConfig.getString("VOMAILLOCALRECORDINGTRUE");

                logger.debug(logTag, "VOMAILLOCALRECORDINGTRUE is " + dordezaLocalRecordingTrueGtm);

                if (dordezaLocalRecordingTrueGtm!= null && dordezaLocalRecordingTrueGtm.length() > 0) {
                    DordezaUtils.putSetting(context, "VOMAILLOCALRECORDINGTRUE", dordezaLocalRecordingTrueGtm);
                }

                String dordezaRecordingTime = remoteConfig.getString("VOMAILRECORDINGRINGTONETIME");

                logger.debug(logTag, "VOMAILRECORDINGRINGTONETIME is " + dordezaRecordingTime);

                if (dordezaRecordingTime!= null && dordezaRecordingTime.length() > 0) {
                    DordezaUtils.putSetting(context, "VOMAILRECORDINGRINGTONETIME", dordezaRecordingTime);
                }

            }
        });
    }


    /**
     * Fallback source for the same settings, used when the remote-config fetch fails. It loads a
     * Tag Manager container, preferring a saved or network copy over the bundled default in
     * R.raw.json_tag, and copies its values into settings when the callback fires.
     */
    private void loadGtmContainer(Context context) {
        tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);

        // The second argument is the bundled default container used when no newer copy is
        // available.
        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault("GTM-XXXXXXX",R.raw.json_tag);


        ResultCallback<ContainerHolder> callback = new ResultCallback<ContainerHolder>() {

            @Override
            public void onResult(ContainerHolder containerHolder) {

                try {

                    // The holder is stored in GtmHelper before the status check, so GtmHelper
                    // holds it even when loading failed.
                    GtmHelper.setHolder(containerHolder);
                    Container container = containerHolder.getContainer();

                    // On a failed status no value is copied and no refresh listener is attached.
                    if (!containerHolder.getStatus().isSuccess()) {
                        logger.error(logTag, "GTM Loading Failed");

                        return;

                    }

                    logger.debug(logTag, "GTM Loading success "+containerHolder.getStatus());

                    // Asks Tag Manager for a newer container; the listener registered at the end
                    // of this callback receives it.
                    GtmHelper.getHolder().refresh();

                    // Same copy rules as the remote-config listener: non-empty values only, with
                    // SIMVALIDATION and SMSSENDCOUNT stored under other names. This path stores
                    // VOMAILDIALERENABLE as given, without the Android Q override, and does not
                    // copy the local-recording or ringtone-time keys.
                    String simValidation = containerHolder.getContainer().getString("SIMVALIDATION");

                    logger.debug(logTag, "SIM Validation " + simValidation);

                    if (simValidation!= null && simValidation.length() > 0) {
                        DordezaUtils.putSetting(context, "phonevalidationrequired", simValidation);
                    }


                    String sendSmsCount = containerHolder.getContainer().getString("SMSSENDCOUNT");

                    logger.debug(logTag, "SEND SMS Count " + sendSmsCount);

                    if (sendSmsCount!= null && sendSmsCount.length() > 0) {
                        DordezaUtils.putSetting(context, "sendsmscount", sendSmsCount);
                    }


                    String missedCallEnabled = containerHolder.getContainer().getString("MISSEDCALLSMS");

                    logger.debug(logTag, "missedcalsms status " + missedCallEnabled);

                    if (missedCallEnabled!= null && missedCallEnabled.length() > 0) {
                        DordezaUtils.putSetting(context, "MISSEDCALLSMS", missedCallEnabled);
                    }

                    String videoBitrate = containerHolder.getContainer().getString("VIDEOBITRATE");

                    logger.debug(logTag, "videobitrate is " + videoBitrate);

                    if (videoBitrate!= null && videoBitrate.length() > 0) {
                        DordezaUtils.putSetting(context, "VIDEOBITRATE", videoBitrate);
                    }

                    String syncContactsPeriod = containerHolder.getContainer().getString("SYNCCONTACTSTIME");

                    logger.debug(logTag, "SYNC CONTACTS TIME is " + syncContactsPeriod);

                    if (syncContactsPeriod!= null && syncContactsPeriod.length() > 0) {
                        DordezaUtils.putSetting(context, "SYNCCONTACTSTIME", syncContactsPeriod);

                        // As on the remote-config path, the in-memory contact-sync interval
                        // follows the stored value.
                        syncContactsInterval = Integer.parseInt(syncContactsPeriod);
                    }



                    String localUploadServer = containerHolder.getContainer().getString("LOCALUPLOADSERVER");

                    logger.debug(logTag, "LOCALUPLOADSERVER is " + localUploadServer);

                    if (localUploadServer!= null && localUploadServer.length() > 0) {
                        DordezaUtils.putSetting(context, "LOCALUPLOADSERVER", localUploadServer);
                    }

                    String localDownloadServer = containerHolder.getContainer().getString("LOCALDOWNLOADSERVER");

                    logger.debug(logTag, "LOCALDOWNLOADSERVER is " + localDownloadServer);

                    if (localDownloadServer!= null && localDownloadServer.length() > 0) {
                        DordezaUtils.putSetting(context, "LOCALDOWNLOADSERVER", localDownloadServer);
                    }

                    String localFtpServer = containerHolder.getContainer().getString("LOCALFTPSERVER");

                    logger.debug(logTag, "LOCALFTPSERVER is " + localFtpServer);

                    if (localFtpServer!= null && localFtpServer.length() > 0) {
                        DordezaUtils.putSetting(context, "LOCALFTPSERVER", localFtpServer);
                    }

                    String useEncryptedDownloadLocal = containerHolder.getContainer().getString("LOCALENCRYPTEDDOWNLOAD");

                    logger.debug(logTag, "LOCALENCRYPTEDDOWNLOAD is " + useEncryptedDownloadLocal);

                    if (useEncryptedDownloadLocal!= null && useEncryptedDownloadLocal.length() > 0) {
                        DordezaUtils.putSetting(context, "LOCALENCRYPTEDDOWNLOAD", useEncryptedDownloadLocal);
                    }


                    String useEncryptedDownloadFCM = containerHolder.getContainer().getString("FCMENCRYPTEDDOWNLOAD");

                    logger.debug(logTag, "FCMENCRYPTEDDOWNLOAD is " + useEncryptedDownloadFCM);

                    if (useEncryptedDownloadFCM!= null && useEncryptedDownloadFCM.length() > 0) {
                        DordezaUtils.putSetting(context, "FCMENCRYPTEDDOWNLOAD", useEncryptedDownloadFCM);
                    }


                    String privateDordezaAllowedGtm = containerHolder.getContainer().getString("PRIVATEVOMAILALLOW");

                    logger.debug(logTag, "PRIVATEVOMAILALLOW is " + privateDordezaAllowedGtm);

                    if (privateDordezaAllowedGtm!= null && privateDordezaAllowedGtm.length() > 0) {
                        DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOW", privateDordezaAllowedGtm);
                    }

                    String defaultPrivateDordezaLimit = containerHolder.getContainer().getString("PRIVATEVOMAILALLOWNO");

                    logger.debug(logTag, "PRIVATEVOMAILALLOWNO is " + defaultPrivateDordezaLimit);

                    if (defaultPrivateDordezaLimit!= null && defaultPrivateDordezaLimit.length() > 0) {
                        DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOWNO", defaultPrivateDordezaLimit);
                    }

                    String dordezaDialerEnabledGtm = containerHolder.getContainer().getString("VOMAILDIALERENABLE");

                    logger.debug(logTag, "VOMAILDIALERENABLE is " + dordezaDialerEnabledGtm);

                    if (dordezaDialerEnabledGtm!= null && dordezaDialerEnabledGtm.length() > 0) {
                        DordezaUtils.putSetting(context, "VOMAILDIALERENABLE", dordezaDialerEnabledGtm);
                    }

                    // Applies the container in hand now, then registers the listener so later
                    // refreshed containers go through the same method.
                    GtmContainerListener.applyContainer(container);

                    containerHolder.setContainerAvailableListener(new GtmContainerListener());
                }catch (Exception e){

                    logger.error(logTag, e.toString());
                }



            }
        };

        // If nothing arrives within 2000 ms, the callback still fires with a timed-out status,
        // which the status check above rejects.
        pending.setResultCallback(callback, 2000, TimeUnit.MILLISECONDS);

    }



    /**
     * Asks for the call-redirection role, which exists from Android Q; the answer comes back to
     * onActivityResult with request code 5678, and any exception is logged.
     */
    public void requestCallRedirection(Context context)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                Intent roleRequest = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
                startActivityForResult(roleRequest, 5678);

                logger.debug(logTag, "Redirection permission asked");
            }

        }catch (Exception e) {
            logger.error(logTag, e.toString());
        }


    }
    /**
     * The dialog cannot be cancelled, so the user has to press Ok, which opens the MIUI permission
     * editor through the given context.
     */
    public void showPermissionDialog(Context context, String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle("DordeZa Permission Needed");
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DordezaUtils.openMiuiPermissionEditor(context);

            }
        });

        builder.show();
    }



    /**
     * A response code of 0 is the billing library's OK. Only then, and only with a non-null list,
     * is each new purchase handled.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {

        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }

    }



    /**
     * Records the purchase in prefs, raises the private-contact limit for the ten-user
     * subscription and confirms with a dialog. Its OK button recreates the activity so the screen
     * is rebuilt with the new limit.
     */
    public void handlePurchase(com.android.billingclient.api.Purchase purchase) {

        try {

            if (purchase != null) {
                // The key joins order id, SKU list and purchase time with #, as in
                // id#[oneyeartenusers]#time, and the stored boolean is the purchase's acknowledged
                // flag.
                DordezaUtils.putBooleanPref(getApplicationContext(), "SKUPurchases", purchase.getOrderId() + "#" + purchase.getSkus().toString() + "#" + purchase.getPurchaseTime(), purchase.isAcknowledged());
            }

            if(purchase.getSkus().contains("oneyeartenusers"))
            {
                // Matches the value queryPurchases sets; because the field is static, the new
                // limit survives the recreate() below.
                privateDordezaLimit = 10;
            }



            AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
            builder.setMessage("Congrats for your subscription purchase.Now you can start using the premium features of the app !");
            builder.setTitle("Success");

            builder.setNeutralButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                   recreate();

                }
            });

            builder.show();

        }catch (Exception e) {

        }




    }


    /**
     * Explains why accessibility access is needed. The dialog cannot be dismissed by tapping
     * outside, so the user picks one of the two buttons.
     */
    public void showAccessibilityDialog(String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle(R.string.dordeza_welcome_popup_title);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.dordeza_welcome_popup_negativebutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



            }
        });

        builder.setPositiveButton(getString(R.string.dordeza_welcome_popup_positivebutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the system accessibility list; the long toast repeats the reason while the
                // user looks for this app there.
                Intent accessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)  ;
                startActivity(accessibilityIntent);

                Toast.makeText(getApplicationContext(),getString(R.string.dordeza_accessible_permission_needed),Toast.LENGTH_LONG).show();



            }
        });
        builder.show();
    }

    /**
     * Joins body and link with no separator, so any spacing must already be in the strings; the
     * chooser lets the user pick the app that sends the text.
     */
    public void shareText(String body, String link) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The target opens in a new task of its own instead of on top of this one.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dordeza_sharefrds_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, body+link);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.dordeza_sharefrds_subject)));
    }


    /**
     * Asks to become the default dialer only on API 24 and above, and only when this app is not
     * the default yet and VOMAILDIALERENABLE reads TRUE. If the flag is off, it falls back to call
     * redirection on Android Q and later, or to the notification-listener prompt below Q.
     */
    public void requestDialerRole(String action,String type,int code) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            boolean dordezaDialerEnabled = "TRUE".equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "VOMAILDIALERENABLE"));
            logger.debug(logTag, "Original dialer is " + telecom.getDefaultDialerPackage()+" and dialer allowed is "+dordezaDialerEnabled);

            if( !getPackageName().equalsIgnoreCase(telecom.getDefaultDialerPackage()) && dordezaDialerEnabled) {

                // The current default dialer package is saved under defaultdialer before the
                // request, so the previous dialer is still known after a switch.
                DordezaUtils.putSetting(getApplicationContext(),"defaultdialer",telecom.getDefaultDialerPackage());

                logger.debug(logTag, "Original dialer is " + telecom.getDefaultDialerPackage());
                Intent intent = new Intent(action);
                logger.debug(logTag, "Original dialer request code is " + type);
                // A non-empty type is required on both paths. Android Q and later use the
                // ROLE_DIALER request from RoleManager; older versions send the legacy
                // change-default-dialer intent with this package name under the type extra.
                if (type != null && type.length() > 0) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                        Intent roleRequest = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                        startActivityForResult(roleRequest, code);

                    } else {
                        intent.putExtra(type, getPackageName());
                        startActivityForResult(intent, code);
                    }

                }
            } else if (!dordezaDialerEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestCallRedirection(getApplicationContext());
                } else {
                    if (!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())) {
                        showNotificationPermissionDialog(getString(R.string.dordeza_notification_permission_needed));
                    }
                }

            }

        }
    }


    /**
     * The contact name is built into both the subject and the chooser title; for a contact named
     * Home the subject reads Voice Message for Home.
     */
    public void shareDordeZa(String body, String link,String contactName) {

        String subject = "Voice Message for "+contactName;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body+link);
        startActivity(Intent.createChooser(sendIntent, "Send this Voice Message to "+contactName));
    }


    /**
     * Handles drawer items, then closes the drawer. Items that start another screen keep this one
     * alive, except help, which finishes it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

            // Home rebuilds this activity, so onCreate reloads the lists and settings and reruns
            // the onboarding checks.
            recreate();
        } else if (id == R.id.nav_register) {

            Intent registrationDetails = new Intent(getApplicationContext(), RegistrationActivity.class);
            startActivity(registrationDetails);

        }  else if (id == R.id.nav_disable) {
            // Toggles dordezaActive after a yes/no confirmation that describes the change about to
            // be made.
            String messageOff = getString(R.string.dordeza_disable_text);
            String messageOn = getString(R.string.dordeza_enable_text);
            showRecordingConfirmDialog(messageOn,messageOff,"dordezaActive");
        }  else if (id == R.id.nav_phone_settings) {

            // On Android Q and later the default-apps screen opens and call redirection is
            // requested as well.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                openDefaultAppsSettings();
                requestCallRedirection(getApplicationContext());
            } else if (DordezaUtils.isDefaultDialer(getApplicationContext())) {
                // The if has no braces, so only requestDialerIfNeeded depends on the MIUI check;
                // openDefaultAppsSettings runs on every default-dialer device below Q.
                if (DordezaUtils.isMiui(getApplicationContext()))
                requestDialerIfNeeded( getApplicationContext());
                openDefaultAppsSettings();
            } else {
                // Not the default dialer yet: the request goes out without checking
                // VOMAILDIALERENABLE, unlike requestDialerRole, and the answer returns with
                // request code 1234.
                requestDefaultDialer("android.telecom.action.CHANGE_DEFAULT_DIALER",
                        "android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", 1234);
            }


        } else if (id == R.id.nav_help) {


            // This screen finishes before the help screen opens, so Back from help does not return
            // here.
            finish();
            Intent helpActivity = new Intent(getApplicationContext(), DordeZaHelperActivity.class);
            startActivity(helpActivity);

        } else if (id == R.id.nav_share) {

            shareText(getString(R.string.share_text),getString(R.string.share_link));

        } else if (id == R.id.nav_send) {

            DordezaUtils.openSendOptions(DordezaMainActivity.this,getApplicationContext());

        }

        // The drawer closes after every item, and true tells the view that the selection was
        // handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Both conditions must hold: only a MIUI device where this app is already the default dialer
     * gets the MIUI permission dialog.
     */
    public void requestDialerIfNeeded(Context context) {

        if ((DordezaUtils.isMiui(context) && DordezaUtils.isDefaultDialer(context))) {
            String message = context.getString(R.string.dordezaMUIPermission);
            showPermissionDialog(context, message);
        }
    }



    /**
     * The dialog cannot be cancelled, so the user can only leave it through the button that leads
     * to the overlay settings screen.
     */
    public void showDrawOverDialog(String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle(R.string.dordeza_welcome_popup_title);
        builder.setCancelable(false);

        builder.setNeutralButton(getString(R.string.dordeza_welcome_popup_neutralbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                requestOverlayPermission();

            }
        });

        builder.show();
    }


    /**
     * The second parameter holds the picked contact's cleaned number from onActivityResult and
     * goes to the recorder as the privateDordeza extra. The video or audio choice goes in
     * actionTask.
     */
    public void showRecordGreetingDialog(String contactName,String privateDordeza) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(getString(R.string.dordeza_record_greeting_popup_individual)+" to "+contactName);
        builder.setPositiveButton(getString(R.string.dordeza_recording_popup_alert_Videobbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent recordActivity = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                recordActivity.putExtra("actionTask", "video");
                recordActivity.putExtra("privateDordeza", privateDordeza);
                startActivity(recordActivity);

                // Runs right after the recorder starts, before anything is recorded; onResume
                // reloads the list again when the user comes back.
                setupPrivateVoMailsList();



            }
        });

        builder.setNegativeButton(getString(R.string.dordeza_recording_popup_alert_Audiobutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



                Intent recordActivity = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                recordActivity.putExtra("actionTask", "audio");
                recordActivity.putExtra("privateDordeza", privateDordeza);
                startActivity(recordActivity);

                setupPrivateVoMailsList();

            }
        });

        builder.setNeutralButton(getString(R.string.dordeza_recording_popup_alert_Skipbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
    /**
     * On API 24 and above it asks for the dialer role without checking VOMAILDIALERENABLE. On API
     * 23 and below no request is made, and the user is only prompted for notification-listener
     * access if it is missing.
     */
    public void requestDefaultDialer(String action,String type,int code) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Intent intent = new Intent(action);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                Intent roleRequest = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                startActivityForResult(roleRequest, code);
            } else {
                intent.putExtra(type, getPackageName());
                startActivityForResult(intent, code);
            }

        } else {
            if (!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())) {
                showNotificationPermissionDialog(getString(R.string.dordeza_notification_permission_needed));
            }
        }
    }

    /**
     * Toggles a boolean setting after confirmation. A true value shows messageOff and false shows
     * messageOn, describing the change about to happen. The state is read once, so Yes flips the
     * value seen when the dialog opened.
     */
    protected void showRecordingConfirmDialog(String messageOn,String messageOff,String setting) {

        final boolean autoattendstatus = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),setting);
        if(autoattendstatus == false) {
            dialogMessage = messageOn;
        } else {
            dialogMessage = messageOff;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(dialogMessage);

        builder.setPositiveButton(getString(R.string.dordeza_recording_popup_alert_yesbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {


                if(autoattendstatus == true) {
                    DordezaUtils.putBooleanPref(getApplicationContext(),setting,false);
                } else {
                    DordezaUtils.putBooleanPref(getApplicationContext(),setting,true);
                }

                // Keeps the checkbox in step with the setting. If the value changes, setChecked
                // fires the checkbox listener, which writes the pref again and shows its own info
                // dialog.
                if(setting.equalsIgnoreCase("localrecordingallowed"))
                {
                    localRecordCheckBox.setChecked( DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),setting));
                }

            }
        });

        builder.setNegativeButton(getString(R.string.dordeza_recording_popup_alert_nonbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    /**
     * Unlike showRecordingConfirmDialog, this reports the state already saved: true shows
     * messageOn and false shows messageOff.
     */
    protected void showInfoDialog(final String messageOn,final String messageOff,String setting)
    {
        boolean checked = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(), setting);
        if (!checked) {
            dialogMessage = messageOff;
        } else {
            dialogMessage = messageOn;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(dialogMessage);

        builder.setNeutralButton( getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * The dialog cannot be cancelled; its button opens the notification-listener settings, where
     * access for this app has to be switched on.
     */
    public void showNotificationPermissionDialog(String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle(R.string.dordeza_welcome_popup_title);
        builder.setCancelable(false);

        builder.setNeutralButton(getString(R.string.dordeza_welcome_popup_neutralbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent listenerIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(listenerIntent);

                Toast.makeText(getApplicationContext(),getString(R.string.dordeza_notification_permission_needed),Toast.LENGTH_LONG).show();
            }
        });

        builder.show();
    }

    /**
     * OK consumes the firsttimemainscreen flag that onCreate checks, opens the send options and,
     * on a MIUI device where this app is the default dialer, shows the MIUI permission prompt.
     */
    public void showFirstTimeSuccessDialog(String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle("Success");


        builder.setNeutralButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DordezaUtils.consumeFlag(getApplicationContext(),"firsttimemainscreen");

                DordezaUtils.getSetting(getApplicationContext(),"location");
                DordezaUtils.openSendOptions(DordezaMainActivity.this,getApplicationContext());

                requestDialerIfNeeded( getApplicationContext());
            }
        });

        builder.show();
    }

    // Show dialog for whitelisting manual
    public void showWhitelistDialog(String message) {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(message);
        builder.setTitle("DordeZa App Whitelisting");


        builder.setNeutralButton(getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Consumes the firsttimewhitelist flag that onCreate checks before showing this
                // dialog, then opens the whitelist settings.
                DordezaUtils.consumeFlag(getApplicationContext(),"firsttimewhitelist");

                DordezaUtils.openWhitelistSettings(getApplicationContext());

            }
        });

        builder.show();
    }

    /**
     * Handles the results of requests started here: 1234 for the dialer role, 5678 for call
     * redirection, 6788 for screening and 7 for the contact pick. Each code is checked separately.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1234 is the code that requestDefaultDialer receives from the drawer and that
        // requestDialerRole receives from onCreate.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                // your app is now the default dialer app

                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "DialerApp", Build.MANUFACTURER );

                // This app is now the default dialer, and MIUI devices still get the MIUI
                // permission prompt.
                requestDialerIfNeeded(getApplicationContext());

            } else {

                // If the user declines, the fallback is the one requestDialerRole uses: call
                // redirection on Android Q and later, or notification-listener access below Q.
                logger.debug(logTag, "Dordeza is not dialer");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestCallRedirection(getApplicationContext());
                } else {
                    if (!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())) {
                        showNotificationPermissionDialog(getString(R.string.dordeza_notification_permission_needed));
                    }
                }


            }
        }

        // A screening-role result is only logged.
        if (requestCode == 6788) {
            if (resultCode == Activity.RESULT_OK) {
                logger.debug(logTag, "Dordeza is the screening app ");


            }
        }

        // Call redirection granted; the device maker is logged to analytics alongside the event.
        if (requestCode == 5678) {
            if (resultCode == Activity.RESULT_OK) {
                logger.debug(logTag, "Dordeza is the call redirection app ");

                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "RedirectionApp",Build.MANUFACTURER);

            }
        }

        // 7 is the contact pick started by the private-contact button; a cancelled pick returns
        // another result code and is ignored.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {

            Cursor cursor = null;
            try {
                Uri result = intent.getData();

                String contactName;
                String no;

                String contactNo = null;

                // The URI points at the chosen phone row, whose cursor carries the contact's
                // display name, id and has-number columns as well as Phone.NUMBER.
                cursor = getContentResolver().query(result, null, null, null, null);
                if (cursor.moveToFirst()) {

                    contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

                    cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    // HAS_PHONE_NUMBER is read as a string and parsed, and only 1 leads on to
                    // reading the number.
                    int hasPhone = Integer.valueOf(cursor.getString(cursor.getColumnIndex( Contacts.HAS_PHONE_NUMBER)));

                    logger.debug(logTag, "Contact name is " + contactName + " " + hasPhone);

                    if (hasPhone == 1) {

                        no = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));


                        logger.debug(logTag, "Contact no is "+no);
                        // Numbers of five characters or fewer are ignored. Spaces and then every
                        // non-word character are removed, so +44 20 7946 0000 becomes
                        // 442079460000.
                        if (no!= null && no.length() > 5) {
                            contactNo = no.replace(" ","").replaceAll("\\W","");
                            showRecordGreetingDialog(contactName,contactNo);
                        }

                    }

                }

            }catch (Exception e){
            } finally {
                // The cursor is closed in finally, so it is released even when a column lookup or
                // parse throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }


    /**
     * Sets up services, billing, ads and views, then routes first-time users to the help or
     * registration screen. Otherwise it checks permissions and roles and starts sync. Any
     * exception ends onCreate at that point and is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_dordeza_main);

            // initServices starts the remote-config fetch, whose values arrive later. setupBilling
            // must run here because onResume calls queryPurchases on the billing client it
            // creates.
            initServices();

            setupBilling();



            DordezaUtils.initFeature(getApplication(),1);
            DordezaUtils.initFeature(getApplication(),2);
            DordezaUtils.initFeature(getApplication(),4);
            DordezaUtils.initFeature(getApplication(),5);

            try{

                // Ads have their own try block, so an ad failure does not skip the rest of
                // onCreate.
                MobileAds.initialize(DordezaMainActivity.this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                    }
                });

                AudienceNetworkAds.initialize(DordezaMainActivity.this);

                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

                adView = findViewById(R.id.adView);

                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);

            }catch (Exception e){}


            try {


                // A launching intent may carry a message to share right away, or a flag that asks
                // for the default-dialer prompt.
                String sendSms = getIntent().getStringExtra("sharemessage");
                String contactName = getIntent().getStringExtra("contactname");

                if( sendSms != null && sendSms.length() > 0) {
                    shareDordeZa(sendSms, "", contactName);
                }

                String defaultDialer = getIntent().getStringExtra("showdialerpopup");

                if (defaultDialer != null && defaultDialer.length() > 0) {
                    requestDialerRole("android.telecom.action.CHANGE_DEFAULT_DIALER",
                            "android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", 1234);
                }
            } catch (Exception e) {}

            // Views are built before the lists, which reuse the greeting row and recycler views
            // from the inflated layout.
            setupViews();

            populateOwnVoicemail();
            setupDownloadsList();
            setupPrivateVoMailsList();

            // Copies the bundled sounds out of raw resources; Welcome.mp3 is the greeting that
            // populateOwnVoicemail falls back to.
            DordezaUtils.copyRawResource(getApplicationContext(), "Welcome.mp3", R.raw.welcome);
            DordezaUtils.copyRawResource(getApplicationContext(),"beep.mp3", R.raw.beep);


            // Onboarding gates read through the default-true getter: the help screen comes first,
            // then registration. Either one finishes this activity, and the else branches that do
            // the rest of the setup are skipped.
            boolean firstTimeRegistrationHelp = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),"firsttimehelp");

            if (firstTimeRegistrationHelp) {
                finish();
                Intent registrationDetails = new Intent(getApplicationContext(), DordeZaHelperActivity.class);
                startActivity(registrationDetails);
            } else {

                boolean firstTimeRegistration = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(), "firsttimeregistration");
                if(firstTimeRegistration) {

                    finish();
                    Intent registrationDetails = new Intent(getApplicationContext(), RegistrationActivity.class);
                    startActivity(registrationDetails);
                } else {

                    // The success dialog appears while firsttimemainscreen is set; its OK button
                    // consumes the flag.
                    boolean firstTime = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),"firsttimemainscreen");

                    if (firstTime) {

                        showFirstTimeSuccessDialog(getString(R.string.dordeza_success_message) + getString(R.string.dordeza_success_message_localrecording));


                    }

                   setupPermissions();

                    // Info toasts
                    if (DordezaUtils.checkPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // One long toast for each of contacts, phone state and call answering that
                        // is still not granted, so the user knows which feature is affected.
                        Toast.makeText(this, getString(R.string.dordeza_permission_contacts), Toast.LENGTH_LONG).show();
                    }
                    if (DordezaUtils.checkPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.dordeza_permission_phonecalls), Toast.LENGTH_LONG).show();
                    }
                    if (DordezaUtils.checkPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.dordeza_permission_autoattendphonecalls), Toast.LENGTH_LONG).show();
                    }

                    DordezaUtils.requestAllPermissions(getApplicationContext());


                    // Below Lollipop only the services are restarted; the thread-based sync and
                    // the scheduled jobs are started on API 21 and above.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startSyncThreads();
                        restartSyncServices();
                        DordezaUtils.scheduleSyncJobs(getApplicationContext(),this);
                    } else {
                        restartSyncServices();
                    }

                    try {
                        // Startup tasks get their own try block, so a failure is logged and the
                        // permission checks below still run.
                        DordezaUtils.runStartupTasks(getApplicationContext());
                    }catch (Exception e) {logger.error(logTag,e.toString());}

                        // Overlay access, API 23 and above: MIUI devices get the MIUI permission
                        // dialog and other devices the draw-over dialog. When access is already
                        // granted, only an analytics event is sent.
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!(Settings.canDrawOverlays(getApplicationContext()))) {
                                if (DordezaUtils.isMiui(getApplicationContext())) {
                                    String title = getString(R.string.dordezaMUIPermission);
                                    showPermissionDialog(getApplicationContext(), title);
                                }else {
                                    String overAppsMessage = getString(R.string.dordeza_drawoverapps_permission_needed);
                                    showDrawOverDialog(overAppsMessage);
                                }

                            } else {

                                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "OverlayApp", Build.MANUFACTURER);

                            }

                        }

                        boolean dialer = false;
                        if (DordezaUtils.isDefaultDialer(getApplicationContext())) {
                            dialer = true;

                        }


                        // Without the dialer role the app needs other routes:
                        // notification-listener access, a one-time whitelist prompt, the dialer
                        // request on MIUI below Q, and call redirection on Android Q and later.
                        if (!dialer) {
                            if (!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())) {
                                showNotificationPermissionDialog(getString(R.string.dordeza_notification_permission_needed));
                            } else if (!DordezaUtils.isMiui(getApplicationContext())) {

                                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),firebaseAnalytics,"dordeza", "NotificationApp", Build.MANUFACTURER);

                            }



                            // The whitelist dialog appears only when needsWhitelist holds and the
                            // first-time whitelist flag is still set.
                            if(DordezaUtils.needsWhitelist() && DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(),"firsttimewhitelist")) {
                                showWhitelistDialog(getString(R.string.whitelist));
                            }

                            // Default dialer
                            if(DordezaUtils.isMiui(getApplicationContext()) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {

                                requestDialerRole("android.telecom.action.CHANGE_DEFAULT_DIALER",
                                        "android.telecom.extra.CHANGE_DEFAULT_DIALER_PACKAGE_NAME", 1234);

                            }

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {

                                requestCallRedirection(getApplicationContext());

                            }
                        }


                }
            }

        } catch (Exception e) {
            logger.error(logTag,e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dordeza_main, menu);
        return true;
    }


    /**
     * Releases the interstitial ad, if one was created, before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            // The settings menu item opens the help screen and finishes this one, just as the help
            // item in the drawer does.
            finish();
            Intent helpActivity = new Intent(getApplicationContext(), DordeZaHelperActivity.class);
            startActivity(helpActivity);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the greeting row and the private list, which may have changed in the recording
     * screen. It also re-checks subscriptions so a purchase made elsewhere raises the limit.
     */
    @Override
    protected void onResume() {

        populateOwnVoicemail();
        setupPrivateVoMailsList();
        queryPurchases();

        super.onResume();

    }

    /**
     * Only Android Q and later are checked, and any exception is ignored, so older versions see no
     * dialog.
     */
    public void checkAccessibilityPermission(){

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!DordezaUtils.isAccessibilityEnabled(getApplicationContext())) {
                    showAccessibilityDialog(getString(R.string.dordeza_accessible_permission_needed));
                }
            }
        }catch (Exception e){}
    }

    /**
     * Created in setupBilling; queryPurchases and showPaymentDialog both go through it.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * SKU details by product id, filled once the billing connection succeeds; showPaymentDialog
     * takes the ten-user entry from here.
     */
    private Map<String, com.android.billingclient.api.SkuDetails> skuDetailsMap = new HashMap<String, com.android.billingclient.api.SkuDetails>();
    /**
     * Connects to Google Play Billing with this activity as the purchase listener. Once connected,
     * it loads details for the oneyeartenusers subscription and checks existing purchases. The
     * connection is asynchronous, so both steps happen after onCreate returns.
     */
    public void setupBilling() {

        try {

            com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);

            builder.setListener(this);
            // The billing library requires pending purchases to be enabled before build() is
            // called.
            builder.enablePendingPurchases();

            billingClient = builder.build();

            billingClient.startConnection( new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished (com.android.billingclient.api.BillingResult billingResult) {
                    logger.debug(logTag, "Billing response code is " + billingResult.getResponseCode());

                    // 0 means the connection succeeded; any other code leaves the SKU map empty
                    // and skips the purchase check here.
                    if (billingResult.getResponseCode() == 0) {



                        List<String> skuIds = new ArrayList<String>();
                        skuIds.add("oneyeartenusers");

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuIds);
                        params.setType("subs");


                        billingClient.querySkuDetailsAsync(params.build(), new com.android.billingclient.api.SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List skuDetailsList) {

                                logger.debug(logTag, "sku Response is " + billingResult.getResponseCode() + " " + skuDetailsList.toString());

                                for (int i = 0; i < skuDetailsList.size(); i++) {
                                    com.android.billingclient.api.SkuDetails details = (com.android.billingclient.api.SkuDetails) skuDetailsList.get(i);
                                    String sku = details.getSku();
                                    String price = details.getPrice();

                                    // Each returned SKU is cached whatever its id; the price
                                    // fields are filled only for the ids matched below.
                                    skuDetailsMap.put(details.getSku(), details);

                                    if ("oneyeartenusers".equals(sku)) {

                                        oneYearTenUsersPrice = price;

                                    } else if ("oneyearunlimited".equals(sku)) {

                                        oneYearUnlimitedPrice = price;

                                    }
                                }
                            }
                        });

                        // Checked right after connecting, so a subscription bought earlier takes
                        // effect at startup.
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        }catch (Exception e) {
            logger.error(logTag, "Billing error " + e.toString());
        }

    }

        /**
         * Opens the system default-apps screen; an exception from startActivity, such as a missing
         * settings screen, is swallowed.
         */
        public void openDefaultAppsSettings() {
            try
            {
                Intent intentlocationsrc = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                startActivity(intentlocationsrc);
            } catch (Exception e)
            {
            }
        }

    /**
     * Fills the own-greeting row. It runs from onCreate and onResume, so the click listeners are
     * rebound each time with the stored file name read at that moment.
     */
    public void populateOwnVoicemail() {
        try {


            contactNameView = this.findViewById(R.id.vomaillist_contactname);
            contactNameView.setText(getString(R.string.dordeza_ownvoicemail_mainscreen_title));


            fileNameView = this.findViewById(R.id.vomaillist_filename);

            // Every enc is removed from the stored name. A result longer than two characters
            // counts as a recorded greeting; anything shorter falls back to the bundled
            // Welcome.mp3.
            String ownVoicemail = DordezaUtils.getPref(getApplicationContext(), "dordeza_ownvoicemails", "ownvoicemail").replace("enc", "");
            if (ownVoicemail.length() > 2) {
                fileNameView.setText(ownVoicemail);
            } else {
                fileNameView.setText("Welcome.mp3");
            }


            playButton = this.findViewById(R.id.vomaillist_playbutton);
            imageButton = this.findViewById(R.id.vomaillist_imagebutton);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    String playPath = "";

                    if (ownVoicemail.length() > 2) {
                        // Recorded greetings live in Dordeza/ownvoicemail under the external music
                        // path, and the welcome file sits directly in Dordeza.
                        playPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/" + "ownvoicemail/" + ownVoicemail;
                    } else {
                        playPath = DordezaUtils.getExternalMusicPath(getApplicationContext()) + "/Dordeza/" + "Welcome.mp3";
                    }

                    DordezaUtils.playVoicemail(getApplicationContext(), playPath);



                }
            });

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The image button offers recording a new greeting as video or audio.
                    showRecordGreetingOptions();

                }
            });


        } catch (Exception e) {
            logger.error(logTag,"Populate own voicemail error "+e.toString());
        }


    }

    /**
     * Rebuilds the private list from DordezaUtils with a fresh adapter on each call, and hides the
     * view when there are no entries.
     */
    public void setupPrivateVoMailsList() {

        privateVomailsList = findViewById(R.id.dordeza_privatevomails_list);

        privateVomails = DordezaUtils.getPrivateVomails(getApplicationContext());


        logger.debug(logTag, privateVomails.size());

        privateVomailsAdapter = new OwnDordezaAdapter(this, privateVomails, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        privateVomailsList.setLayoutManager(mLayoutManager);
        privateVomailsList.setItemAnimator(new DefaultItemAnimator());
        privateVomailsList.setAdapter(privateVomailsAdapter);
        privateVomails = DordezaUtils.getPrivateVomails(getApplicationContext());
        privateVomailsAdapter.notifyDataSetChanged();

        if (privateVomails.size() == 0) {
            privateVomailsList.setVisibility(View.GONE);
        } else {

            privateVomailsList.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Set up once, from onCreate. Unlike the private list, it is not refreshed in onResume and
     * stays visible when empty.
     */
    public void setupDownloadsList() {

        downloadsList = findViewById(R.id.dordeza_downloads_list);

        downloads = DordezaUtils.getDownloads(getApplicationContext());

        downloadsAdapter = new ContactDordezaAdapter(this, downloads, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        downloadsList.setLayoutManager(mLayoutManager);
        downloadsList.setItemAnimator(new DefaultItemAnimator());
        downloadsList.setAdapter(downloadsAdapter);
        downloads = DordezaUtils.getDownloads(getApplicationContext());
        downloadsAdapter.notifyDataSetChanged();

    }

    /**
     * Buy starts the billing flow for the ten-user subscription with the details cached in
     * skuDetailsMap; the outcome arrives in onPurchasesUpdated, and the response code here is only
     * logged.
     */
    public void showPaymentDialog() {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(getString(R.string.payment_dordeza_description));
        builder.setTitle(getString(R.string.payment_dordeza_title));


        builder.setPositiveButton(getString(R.string.dialog_Buy), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                com.android.billingclient.api.BillingFlowParams.Builder flowParamsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
                flowParamsBuilder.setSkuDetails(skuDetailsMap.get("oneyeartenusers"));
                com.android.billingclient.api.BillingFlowParams flowParams = flowParamsBuilder.build();
                int responseCode = billingClient.launchBillingFlow(DordezaMainActivity.this, flowParams).getResponseCode();

                logger.debug(logTag, "Billing resp code is " + responseCode);


            }

        });

        builder.setNegativeButton(getString(R.string.dialog_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    /**
     * Offers the same choices as showRecordGreetingDialog but without the privateDordeza extra, so
     * the recording screen receives only the actionTask.
     */
    public void showRecordGreetingOptions() {



        AlertDialog.Builder builder = new AlertDialog.Builder(DordezaMainActivity.this);
        builder.setMessage(getString(R.string.dordeza_record_greeting_popup));
        builder.setPositiveButton(getString(R.string.dordeza_recording_popup_alert_Videobbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent recordActivity = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                recordActivity.putExtra("actionTask","video");
                startActivity(recordActivity);



            }
        });

        builder.setNegativeButton(getString(R.string.dordeza_recording_popup_alert_Audiobutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent recordActivity = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                recordActivity.putExtra("actionTask","audio");
                startActivity(recordActivity);

            }
        });

        builder.setNeutralButton(getString(R.string.dordeza_recording_popup_alert_Skipbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Checks owned subscriptions and raises privateDordezaLimit to 10 for an active ten-user one;
     * this method never lowers the limit.
     */
    public void queryPurchases() {

        billingClient.queryPurchasesAsync( "subs", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult,
                                            List purchasesList) {

                logger.debug(logTag, "Purchased response code is " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == 0 && purchasesList != null) {

                    logger.debug(logTag, "Purchased Response is " + billingResult.getResponseCode() + " " + purchasesList.toString());

                    for (int i = 0; i < purchasesList.size(); i++) {

                        com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase) purchasesList.get(i);

                        logger.debug(logTag, "Purchased item is " + purchase.getSkus().toString() + " " + purchase.getOrderId() + " " + purchase.isAutoRenewing()+" "+purchase.getPurchaseTime()+" "+purchase.isAcknowledged());

                        if (purchase.getSkus().contains("oneyeartenusers")) {

                            // 364 days
                            long dateMillis = 364L*24*60*60*1000;


                            // Example: 364 days is 31,449,600,000 ms, so a purchase made 100 days
                            // ago ends 264 days from now and still raises the limit.
                            long subscriptionStart= purchase.getPurchaseTime();

                            long subscriptionEndMillis = subscriptionStart+dateMillis;

                            long currentDateMilis =  new Date().getTime();

                            logger.debug(logTag, "subs date and current date is " + subscriptionEndMillis+" "+currentDateMilis);
                            // Auto-renewing subscriptions count as active whatever their age;
                            // other subscriptions count only until 364 days after purchase.
                            if (purchase.isAutoRenewing()||(subscriptionEndMillis > currentDateMilis)) {
                                privateDordezaLimit = 10;
                            }

                            logger.debug(logTag, "Allowed dordeza private users " + privateDordezaLimit);
                        }





                    }
                }
            }
        });

    }

}
