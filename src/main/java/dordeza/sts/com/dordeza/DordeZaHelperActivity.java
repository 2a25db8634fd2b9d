/*
 * Runs a first-launch help screen: a pager of help images with tappable dot indicators, a welcome
 * dialog that leads into asking to become the default dialer or the call redirection app, and a
 * background load of remote settings. onCreate starts a Firebase Remote Config fetch. When it
 * completes, each non-empty string value is copied into app settings through
 * DordezaUtils.putSetting. When the fetch fails, a Google Tag Manager container is also loaded and
 * copies a similar set of keys. The welcome dialog calls requestDefaultDialer, whose result comes
 * back through onActivityResult and can chain into the call-redirection request and then the
 * notification-listener dialog. The back key, the floating button and a page change after page
 * index 2 each finish this activity and start DordezaMainActivity.
 */
package dordeza.sts.com.dordeza;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

import dordeza.sts.com.dordeza.ui.ImagePagerAdapter;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.analytics.GtmHelper;
import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Registered as its own pager's page-change listener in setupViewPager; only onPageSelected does
 * work, and the two scroll callbacks are left empty.
 */
public class DordeZaHelperActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, Loggable {
    private ImagePagerAdapter pagerAdapter;
    ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * One indicator per adapter page, indexed by page position; built in setupDots and repainted
     * on every onPageSelected.
     */
    private ImageView[] dots;
    /**
     * Copy of the adapter's page count taken in setupDots; it bounds the repaint loop in
     * onPageSelected.
     */
    private int dotCount;
    private static String TAG = DordeZaHelperActivity.class.getSimpleName();
    private TagManager tagManager;
    /**
     * Set from SYNCCONTACTSTIME by whichever config source yields a non-empty value; it stays 0
     * when neither does.
     */
    public int syncContactsTime;
    private FirebaseAnalytics analytics;
    /**
     * Handed to ImagePagerAdapter; the dot count comes from the adapter's getCount, not directly
     * from this array's length.
     */
    int[] pageImages = new int[]{R.drawable.ic_popupbg,R.drawable.help_voicemail,R.drawable.help_mainscreen, R.drawable.help_nav};
    /**
     * Latches true when position 2 is selected, so the next onPageSelected opens the main screen;
     * reset in onCreate before the pager is built.
     */
    private boolean reachedLastPage = false;
    private InterstitialAd interstitialAd;
    public FirebaseRemoteConfig remoteConfig ;

    /**
     * Limits real network fetches to one per 300 seconds; a fetch inside that window is served
     * from the cached values, so repeated launches within five minutes see the same config.
     */
    private void initRemoteConfig(final Context context){
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(300);
        FirebaseRemoteConfigSettings remoteconfigsettings = configSettings.build();
        remoteConfig.setConfigSettingsAsync(remoteconfigsettings);
        // Both listeners are bound to this activity, so the Tasks API drops them if the activity
        // stops before the task finishes. On failure both of them run: the failure listener starts
        // the Tag Manager load, and the complete listener still copies whatever values
        // remoteConfig currently holds.
        remoteConfig.fetchAndActivate().addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                logger.debug(TAG, "Firebase Config params error : " + e.toString());
                loadTagContainer(context);
            }
        }).addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                // The Boolean result is true only when newly fetched values were activated by this
                // call; false means the active values were already current.
                if(task.isSuccessful()){
                    boolean updated = task.getResult();
                    logger.debug(TAG, "Firebase Config params updated: " + updated);

                }else{
                    logger.debug(TAG, "Firebase Config params error: ");
                }

                // A key missing from the config comes back as an empty string, which the length
                // check skips, so a setting stored earlier is kept rather than erased.
                String simvalidation = remoteConfig.getString("SIMVALIDATION");
                logger.debug(TAG, "SIM Validation "+simvalidation);
                // SIMVALIDATION and SMSSENDCOUNT are stored under different settings keys,
                // phonevalidationrequired and sendsmscount; every other key below is stored under
                // its own name.
                if((simvalidation != null) && (simvalidation.length() > 0)){
                    DordezaUtils.putSetting(context,"phonevalidationrequired", simvalidation);
                }
                String smsdisplaycount = remoteConfig.getString("SMSSENDCOUNT");
                logger.debug(TAG, "SEND SMS Count "+smsdisplaycount);
                if((smsdisplaycount != null) && (smsdisplaycount.length() > 0)){
                    DordezaUtils.putSetting(context,"sendsmscount", smsdisplaycount);
                }
                String missedcallsms = remoteConfig.getString("MISSEDCALLSMS");
                logger.debug(TAG,"missedcalsms status "+missedcallsms);
                if((missedcallsms != null) && (missedcallsms.length() > 0)){
                    DordezaUtils.putSetting(context, "MISSEDCALLSMS", missedcallsms);
                }
                String videobitrate = remoteConfig.getString("VIDEOBITRATE");
                logger.debug(TAG,"videobitrate is "+videobitrate);
                if((videobitrate != null) && (videobitrate.length() > 0)){
                    DordezaUtils.putSetting(context, "VIDEOBITRATE",videobitrate);
                }
                String synccontactstime= remoteConfig.getString("SYNCCONTACTSTIME");
                logger.debug(TAG,"SYNC CONTACTS TIME is "+synccontactstime);
                if((synccontactstime != null) && (synccontactstime.length() > 0)){
                    DordezaUtils.putSetting(context, "SYNCCONTACTSTIME",synccontactstime);
                    // The setting is written before parsing, so it is stored even when the text is
                    // not a decimal int; for example, "30" stores "30" and sets the field to 30.
                    syncContactsTime = Integer.parseInt(synccontactstime);
                }
                String Local_Upload_Server= remoteConfig.getString("LOCALUPLOADSERVER");
                logger.debug(TAG,"LOCALUPLOADSERVER is "+Local_Upload_Server);
                if((Local_Upload_Server != null) && (Local_Upload_Server.length() > 0)){
                    DordezaUtils.putSetting(context, "LOCALUPLOADSERVER",Local_Upload_Server);
                }
                String Local_Download_Server= remoteConfig.getString("LOCALDOWNLOADSERVER");
                logger.debug(TAG,"LOCALDOWNLOADSERVER is "+Local_Download_Server);
                if((Local_Download_Server != null) && (Local_Download_Server.length() > 0)){
                    DordezaUtils.putSetting(context, "LOCALDOWNLOADSERVER",Local_Download_Server);
                }
                String Local_Ftp_Server= remoteConfig.getString("LOCALFTPSERVER");
                logger.debug(TAG,"LOCALFTPSERVER is "+Local_Ftp_Server);
                if((Local_Ftp_Server != null) && (Local_Ftp_Server.length() > 0)){
                    DordezaUtils.putSetting(context, "LOCALFTPSERVER",Local_Ftp_Server);
                }
                String Local_Encrypted_Download= remoteConfig.getString("LOCALENCRYPTEDDOWNLOAD");
                logger.debug(TAG,"LOCALENCRYPTEDDOWNLOAD is "+Local_Encrypted_Download);
                if((Local_Encrypted_Download != null) && (Local_Encrypted_Download.length() > 0)){
                    DordezaUtils.putSetting(context, "LOCALENCRYPTEDDOWNLOAD",Local_Encrypted_Download);
                }
                String FCM_Encrypted_Download= remoteConfig.getString("FCMENCRYPTEDDOWNLOAD");
                logger.debug(TAG,"FCMENCRYPTEDDOWNLOAD is "+FCM_Encrypted_Download);
                if((FCM_Encrypted_Download != null) && (FCM_Encrypted_Download.length() > 0)){
                    DordezaUtils.putSetting(context, "FCMENCRYPTEDDOWNLOAD",FCM_Encrypted_Download);
                }
                String Private_Dordeza_Allow= remoteConfig.getString("PRIVATEVOMAILALLOW");
                logger.debug(TAG,"PRIVATEVOMAILALLOW is "+Private_Dordeza_Allow);
                if((Private_Dordeza_Allow != null) && (Private_Dordeza_Allow.length() > 0)){
                    DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOW",Private_Dordeza_Allow);
                }
                String Private_Dordeza_Allow_No= remoteConfig.getString("PRIVATEVOMAILALLOWNO");
                logger.debug(TAG,"PRIVATEVOMAILALLOWNO is "+Private_Dordeza_Allow_No);
                if((Private_Dordeza_Allow_No != null) && (Private_Dordeza_Allow_No.length() > 0)){
                    DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOWNO",Private_Dordeza_Allow_No);
                }
                String Dordeza_Dialer_Enable= remoteConfig.getString("VOMAILDIALERENABLE");
                logger.debug(TAG,"VOMAILDIALERENABLE is "+Dordeza_Dialer_Enable);
                if((Dordeza_Dialer_Enable != null) && (Dordeza_Dialer_Enable.length() > 0)){
                    // requestDefaultDialer reads this key, so on Android 10 and later any
                    // non-empty fetched value leaves Dialer_Enable false and sends that method
                    // into its permissions branch.
                    DordezaUtils.putSetting(context, "VOMAILDIALERENABLE",Dordeza_Dialer_Enable);
                    // the dialer mode is always switched off from Android 10 on
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        DordezaUtils.putSetting(context, "VOMAILDIALERENABLE","FALSE");
                    }

                }
                String Dordeza_Local_Recording_Enabled= remoteConfig.getString("VOMAILLOCALRECORDINGENABLED");
                logger.debug(TAG,"VOMAILLOCALRECORDINGENABLED is "+Dordeza_Local_Recording_Enabled);
                if((Dordeza_Local_Recording_Enabled != null) && (Dordeza_Local_Recording_Enabled.length() > 0)){
                    DordezaUtils.putSetting(context, "VOMAILLOCALRECORDINGENABLED",Dordeza_Local_Recording_Enabled);
                }
                String Dordeza_Local_Recording_True= remoteConfig.getString("VOMAILLOCALRECORDINGTRUE");
                logger.debug(TAG,"VOMAILLOCALRECORDINGTRUE is "+Dordeza_Local_Recording_True);
                if((Dordeza_Local_Recording_True != null) && (Dordeza_Local_Recording_True.length() > 0)){
                    DordezaUtils.putSetting(context, "VOMAILLOCALRECORDINGTRUE",Dordeza_Local_Recording_True);
                }
                String Dordeza_Recording_Ringtone_Time= remoteConfig.getString("VOMAILRECORDINGRINGTONETIME");
                logger.debug(TAG,"VOMAILRECORDINGRINGTONETIME is "+Dordeza_Recording_Ringtone_Time);
                if((Dordeza_Recording_Ringtone_Time != null) && (Dordeza_Recording_Ringtone_Time.length() > 0)){
                    DordezaUtils.putSetting(context, "VOMAILRECORDINGRINGTONETIME", Dordeza_Recording_Ringtone_Time);
                }


            }
        });
    }
    /**
     * Loads the container with the given id, preferring a saved or network version over the
     * bundled R.raw.json_tag. The callback below is given at most 2000 ms, after which it receives
     * whatever container is available.
     */
    private void loadTagContainer(final Context context){
        tagManager = TagManager.getInstance(context);
        tagManager.setVerboseLoggingEnabled(true);
        PendingResult<ContainerHolder> pendingResult = tagManager.loadContainerPreferNonDefault("GTM-XXXXXXX",
                R.raw.json_tag);
        pendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                try{
                    // The holder is stored in GtmHelper before the status is checked, so a holder
                    // that failed to load is stored too.
                    GtmHelper.setHolder(containerHolder);
                    // on below line we are checking if status is success or not.
                    Container container = containerHolder.getContainer();
                    // On a failed load only an error is logged, and no setting is written from
                    // this source.
                    if (containerHolder.getStatus().isSuccess()) {
                        logger.debug(TAG,"GTM Loading success "+containerHolder.getStatus());
                        // refresh the stored container holder
                        GtmHelper.getHolder().refresh();


                        // Same copy-if-non-empty rule and settings keys as the Remote Config path,
                        // read from the container instead.
                        String simvalidation = containerHolder.getContainer().getString("SIMVALIDATION");
                        logger.debug(TAG, "SIM Validation "+simvalidation);
                        if((simvalidation != null) && (simvalidation.length() > 0)){
                            DordezaUtils.putSetting(context,"phonevalidationrequired", simvalidation);
                        }
                        String smsdisplaycount = containerHolder.getContainer().getString("SMSSENDCOUNT");
                        logger.debug(TAG, "SEND SMS Count "+smsdisplaycount);
                        if((smsdisplaycount != null) && (smsdisplaycount.length() > 0)){
                            DordezaUtils.putSetting(context,"sendsmscount", smsdisplaycount);
                        }
                        String missedcallsms = containerHolder.getContainer().getString("MISSEDCALLSMS");
                        logger.debug(TAG,"missedcalsms status "+missedcallsms);
                        if((missedcallsms != null) && (missedcallsms.length() > 0)){
                            DordezaUtils.putSetting(context, "MISSEDCALLSMS", missedcallsms);
                        }
                        String videobitrate = containerHolder.getContainer().getString("VIDEOBITRATE");
                        logger.debug(TAG,"videobitrate is "+videobitrate);
                        if((videobitrate != null) && (videobitrate.length() > 0)){
                            DordezaUtils.putSetting(context, "VIDEOBITRATE",videobitrate);
                        }
                        String synccontactstime= containerHolder.getContainer().getString("SYNCCONTACTSTIME");
                        logger.debug(TAG,"SYNC CONTACTS TIME is "+synccontactstime);
                        if((synccontactstime != null) && (synccontactstime.length() > 0)){
                            DordezaUtils.putSetting(context, "SYNCCONTACTSTIME",synccontactstime);
                            // This parse sits inside the try, so a non-numeric value jumps to the
                            // catch and is only logged. Every key from LOCALUPLOADSERVER onward
                            // and the listener registration are then skipped for this load.
                            syncContactsTime = Integer.parseInt(synccontactstime);
                        }
                        String Local_Upload_Server= containerHolder.getContainer().getString("LOCALUPLOADSERVER");
                        logger.debug(TAG,"LOCALUPLOADSERVER is "+Local_Upload_Server);
                        if((Local_Upload_Server != null) && (Local_Upload_Server.length() > 0)){
                            DordezaUtils.putSetting(context, "LOCALUPLOADSERVER",Local_Upload_Server);
                        }
                        String Local_Download_Server= containerHolder.getContainer().getString("LOCALDOWNLOADSERVER");
                        logger.debug(TAG,"LOCALDOWNLOADSERVER is "+Local_Download_Server);
                        if((Local_Download_Server != null) && (Local_Download_Server.length() > 0)){
                            DordezaUtils.putSetting(context, "LOCALDOWNLOADSERVER",Local_Download_Server);
                        }
                        String Local_Ftp_Server= containerHolder.getContainer().getString("LOCALFTPSERVER");
                        logger.debug(TAG,"LOCALFTPSERVER is "+Local_Ftp_Server);
                        if((Local_Ftp_Server != null) && (Local_Ftp_Server.length() > 0)){
                            DordezaUtils.putSetting(context, "LOCALFTPSERVER",Local_Ftp_Server);
                        }
                        String Local_Encrypted_Download= containerHolder.getContainer().getString("LOCALENCRYPTEDDOWNLOAD");
                        logger.debug(TAG,"LOCALENCRYPTEDDOWNLOAD is "+Local_Encrypted_Download);
                        if((Local_Encrypted_Download != null) && (Local_Encrypted_Download.length() > 0)){
                            DordezaUtils.putSetting(context, "LOCALENCRYPTEDDOWNLOAD",Local_Encrypted_Download);
                        }
                        String FCM_Encrypted_Download= containerHolder.getContainer().getString("FCMENCRYPTEDDOWNLOAD");
                        logger.debug(TAG,"FCMENCRYPTEDDOWNLOAD is "+FCM_Encrypted_Download);
                        if((FCM_Encrypted_Download != null) && (FCM_Encrypted_Download.length() > 0)){
                            DordezaUtils.putSetting(context, "FCMENCRYPTEDDOWNLOAD",FCM_Encrypted_Download);
                        }
                        String Private_Dordeza_Allow= containerHolder.getContainer().getString("PRIVATEVOMAILALLOW");
                        logger.debug(TAG,"PRIVATEVOMAILALLOW is "+Private_Dordeza_Allow);
                        if((Private_Dordeza_Allow != null) && (Private_Dordeza_Allow.length() > 0)){
                            DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOW",Private_Dordeza_Allow);
                        }
                        String Private_Dordeza_Allow_No= containerHolder.getContainer().getString("PRIVATEVOMAILALLOWNO");
                        logger.debug(TAG,"PRIVATEVOMAILALLOWNO is "+Private_Dordeza_Allow_No);
                        if((Private_Dordeza_Allow_No != null) && (Private_Dordeza_Allow_No.length() > 0)){
                            DordezaUtils.putSetting(context, "PRIVATEVOMAILALLOWNO",Private_Dordeza_Allow_No);
                        }
                        String Dordeza_Dialer_Enable= containerHolder.getContainer().getString("VOMAILDIALERENABLE");
                        logger.debug(TAG,"VOMAILDIALERENABLE is "+Dordeza_Dialer_Enable);
                        if((Dordeza_Dialer_Enable != null) && (Dordeza_Dialer_Enable.length() > 0)){
                            // Unlike the Remote Config path, this copy has no Android 10 override,
                            // so the container's value is stored as is.
                            DordezaUtils.putSetting(context, "VOMAILDIALERENABLE",Dordeza_Dialer_Enable);

                        }
                        // handleContainer has an empty body; registering the listener routes later
                        // container refreshes to that same method.
                        ContainerListener.handleContainer(container);
                        containerHolder.setContainerAvailableListener(new ContainerListener());
                    }else{
                        logger.error(TAG, "GTM Loading Failed");
                    }
                }catch (Exception e){
                    logger.error(TAG, e.toString());
                }

            }
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Static nested class, so it holds no reference to the activity; both entry points end in
     * handleContainer.
     */
    private static class ContainerListener implements ContainerHolder.ContainerAvailableListener{
        @Override
        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
            handleContainer(containerHolder.getContainer());
        }

        public static void handleContainer(Container container){
            // nothing is done with a newly available container
        }

    }
    /**
     * Must run after setupViewPager has set the adapter and found dotsLayout. It paints every dot
     * with the off drawable, then paints dot 0 red to match the pager's starting page, so it needs
     * at least one page.
     */
    private void setupDots(){
        dotCount =  pagerAdapter.getCount();
        dots = new ImageView[dotCount];
        for(int i=0; i<dotCount;i++){
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.dordeza_off_on_button));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4,0,4,0);
            // Captures a per-iteration copy of i, because the anonymous listener can only use an
            // effectively final local.
            int index = i;
            // Returning true consumes every touch event, so setCurrentItem runs on down, move and
            // up alike. The resulting page change then repaints the dots through onPageSelected.
            dots[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    viewPager.setCurrentItem(index);
                    return true;
                }
            });
            dotsLayout.addView(dots[i],params);
        }
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.dordeza_round_corner_red));
    }
    /**
     * Hides the action bar, finds the pager and dot container, attaches the adapter, registers
     * this activity as the listener and builds the dots, in that order, because setupDots reads
     * the adapter and dotsLayout.
     */
    private void setupViewPager(){
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        viewPager = findViewById(R.id.viewpager);
        dotsLayout = findViewById(R.id.viewPagerCountDots);
        pagerAdapter = new ImagePagerAdapter(DordeZaHelperActivity.this, pageImages);
        viewPager.setAdapter(pagerAdapter);
        // Called before the listener is registered, so this initial selection never reaches
        // onPageSelected(int).
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(this);
        setupDots();
    }
    /**
     * Finishing before starting the main activity takes this screen off the back stack, so back
     * from the main screen does not return here.
     */
    private void goToMainActivity(){
        finish();
        startActivity(new Intent(getApplicationContext(),DordezaMainActivity.class));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Does nothing below Android 10. On 10 and later it asks the system for the call-redirection
     * role, and the answer comes back to onActivityResult as request code 6789; any exception
     * thrown while asking is only logged.
     */
    public void requestCallRedirection(Context context){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
                startActivityForResult(intent, 6789);
                logger.debug(TAG, "Redirection permission asked");
            }

        }catch (Exception e){
            logger.error(TAG, e.toString());
        }


    }

    /**
     * The dialog cannot be cancelled, so its one button, which hands the given context to
     * DordezaUtils.openMiuiPermissionEditor, is the only way to close it.
     */
    public void showPermissionDialog(final Context context, String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DordeZaHelperActivity.this);
        alertDialog.setMessage(msg);
        alertDialog.setTitle("DordeZa Permission Needed");
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DordezaUtils.openMiuiPermissionEditor(context);
            }
        });

        alertDialog.show();
    }
    /**
     * Non-cancellable welcome dialog; its button starts the dialer request with request code 245,
     * which onActivityResult matches, and shows a toast right after without waiting for the
     * result.
     */
    public void showWelcomeDialog(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DordeZaHelperActivity.this);
        alertDialog.setMessage(msg);
        alertDialog.setTitle(R.string.dordeza_welcome_popup_title);
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton(getString(R.string.dordeza_welcome_popup_neutralbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestDefaultDialer(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER,
                        TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, 245);
                Toast.makeText(getApplicationContext(), getString(R.string.dordeza_welcome_permission_text),Toast.LENGTH_LONG).show();

            }
        });
        alertDialog.show();
    }

    /**
     * Decides whether to ask to become the default dialer or fall back to permissions. Example: on
     * Android 9 with VOMAILDIALERENABLE "true" and another app as default dialer, the old package
     * is saved under defaultdialer and the given action is started with this package as the extra.
     * On Android 11 with the setting "FALSE", it requests all permissions and then the
     * call-redirection role.
     */
    public void requestDefaultDialer(String action, String extra, int requestCode){
        boolean Dialer_Enable;
        String Dordeza_Dialer_Enable = DordezaUtils.getSetting(getApplicationContext(),"VOMAILDIALERENABLE");
        // The comparison ignores case and is called on the literal, so a null or missing setting
        // gives false.
        if("TRUE".equalsIgnoreCase(Dordeza_Dialer_Enable)){
            Dialer_Enable = true;
        }
        else{
            Dialer_Enable = false;
        }
        // Only on versions above M; M and below skip straight to the permissions and the notification
        // listener path.
        if(Build.VERSION.SDK_INT  > Build.VERSION_CODES.M){
            TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
            logger.debug(TAG, "Default dialer is "+tm.getDefaultDialerPackage());
            // The request is only made when this app is not already the default dialer and the
            // setting enables it; otherwise the permissions branch runs.
            if (!getPackageName().equalsIgnoreCase(tm.getDefaultDialerPackage())&& Dialer_Enable) {
                // Stores the current default dialer's package before asking to replace it.
                DordezaUtils.putSetting(getApplicationContext(), "defaultdialer", tm.getDefaultDialerPackage());
                logger.debug(TAG, "Original dialer is "+tm.getDefaultDialerPackage());
                Intent intent = new Intent(action);
                // On Android 10 and later the action and extra arguments are not used; a
                // RoleManager dialer-role intent replaces them, with the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                    intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                    startActivityForResult(intent, requestCode);
                } else {
                    intent.putExtra(extra,
                            getApplicationContext().getPackageName());
                    startActivityForResult(intent, requestCode);
                }

            } else {
                // Android 10 and later always go on to the call-redirection request; older
                // versions show the notification-listener dialog only when the dialer mode is off
                // and the listener is not yet enabled.
                DordezaUtils.requestAllPermissions(DordeZaHelperActivity.this);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    requestCallRedirection(getApplicationContext());
                }else if(!Dialer_Enable && !DordezaUtils.isNotificationListenerEnabled(getApplicationContext())){
                    showNotificationDialog(getString(R.string.dordeza_notification_permission_needed));
                }
            }
            
        }else{
            // Path for Android M and below: permissions are requested and, when the dialer mode is
            // off and the listener is not enabled, the notification-listener dialog is shown.
            DordezaUtils.requestAllPermissions(DordeZaHelperActivity.this);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestCallRedirection(getApplicationContext());
            }else if(!Dialer_Enable && !DordezaUtils.isNotificationListenerEnabled(getApplicationContext())){
                showNotificationDialog(getString(R.string.dordeza_notification_permission_needed));
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * The dialog appears only when both DordezaUtils checks return true; otherwise nothing
     * happens.
     */
    public void checkMiuiPermission(Context context){

        if(DordezaUtils.isMiuiAutostartAvailable(context) && DordezaUtils.isDefaultDialer(context)){
            showPermissionDialog(context, context.getString(R.string.dordezaMUIPermission));

        }
    }

    /**
     * Non-cancellable dialog whose button opens the system notification-listener settings by
     * action string and repeats the message as a toast.
     */
    public void showNotificationDialog(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DordeZaHelperActivity.this);
        alertDialog.setMessage(msg);
        alertDialog.setTitle(R.string.dordeza_welcome_popup_title);
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton(getString(R.string.dordeza_welcome_popup_neutralbutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
                Toast.makeText(getApplicationContext(), getString(R.string.dordeza_notification_permission_needed),Toast.LENGTH_LONG).show();

            }
        });
        alertDialog.show();
    }

    /**
     * Example: swiping 0 to 1 to 2 sets the flag on page 2, and the next swipe, forward to 3 or
     * back to 1, finishes and opens the main screen. Tapping dot 2 and then changing page behaves
     * the same.
     */
    @Override
    public void onPageSelected(int position) {
        // once page 2 has been shown, the next page change opens the main screen
        if(reachedLastPage){
            finish();
            startActivity(new Intent(getApplicationContext(),DordezaMainActivity.class)  );
        }
        if(position == 2){
            reachedLastPage = true;
        }
        // position must be below dotCount, since it indexes dots directly. This still runs on the call
        // that finishes the activity.
        for(int j=0; j<dotCount;j++){
            dots[j].setImageDrawable(getResources().getDrawable(R.drawable.dordeza_off_on_button));

        }
        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.dordeza_round_corner_red));

    }
    /**
     * Handles the dialer request (245) and the call-redirection request (6789); 6788 only logs on
     * success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success it records a DialerApp analytics event and runs the checkMiuiPermission
        // check. On refusal it asks for call redirection on Android 10 and later, or shows the
        // notification dialog when the listener is off. Either way all permissions are requested
        // afterwards.
        if (requestCode == 245) {
            if (resultCode == RESULT_OK) {
                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),analytics, "dordeza","DialerApp", Build.MANUFACTURER);
                checkMiuiPermission(getApplicationContext());
            } else {
                logger.debug(TAG, "Dordeza is not dialer");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestCallRedirection(getApplicationContext());
                }else if(!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())){
                    showNotificationDialog(getString(R.string.dordeza_notification_permission_needed));
                }

            }
            DordezaUtils.requestAllPermissions(DordeZaHelperActivity.this);
        }
        if (requestCode == 6788) {
            if (resultCode == RESULT_OK) {
                logger.debug(TAG, "Dordeza is the call screening app ");
            }
        }
        // Whatever the answer, permissions are requested next, and the notification dialog follows
        // when the listener is not enabled; only a granted role records the RedirectionApp event.
        if (requestCode == 6789) {
            if(resultCode == RESULT_OK) {
                logger.debug(TAG, "Dordeza is the call redirection app ");
                AnalyticsTracker.getInstance().trackEvent(getApplicationContext(),analytics, "dordeza","RedirectionApp", Build.MANUFACTURER);
            }
            DordezaUtils.requestAllPermissions(DordeZaHelperActivity.this);
            if(!DordezaUtils.isNotificationListenerEnabled(getApplicationContext())){
                showNotificationDialog(getString(R.string.dordeza_notification_permission_needed));
            }
        }
    }
    /**
     * setContentView must come before the findViewById calls. The config fetch is started first
     * but finishes asynchronously, so the welcome dialog and pager appear without waiting for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vo_mail_helper);
        initRemoteConfig(getApplicationContext());
        // Consumes the firsttimehelp flag through DordezaUtils.consumeFlag on every creation of
        // this screen.
        DordezaUtils.consumeFlag(getApplicationContext(),"firsttimehelp");
        FloatingActionButton fab = findViewById(R.id.fab_help);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMainActivity();
            }
        });
        reachedLastPage = false;
        setupViewPager();
        showWelcomeDialog(getString(R.string.dordeza_welcome_message));
    }
    @Override
    protected void onDestroy() {
        // interstitialAd is released only when it has been set; super.onDestroy runs last.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sends the user to the main screen instead of only closing this one;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           goToMainActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
