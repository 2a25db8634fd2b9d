/*
 * Collects a user's name, phone, email and country, checks the phone number, registers or updates
 * the user on the server, and then stores the accepted values locally. onCreate starts a
 * background SMS-id setup, raises permission and contacts-agreement prompts, binds the views, and
 * fills them from saved settings or device defaults. A register click counts clicks and normalises
 * the inputs. It may then require a typed code or SIM match through verifyPhoneCode, flags fields
 * that differ from saved settings and, after the optional EULA dialog, starts RegistrationTask.
 * The task talks to the server off the main thread, and its onPostExecute saves settings,
 * subscribes messaging topics and shows the result or the recording choice. Activity results for
 * role requests lead to further permission prompts.
 */
package dordeza.sts.com.dordeza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import dordeza.sts.com.dordeza.util.FcmRegistrar;
import dordeza.sts.com.dordeza.util.DordezaUtils;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.logging.Loggable;

/**
 * Registration screen for a DordeZa user.
 */
public class RegistrationActivity extends AppCompatActivity implements Loggable{
	/**
	 * Running registration task, null when no registration is in progress.
	 */

    private RegistrationTask registrationTask = null;

	// UI references.
    private EditText nameInput;
	private EditText phoneInput;
	private EditText emailInput;
	private Spinner locationSpinner;
	private ImageButton recordingPhotoButton;
	private Button registerButton;
	private ProgressBar progressBar;
    private EditText phoneCodeInput;
    private LinearLayout registerStatusLayout;
    private LinearLayout registerMainLayout;

    /**
     * Form values captured on each register click. phoneValue, nameValue and email are normalised
     * in onRegisterClicked and then read by RegistrationTask on its background thread.
     */
    private String nameValue;
    private String phoneValue;
    /**
     * Device phone number string from loadDefaultValues, kept only when longer than two
     * characters. verifyPhoneCode splits it on '$' and matches each entry against the typed
     * number.
     */
    private String simNumbers;
    /**
     * Base64 forms of the phone and username, loaded from settings and recomputed in
     * doInBackground. The encoded username is the key the server is queried and updated by.
     */
    private String encryptedPhone;
    private String email;
    private String location;
    private String encryptedUsername;
    private String username;
    /**
     * Greeting file name from preferences, replaced by "Welcome.mp3" when shorter than two
     * characters. That default later decides whether the recording choice is offered after
     * success.
     */
    private String localPath;
    /**
     * Messaging token sent with a registration. It stays empty unless a stored one longer than
     * five characters and not "null" is loaded, or the task fetches one.
     */
    private String fcmId = "";
    /**
     * Set by checkChangedFields and by the server comparison in doInBackground, and each true flag
     * triggers one field update in the task. onRegisterClicked resets the first four, not
     * regIdChanged.
     */
    private boolean usernameChanged;
    private boolean nameChanged;
    private boolean emailChanged;
    private boolean localPathChanged;
    private boolean regIdChanged;
    private FirebaseAnalytics analytics;
    /**
     * Verification code the typed phone code is compared with. It is cleared in onCreate, then
     * loaded from or regenerated by verifyPhoneCode.
     */
    private String authCode="";


    private static String TAG = RegistrationActivity.class.getSimpleName();
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		authCode="";

		// Runs first and on its own thread, so the SMS id lookup does not hold up the rest of
		// onCreate.
		startBackgroundSetup();
        // Shows the contacts agreement dialog before any view is bound; that dialog does not use
        // the activity's view fields.
        checkContactsEula();
        DordezaUtils.requestAllPermissions(RegistrationActivity.this);
        DordezaUtils.requestAnswerPhoneCalls(RegistrationActivity.this);
        checkPermissions();
        // Must precede loadSavedValues and setupClickListeners, which write to and attach
        // listeners on these views; calling them earlier would hit null fields.
        bindViews();
        loadSavedValues();
        setupClickListeners();
        // showProgress and hideProgress do nothing while progressBar is null, so this call only
        // takes effect after bindViews.
        hideProgress();
        }
		catch(Exception e)
		{
			// Any failure during setup is only logged, so the screen can appear with later steps
			// skipped.
			logger.error(TAG, e.toString());
		}
	}
    /**
     * Only reports missing permissions, with one long toast per missing permission (up to four
     * queued). It requests nothing itself; the DordezaUtils calls in onCreate do that.
     */
    public void checkPermissions()
    {

        if ((DordezaUtils.checkPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this,R.string.dordeza_permission_contacts, Toast.LENGTH_LONG).show();
        }

        if ((DordezaUtils.checkPermission(this,Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this,R.string.dordeza_permission_phonecalls, Toast.LENGTH_LONG).show();

        }

        if ((DordezaUtils.checkPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this,R.string.dordeza_permission_mic, Toast.LENGTH_LONG).show();
        }

        if ((DordezaUtils.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this,R.string.dordeza_permission_sdcard, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Swaps the form for the status layout while RegistrationTask runs; hideProgress reverses the
     * swap when the task ends or is cancelled.
     */
    public void showProgress()
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
            registerStatusLayout.setVisibility(View.VISIBLE);
            registerMainLayout.setVisibility(View.GONE);

        }
    }
    public void hideProgress()
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
            registerStatusLayout.setVisibility(View.GONE);
            registerMainLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
       this.nameInput = findViewById(R.id.name);
       this.phoneInput = findViewById(R.id.phone);
       this.emailInput = findViewById(R.id.useremail);
       this.locationSpinner = findViewById(R.id.location);
       this.registerButton = findViewById(R.id.register_in_button);
       this.progressBar = findViewById(R.id.progress_bar);
       this.recordingPhotoButton = findViewById(R.id.recording_photo_button);
        this.registerStatusLayout = findViewById(R.id.register_status);
        this.registerMainLayout = findViewById(R.id.register_main);
        this.phoneCodeInput = findViewById(R.id.phone_validate);

    }

    /**
     * Device defaults are applied first, so values saved by a previous successful registration
     * override them. Each saved setting is used only when it is non-empty, leaving the default
     * otherwise.
     */
    private void loadSavedValues()
    {
        loadDefaultValues();
        // Fetch Latest values from shared preferences

        if(DordezaUtils.getSetting(getApplicationContext(), "username").length() > 0)
        {
            this.username = DordezaUtils.getSetting(getApplicationContext(), "username");
        }
        if(DordezaUtils.getSetting(getApplicationContext(), "encryptedusername").length() > 0)
        {
            this.encryptedUsername = DordezaUtils.getSetting(getApplicationContext(), "encryptedusername");
        }
        if(DordezaUtils.getSetting(getApplicationContext(), "encryptedphone").length() > 0)
        {
            this.encryptedPhone = DordezaUtils.getSetting(getApplicationContext(), "encryptedphone");
        }
        // Tokens of five characters or fewer, or the text "null", are ignored and fcmId stays
        // empty.
        if(DordezaUtils.getSetting(getApplicationContext(), "FCMID").length() > 5 && !DordezaUtils.getSetting(getApplicationContext(), "FCMID").equalsIgnoreCase("null"))
        {
            this.fcmId = DordezaUtils.getSetting(getApplicationContext(), "FCMID");
        }

        if(DordezaUtils.getSetting(getApplicationContext(), "phone").length() > 0)
        {
            this.phoneInput.setText(DordezaUtils.getSetting(getApplicationContext(), "phone"));
        }

        if(DordezaUtils.getSetting(getApplicationContext(), "email").length() > 0)
        {
            this.emailInput.setText(DordezaUtils.getSetting(getApplicationContext(), "email"));
        }

        if(DordezaUtils.getSetting(getApplicationContext(), "name").length() > 0)
        {
            this.nameInput.setText(DordezaUtils.getSetting(getApplicationContext(), "name"));
        }
        if(DordezaUtils.getSetting(getApplicationContext(), "location").length() > 0)
        {
            // The saved location must equal a spinner entry exactly for getPosition to find it,
            // since the adapter matches by equals.
            ArrayAdapter myAdap = (ArrayAdapter) locationSpinner.getAdapter();
            int spinnerPosition = myAdap.getPosition(DordezaUtils.getSetting(getApplicationContext(), "location"));

            //set the default according to value
            this.locationSpinner.setSelection(spinnerPosition);
        }
    }
    /**
     * Pre-fills the form from device data: phone number, country, account name and profile name.
     * Any exception stops the remaining steps.
     */
    private void loadDefaultValues()
    {
        // If local storage is not having, Check for pre-loaded values
        try
        {
            String tepNo = DordezaUtils.getPhoneNumber(getApplicationContext());

            // A number of two characters or fewer is ignored and simNumbers stays null, which
            // makes verifyPhoneCode skip the SIM match.
            if(tepNo.length() > 2)
            {
                this.simNumbers = tepNo;
            }
            // An empty country falls back to "India-91", the same "name-code" form the spinner
            // entries use.
            String countryLocation = DordezaUtils.getCountryLocation(getApplicationContext());
            if(countryLocation.length() < 1)
            {
                // Default is India
                countryLocation = "India-91";
            }
            ArrayAdapter myAdap = (ArrayAdapter) locationSpinner.getAdapter();
            int spinnerPosition = myAdap.getPosition(countryLocation);

            //set the default according to value
            locationSpinner.setSelection(spinnerPosition);

            // Name and account values of one character or fewer are not used, so the field keeps
            // whatever text it had.
            String actName = DordezaUtils.getAccountName(getApplicationContext());
            if((actName != null) && (actName.length() > 1))
            {
                emailInput.setText(actName);
            }

            String profileName = DordezaUtils.getProfileName(getApplicationContext());
            if((profileName != null) && (profileName.length() > 1))
            {
                nameInput.setText(profileName);
            }
        }
        catch (Exception e)
        {
            // Logged at info level only; the form keeps whatever defaults were set before the
            // failure.
            logger.info(TAG, e);
        }


    }
    private void setupClickListeners()
    {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });

        recordingPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false means no success dialog follows the chosen recording screen.
                showRecordingChoiceDialog(false);
            }
        });
    }
    // Register the redirection role
    public void requestCallRedirectionRole(Context context)
    {
        try
        {
            // RoleManager and the redirection role exist only from API 29 (Q); on older versions
            // nothing is requested.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);

                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
                // The answer returns to onActivityResult under request code 6789, which then asks
                // for notification access if it is still missing.
                startActivityForResult(intent, 6789);
                logger.info(TAG, "Redirection permission asked");
            }
        }
        catch (Exception e)
        {
            logger.error(TAG, e.toString());
        }
    }


    // Show the permission dialog
    public void showPermissionDialog(final Context context, String message)
    {


        // Not cancelable, so the only way out is Ok, which opens the device's permission editor
        // for the given context.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(message);
        builder.setTitle("DordeZa Permission Needed");
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DordezaUtils.openMiuiPermissionEditor(context);
            }
        });
        builder.show();
    }
    /**
     * Not cancelable. Its single button opens the system notification listener settings and
     * repeats the message as a toast.
     */
    public void showNotificationAccessDialog(String message)
    {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(message);
        builder.setTitle(R.string.dordeza_welcome_popup_title);
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.dordeza_welcome_popup_neutralbutton),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Uses the settings action by its string value, which names the
                        // notification listener settings screen.
                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                        Toast.makeText(getApplicationContext(),getString(R.string.dordeza_notification_permission_needed), Toast.LENGTH_LONG).show();

                    }
                });


        builder.show();
    }

    /**
     * Lets the user pick video or audio recording; each choice opens DordeZaRecordingActivity with
     * "actionTask" set to "video" or "audio". The dialog cannot be dismissed without a choice.
     */
    public void showRecordingChoiceDialog(final boolean showSuccess)
    {
        Toast.makeText(getApplicationContext(),getString(R.string.dordeza_notification_permission_needed), Toast.LENGTH_LONG).show();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(RegistrationActivity.this);
        builder.setMessage(getString(R.string.dordeza_recording_popup_alert));
        builder.setNeutralButton(R.string.dordeza_recording_popup_alert_Videobbutton,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                intent.putExtra("actionTask", "video");
                startActivity(intent);

                // After a registration, the success dialog opens over this activity. Its OK then
                // finishes this screen and opens the main activity.
                if(showSuccess)
                {
                    showResultDialog(true, getResources()
                            .getString(R.string.registration_successmessage));
                }
            }
        });

        builder.setNegativeButton(R.string.dordeza_recording_popup_alert_Audiobutton,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), DordeZaRecordingActivity.class);
                intent.putExtra("actionTask", "audio");
                startActivity(intent);
                if(showSuccess)
                {
                    showResultDialog(true, getResources()
                            .getString(R.string.registration_successmessage));
                }
            }
        });
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Shows the permission dialog only when both checks hold; otherwise nothing happens.
     */
    public void checkDialerPermissions(final Context context)
    {

        if(DordezaUtils.isMiuiAutostartAvailable(context) && DordezaUtils.isDefaultDialer(context))
        {

            // Ask for the MIUI permission
            showPermissionDialog(context, context.getString(R.string.dordezaMUIPermission));


        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // For request 365, OK records the "DialerApp" event with the device maker and may show the
        // permission dialog. Any other result asks for the redirection role on API 29 and up, or
        // for notification access below that.
        if (requestCode == 365) {
            if (resultCode == RESULT_OK) {

                AnalyticsTracker.getInstance().
                        trackEvent(getApplicationContext(), analytics, "dordeza", "DialerApp", Build.MANUFACTURER);
                checkDialerPermissions(getApplicationContext());
            }
            else
            {
                // At the time of registration, we take notification/redirection access permission
                logger.info(TAG, "Dordeza is not dialer");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // The role request comes back as 6789 below, so notification access is still
                    // checked on this path.
                    requestCallRedirectionRole(this.getApplicationContext());
                }
                else
                {
                    // Ask Notification Access
                    if(!DordezaUtils.isNotificationListenerEnabled(this.getApplicationContext()))
                    {
                        //If notification listener permission is not provided
                        // show the dialog.
                        showNotificationAccessDialog(getString(R.string.dordeza_notification_permission_needed));
                    }
                }
            }

        }
        // Only logged; no follow-up prompt.
        if (requestCode == 6788) {
            if (resultCode == RESULT_OK) {
                logger.info(TAG, "Dordeza is the screening app ");
            }
        }
        // Notification access is checked whatever the role result, so refusing the role still
        // leads to the access dialog.
        if (requestCode == 6789) {
            if (resultCode == RESULT_OK) {
                logger.info(TAG, "Dordeza is the call redirection app ");
                AnalyticsTracker.getInstance().
                        trackEvent(getApplicationContext(), analytics, "dordeza", "RedirectionApp", Build.MANUFACTURER);
            }


            if (!DordezaUtils.isNotificationListenerEnabled(this.getApplicationContext())) {
                //If notification listener permission is not provided
                // show the dialog.
                showNotificationAccessDialog(getString(R.string.dordeza_notification_permission_needed));
            }
        }
    }


	/**
	 * Called when the user clicks the register button.
	 */
	private void onRegisterClicked() {
        // Flow: count the click, refuse while a task runs, read and normalise the inputs,
        // optionally verify the phone, validate, flag changes, then start the task directly or
        // through the EULA dialog. Exceptions are only logged.
        try
        {
            // limit the unauther user from clicking multiple times
            String clicked = DordezaUtils.getSetting(getApplicationContext(), "ClickRegistrationCodeTimes");

            // The click counter is incremented before the running-task check, so every click
            // counts. For example, a stored "15" becomes "16". A non-numeric stored value makes
            // parseInt throw, which the outer catch logs. doInBackground resets it to "1".
            int iIndex = 0;
            if((clicked != null) && (clicked.length() > 0))
            {
                iIndex = Integer.parseInt(clicked);
                iIndex++;
                DordezaUtils.putSetting(getApplicationContext(), "ClickRegistrationCodeTimes", iIndex + "");
            }
            else
            {
                DordezaUtils.putSetting(getApplicationContext(), "ClickRegistrationCodeTimes", "1");
            }

            // Only one RegistrationTask at a time; the field is cleared in onPostExecute and
            // onCancelled.
            if (registrationTask != null) {
                return;
            }

            // Reset the change flags
            this.usernameChanged = false;
            this.emailChanged = false;
            this.nameChanged = false;
            this.localPathChanged = false;

            // Reset errors.
            emailInput.setError(null);
            nameInput.setError(null);
            phoneInput.setError(null);
            phoneCodeInput.setError(null);
            // Get Values from the widgets
            this.phoneValue = phoneInput.getText().toString();
            this.email = emailInput.getText().toString();
            this.nameValue = nameInput.getText().toString();
            // Spinner entries have the form "name-code", and split("-")[1] takes the part after
            // the first hyphen. An entry without a hyphen throws here.
            this.location = locationSpinner.getSelectedItem().toString();
            // Example: location "India-91" and phone "98765 43210" give "9198765 43210", and the
            // space removal below makes it "919876543210".
            this.username = this.location.split("-")[1] + phoneValue;

            // Spaces in email and name become %20 for the server. onPostExecute turns them back
            // into spaces for the saved name, but not for the email.
            this.email = this.email.replaceAll(" ", "%20");
            nameValue = nameValue.replaceAll(" ", "%20");
            phoneValue = phoneValue.replaceAll(" ", "");
            this.username = this.username.replaceAll(" ", "");
            nameValue = nameValue.replaceAll(",", ";");
            phoneValue = phoneValue.replaceAll(",", ";");
            phoneValue = phoneValue.replaceAll("-", "");
            this.username = this.username.replaceAll(",", ";");

            // Phone verification is skipped only when the stored setting equals "NOTREQUIRED"
            // (case-insensitive).
            if(!DordezaUtils.getSetting(getApplicationContext(), "phonevalidationrequired").equalsIgnoreCase("NOTREQUIRED"))
            {
                // Validate the inputs

                if(!validateInputs())
                {
                    // Validate the phone code input for registration
                    String clickedTimes = DordezaUtils.getSetting(getApplicationContext(), "ClickRegistrationCodeTimes");

                    // validateInputs returns true on errors, so this branch runs only when the
                    // inputs are valid; invalid input reaches the second validateInputs call
                    // instead.
                    int iRegistrationTimes = 0;
                    if((clickedTimes != null) && (clickedTimes.length() > 0))
                    {
                        iRegistrationTimes = Integer.parseInt(clickedTimes);
                    }
                    logger.info(TAG, "Registration clicked is " + iRegistrationTimes );
                    // More than 15 counted clicks block verification and show the click-limit
                    // error, until a started task resets the counter.
                    if(iRegistrationTimes > 15)
                    {
                        phoneCodeInput
                                .setError(getString(R.string.registration_error_phone_bruteattack));
                        phoneCodeInput.setVisibility(View.VISIBLE);
                        phoneCodeInput.requestFocus();
                        return;
                    }

                    // Besides checking, this call may send a new code by SMS and return false, so
                    // the code field is shown for the user to type it.
                    boolean validated = verifyPhoneCode(this.location, this.phoneValue);
                    if (!validated) {
                        phoneCodeInput
                                .setError(getString(R.string.registration_error_phone_validate));
                        phoneCodeInput.setVisibility(View.VISIBLE);
                        phoneCodeInput.requestFocus();
                        return;
                    }
                }
            }


            // Validate the inputs
            boolean cancel = validateInputs();

            // validateInputs runs again here so errors still show when phone verification was
            // skipped; true means at least one field failed.
            if (!cancel) {
                //Find the changed fields
                checkChangedFields();
            } else {
                return;
            }

            // While the "eulaaccepted" setting reads true, the EULA dialog is shown and starts the
            // task on OK. Once that flag is consumed, registration starts at once.
            if (DordezaUtils.getBooleanSettingDefaultTrue(
                    getApplicationContext(), "eulaaccepted")) {
                // Show EULA dialog
                showEulaDialog();
            } else {
                showProgress();
                registrationTask = new RegistrationTask();
                registrationTask.execute((Void) null);
            }
        }
        catch (Exception e)
        {
            logger.error(TAG, e.toString());
        }
	}
	/**
	 * Returns true when any field fails, marking each failing field. Each check runs, so several
	 * errors can show together. Name and email are checked after the %20 and comma replacements.
	 */
	private boolean validateInputs()
	{
		 // Validate the inputs
        boolean cancel = false;
        View focusView = nameInput;

        if (TextUtils.isEmpty(phoneValue)) {
            phoneInput.setError(getString(R.string.registration_error_phone));
            focusView = phoneInput;
            cancel = true;
        }
        // A phone with ';' left from a comma replacement fails here as well as any other non-digit
        // content.
        if(!DordezaUtils.isNumeric(phoneValue))
        {
            phoneInput.setError(getResources().getString(R.string.registration_error_phone));
            focusView = phoneInput;
            cancel = true;
        }

        // Accepts 7 to 13 characters after spaces and hyphens are removed. For example, "12345"
        // (5) fails and "919876543210" (12) passes.
        if ((phoneValue.length() < 7) || ((phoneValue.length() > 13))) {
            phoneInput.setError(getResources().getString(R.string.registration_error_phone));
            focusView = phoneInput;
            cancel = true;
        }

        if (nameValue.length() < 2) {
            nameInput.setError(getResources().getString(R.string.registration_error_name));
            focusView = nameInput;
            cancel = true;
        }
        // Only requires a non-empty value containing '@'; no further format check.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            emailInput.setError(getString(R.string.registration_error_email));
            focusView = emailInput;
            cancel = true;
        }
        
        // The last failing check sets the focus, so with both name and email wrong the email field
        // gets it. With no errors the name field is focused.
        focusView.requestFocus();
    
        return cancel;
	}
	/**
	 * Sets a flag only when a saved value exists and differs ignoring case. On a first
	 * registration, with nothing saved, no flag is set here.
	 */
	private void checkChangedFields()
    {
        // The saved name holds spaces, so it is re-encoded to %20 before comparing with the
        // normalised form value.
        if(!nameValue.equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "name").replaceAll(" ", "%20")) &&
                (DordezaUtils.getSetting(getApplicationContext(), "name").length() > 0))
        {
            nameChanged = true;
        }

        if(!email.equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "email")) &&
                (DordezaUtils.getSetting(getApplicationContext(), "email").length() > 0))
        {
            emailChanged = true;
        }

        // A different username means a different country code or phone; the task then registers
        // the new name and removes the old one.
        if(!this.username.equalsIgnoreCase(DordezaUtils.getSetting(getApplicationContext(), "username")) &&
                (DordezaUtils.getSetting(getApplicationContext(), "username").length() > 0))
        {
            usernameChanged = true;
        }

    }


    /**
     * Custom dialog built from the share layout, with its single button hidden and the
     * Accept/Reject pair shown. It cannot be dismissed any other way.
     */
    private void showContactsEulaDialog()
	{
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.dialog_share);
            dialog.setCancelable(false);
            TextView dlgtitle = (TextView) dialog.findViewById(R.id.dialogtitle);
            dlgtitle.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView dlgmsg = (TextView) dialog.findViewById(R.id.dialogmsg);
            Button button = (Button) dialog.findViewById(R.id.dialogbutton);
            button.setVisibility(View.GONE);
            Button positivebutton = (Button) dialog.findViewById(R.id.dialogPositivebutton);
            Button negativebutton = (Button) dialog.findViewById(R.id.dialogNegativebutton);

            positivebutton.setVisibility(View.VISIBLE);
            negativebutton.setVisibility(View.VISIBLE);

            dlgtitle.setText(getResources().getString(R.string.EULAContact_permissiontitle));
            dlgmsg.setText(getResources().getString(R.string.EULAContact_permissioncontent));

		    positivebutton.setText("Accept");
            positivebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Accept stores the flag that stops checkContactsEula from showing this again;
                    // Reject stores nothing, so the dialog returns on the next launch.
                    DordezaUtils.putSetting(getApplicationContext(), "contactseulaaccepted", "true");
                    // Sync jobs are scheduled only on API 21 (Lollipop) and up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DordezaUtils.scheduleSyncJobs(getApplicationContext(), RegistrationActivity.this);
                    }
                    dialog.cancel();

                }
            });

		    negativebutton.setText("Reject");
            negativebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
	}


	/**
	 * Shows the EULA text from the raw resource. Cancel closes it without registering; OK consumes
	 * the "eulaaccepted" flag and starts the task.
	 */
	private void showEulaDialog() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getResources().getString(R.string.registration_eula_title));

            InputStream inputStream = getResources().openRawResource(R.raw.eula);
            // The "\A" delimiter matches only at the start of input, so the single token is the
            // whole file; an empty file gives "".
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String eulaText = scanner.hasNext() ? scanner.next() : "";
            scanner.close();


           alertDialog.setMessage(eulaText);

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Consume the eula flag to avoid
                    // next time
                    DordezaUtils.consumeFlag(getApplicationContext(), "eulaaccepted");
                    // Same start sequence as in onRegisterClicked. Nothing else checks
                    // registrationTask here, so two OK paths cannot overlap only because the
                    // dialog closes after one press.
                    showProgress();
                    registrationTask = new RegistrationTask();
                    registrationTask.execute((Void) null);
                }
            });
            alertDialog.show();
        }
		catch(Exception e)
		{
			logger.error(TAG, e.toString());
		}
    }
	/**
	 * On success, OK finishes this activity and opens DordezaMainActivity; on failure, OK just
	 * closes the dialog so the user can edit and retry.
	 */
	private void showResultDialog(boolean success, String msg)
	{
		try{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			if(success)
			{
			alertDialog.setTitle(getResources().getString(R.string.registration_popup_title_success));
			}
			else
			{
				alertDialog.setTitle(getResources().getString(R.string.registration_popup_title_failure));
			}
	       alertDialog.setMessage(msg);
		    
		    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_OK), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if(success)
	            	{
	            		finish();
	            		Intent intent = new Intent(getApplicationContext(), DordezaMainActivity.class);
	            		startActivity(intent);
	            	}
	            	else
	            	{
	                dialog.cancel();
	            	}
	            	
	            }
	        });
		    alertDialog.show();
		}
catch(Exception e)
{
	logger.error(TAG, e.toString());
}
	}




	/**
	 * Asynchronous task that registers the user or updates the changed
	 * fields on the server.
	 */
	public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set in doInBackground and shown by onPostExecute; it stays null if an exception occurred
		 * before it was assigned.
		 */
		String resultMessage;
        @Override
        protected Boolean doInBackground(Void... params) {
        	boolean registered = false;
        	boolean successfulUpdates = false;

        // Read before any work so the first-registration branch below uses the value from before
        // this run; onPostExecute consumes the flag only on success.
        boolean firstTimeRegistration = DordezaUtils.getBooleanSettingDefaultTrue(getApplicationContext(), "firsttimeregistration");

        try
        {
        		// Starting a task resets the click counter, so the click limit in
        		// onRegisterClicked counts only clicks since the last attempt.
        		DordezaUtils.putSetting(getApplicationContext(), "ClickRegistrationCodeTimes", "1");
        		// Base64.DEFAULT ends its output with a newline, which trim removes before the
        		// value is used as a key.
        		byte[] encryptedPhoneData = Base64.encode(phoneValue.getBytes(), Base64.DEFAULT);
        		encryptedPhone = new String(encryptedPhoneData).trim();

        		byte[] encryptedUsernameData = Base64.encode(username.getBytes(), Base64.DEFAULT);
        		encryptedUsername = new String(encryptedUsernameData).trim();
        		FcmRegistrar registrar = new FcmRegistrar(getApplicationContext());
        		boolean register = false;

        		// Get the Local path as per the user preference
        		localPath = DordezaUtils.getPref(getApplicationContext(), "dordeza_ownvoicemails", "ownvoicemail");
                // A non-null value shorter than two characters becomes "Welcome.mp3"; a null one
                // stays null.
                if((localPath != null) && (localPath.length() < 2))
                {
                    localPath = "Welcome.mp3";
                }

        		
        		// check if the user is already registered
        		
        		String result = registrar.query(new String[] { "username" }, new String[] { encryptedUsername }, "user_info");
        		// Update count sent with a new registration; it stays 1 unless the server returns
        		// one for an existing user.
        		int iUpdates = 1;
        		// A result longer than four characters is taken as an existing server record;
        		// anything shorter means the user is unknown.
        		if(result != null && result.length() > 4)
        			{
        				// User is already present at server side
        				registered = true;
        				
        				try
        				{

                            // A missing or non-numeric "updates" value throws into the catch
                            // below, which skips the rest of the comparison, including the token
                            // fetch.
                            String userUpdates = DordezaUtils.getJsonValue(result, "updates").trim();
		        			iUpdates =  Integer.parseInt(userUpdates);
		        			String userName = DordezaUtils.getJsonValue(result, "name");
		        			// The server name is re-encoded to %20 so it compares with the
		        			// normalised nameValue.
		        			userName = userName.replaceAll(" ", "%20");
		        			if(!userName.equalsIgnoreCase(nameValue))
		        			{
		        				nameChanged = true;
		        			}
		        			String userEmail = DordezaUtils.getJsonValue(result, "email");
		        			if(!userEmail.equalsIgnoreCase(email))
		        			{
		        				emailChanged = true;
		        			}
		        			
		        			String serverLocalPath = DordezaUtils.getJsonValue(result, "localpath");
		        			// The greeting counts as changed only when it differs from the
		        			// server's and neither side is the default "Welcome.mp3". Switching to
		        			// or from the default sends no update.
		        			if((localPath != null) && !(localPath.equalsIgnoreCase(serverLocalPath))
                                    &&  !(localPath.equalsIgnoreCase("Welcome.mp3"))
                                    && !(serverLocalPath.equalsIgnoreCase("Welcome.mp3")))
		        			{
		        				localPathChanged = true;
		        			}
		        		
		        			String firstTimeRegId = DordezaUtils.getJsonValue(result, "regid");
		        			// The token is awaited and handled on this thread, so that a changed one is
		        			// known to the regid update below.
		        			Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
		        			// Tasks.await blocks this background thread until the token task ends.
		        			// An InterruptedException is not caught here and goes to the
		        			// surrounding catch.
		        			try { Tasks.await(tokenTask); } catch (ExecutionException e) { /* handled below as unsuccessful */ }
		        			tokenTask.addOnCompleteListener(Runnable::run, new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // A token longer than five characters is saved and compared with
                                // the server's regid. A shorter one falls back to a stored token
                                // longer than five characters, without flagging a change.
                                if (task.isSuccessful() && task.getResult() != null) {
									fcmId = task.getResult();
		        					if((fcmId != null) && (fcmId.length() > 5))
        							{
		        					DordezaUtils.putSetting(getApplicationContext(), "FCMID", fcmId);
		        					
		        					// Check if Registration Id has been changed
		        					if(!firstTimeRegId.equalsIgnoreCase(fcmId))
		        						{
		        						regIdChanged = true;
		        						}
		        					}
                                    else
                                    {
                                        String previousfcmId = DordezaUtils.getSetting(getApplicationContext(), "FCMID");
                                        if(previousfcmId.length() > 5)
                                        {
                                            fcmId = previousfcmId;
                                        }
                                    }
                                }
                            }
                        });
                    // Every user with an existing record is subscribed to the "admin" topic.
                    FirebaseMessaging.getInstance().subscribeToTopic("admin");
					}
					catch(Exception e)
	        			{
						logger.error(TAG, e.toString());
	        			}
        			}
        		
        		// On a first registration, or for a user the server already has, the server updates are done.
        		
        		if(firstTimeRegistration || registered)
        		{

        			// User is already registered
        			if(registered)
        			{
        				// An existing user needs no new registration, so register is treated as
        				// succeeded and only the flagged fields are updated below.
        				register = true;
        			}
        			else
        			{
        			// Register for first time
                    register = registrar.register(encryptedUsername, nameValue, email, location
                            , fcmId, encryptedPhone,localPath, "http://greetings.example/greeting/"
                                    + localPath,
                            "TRUE", iUpdates+"", "TRUE", "TRUE", "EMPTY", "0");

        			}
        		
        		}
        		
        		// Register the new User as per the changes
        		if(usernameChanged)
        		{
        		  // Registers a full new record under the new encoded username, with the same
        		  // field values as a first registration.
        		  register = registrar.register(encryptedUsername, nameValue,
                          email, location, fcmId, encryptedPhone, localPath,
                          "http://greetings.example/greeting/" + localPath,
                          "TRUE", iUpdates+"", "TRUE", "TRUE", "EMPTY", "0");
        		
        		// And Remove old User
        		 if(register)
        		 {
                         // The settings still hold the previous encoded username here, since the
                         // new one is saved only in onPostExecute.
                         String oldUserName = DordezaUtils.getSetting(getApplicationContext(), "encryptedusername");
                        if(oldUserName.length() > 0)
                        {
                            registrar.remove(oldUserName, "username");
                        }
                 }
        		}
        		

        		// Update even if one field is changed
        		successfulUpdates = register;
        		// successfulUpdates starts from register, and each &= keeps it true only while
        		// every update succeeds. For example, a known user whose email update fails ends
        		// false. A user who is not new, not on the server and not renamed starts false.
        		if(nameChanged)
        		{
        			successfulUpdates &= registrar.updateField("username", encryptedUsername, "name", nameValue);
        		}
        		if(emailChanged)
            	{
        			successfulUpdates &= registrar.updateField("username", encryptedUsername, "email", email);
            	}

        		if(regIdChanged)
        		{

        			successfulUpdates &= registrar.updateField("username", encryptedUsername
        					, "regid", fcmId);
        		}
        		if(localPathChanged)
        		{
        			successfulUpdates &= registrar.updateField("username", encryptedUsername
        					, "localpath", localPath);
        		}



                // A true result chooses the success message; otherwise the failure message is
                // used.
                if(successfulUpdates)
        		{
        		logger.info(TAG, "User " + username + " has been registered successfully");
        		successfulUpdates = true;
                    resultMessage = getResources()
							.getString(R.string.registration_successmessage);
        		}
        		else
        		{
        			resultMessage = getResources()
							.getString(R.string.registration_failuremessage);
        			successfulUpdates = false;
        		}

            
        }
        catch(Exception e)
        {
        	// An exception after the updates began still reports failure, even if some server
        	// changes were already made.
        	logger.error(TAG, e.toString());
        	successfulUpdates = false;
        }

        return successfulUpdates;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field allows another register click to start a new task.
            registrationTask = null;
            hideProgress();

            if (success) {
	
            	// Saved only on success, so the next checkChangedFields compares against what the
            	// server accepted.
            	DordezaUtils.putSetting(getApplicationContext(), "username", username);
            	DordezaUtils.putSetting(getApplicationContext(), "encryptedusername", encryptedUsername);
            	DordezaUtils.putSetting(getApplicationContext(), "phone", phoneValue);
            	DordezaUtils.putSetting(getApplicationContext(), "encryptedphone", encryptedPhone);
            	DordezaUtils.putSetting(getApplicationContext(), "email", email);
            	// The name is stored with spaces restored; checkChangedFields re-encodes it before
            	// comparing.
            	DordezaUtils.putSetting(getApplicationContext(), "name", nameValue.replace("%20"," "));
            	DordezaUtils.putSetting(getApplicationContext(), "location", location);
            	DordezaUtils.putSetting(getApplicationContext(), "localpath", localPath);
            	// Consuming this flag makes later runs skip the first-time registration branch
            	// unless the server already knows the user.
            	DordezaUtils.consumeFlag(getApplicationContext(), "firsttimeregistration");

                // Subscribes to topics named by the username, the location entry and the phone
                // number.
                FirebaseMessaging.getInstance().subscribeToTopic(username);
                FirebaseMessaging.getInstance().subscribeToTopic(location);
				FirebaseMessaging.getInstance().subscribeToTopic(phoneValue);

                AnalyticsTracker.getInstance().
                        trackEvent(getApplicationContext(), analytics, "dordeza", "registration", "success");
            	DordezaUtils.reverseSyncFirstTime(getApplicationContext());
            	// With the default greeting, the recording choice comes first and leads to the
            	// success dialog; otherwise the success dialog appears directly.
            	if(localPath.equalsIgnoreCase("Welcome.mp3"))
            	{
            		showRecordingChoiceDialog(true);
            	}
            	else
            	{
                    showResultDialog(true, resultMessage);
            	}
            } else {
            	
                // On failure nothing is saved, and the email field is marked with the registration
                // error and focused.
                showResultDialog(false, resultMessage);
                AnalyticsTracker.getInstance().
                        trackEvent(getApplicationContext(), analytics, "dordeza", "registration", "failure");
                emailInput.setError(getResources().getString(R.string.registration_registerError));
                emailInput.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
        	registrationTask = null;
            hideProgress();
        }
    }
	
	/**
	 * Returns true when the number was verified before, the typed code matches the stored code, or
	 * a SIM number matches. Otherwise it may send a new code and returns false. Exceptions are
	 * logged and give false.
	 */
	private boolean verifyPhoneCode(String countryLocation, String phoneNo)
	{
		boolean verified = false;
		try
		{
            // If the code is already validated
			if(DordezaUtils.getSetting(getApplicationContext(), "validatedphoneno").equalsIgnoreCase(phoneNo))
			{
				// Already Validated, let the user proceed
				verified = true;
				return verified;
			}
			
			logger.info(TAG, "Target phone no is " + phoneNo);
			// Example: location "India-91" and phone "9876543210" give the target "+919876543210",
			// which keys the stored codes.
			String ISDPrefix = countryLocation.split("-")[1];
			ISDPrefix = "+" + ISDPrefix;
			String targetPhoneNo = ISDPrefix + phoneNo;
			// authCode keeps its current value when no code is stored for this target.
			if(DordezaUtils.getPref(getApplicationContext(), "verificationCode", targetPhoneNo) != null)
			{
				this.authCode = DordezaUtils.getPref(getApplicationContext(), "verificationCode", targetPhoneNo);
			}
			// Unless this code equalled, registration can't proceed
			logger.info(TAG, "mAuthcode for SIM Card no loaded");
            try
            {
                String inPhoneValue = phoneCodeInput.getText().toString().trim();
                // Both codes need more than three characters, and they are compared ignoring case.
                // A match stores the number so later calls pass at the first check.
                if((authCode.length() > 3) && (inPhoneValue.length() > 3))
                {
                    if(inPhoneValue.equalsIgnoreCase(authCode))
                    {
                        // Phone is validated
                        verified = true;
                        // Store the validated Phone No
                        // to bypass next time
                        DordezaUtils.putSetting(getApplicationContext(), "validatedphoneno", phoneNo);
                        AnalyticsTracker.getInstance().
                                trackEvent(getApplicationContext(), analytics, "dordeza", "registration", "smsvalidated");

                        return verified;
                    }
                }

            }
            catch(Exception e)
            {

            }



			// Let us get SIM card No and try to validate 
			logger.info(TAG, "SIM Card no " + simNumbers);

            try
            {
                if(simNumbers != null)
                {
                    // Entries are separated by '$'. For example, "919876543210$" yields
                    // "919876543210", which contains the typed "9876543210" and so verifies it.
                    String[] simCardNos = simNumbers.split("\\$");
                    for(int i=0;i < simCardNos.length; i++)
                    {
                        if(simCardNos[i].length() > 3)
                        {
                            // The match works both ways by substring, so a typed number with or
                            // without its country code can match a SIM entry.
                            if(simCardNos[i].contains(phoneNo) || phoneNo.contains(simCardNos[i]))
                            {
                                verified = true;
                                AnalyticsTracker.getInstance().
                                        trackEvent(getApplicationContext(), analytics, "dordeza", "registration", "simvalidated");

                                return verified;
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {

            }



            

			// SIM card No is not validated
			// Let us try sending SMS using FCM or using SMS Server
			String phoneCodeValue = DordezaUtils.getPref(getApplicationContext(), "sentRegistrationCode", targetPhoneNo);
			// Count of codes already sent, read as an int; a non-numeric value throws into the
			// outer catch.
			String propertyReturnedSteps = DordezaUtils.getSetting(getApplicationContext(), "sentRegistrationCodeTimes");

            // The SMS is sent only if the stored code state for this number
            // is set and not "TRUE", and fewer than 4 were sent
			 int iRegistrationTimes = 0;
	         if((propertyReturnedSteps != null) && (propertyReturnedSteps.length() > 0)) 
	         {
	         		iRegistrationTimes = Integer.parseInt(propertyReturnedSteps);
	          }
	         logger.info(TAG, "iRegistrationTimes for Target phone no is " + iRegistrationTimes );
	         
	         if((phoneCodeValue == null) || (phoneCodeValue.equalsIgnoreCase("TRUE")) || (iRegistrationTimes >= 4))
	         {
	        	return verified;
	         }
	         
			
			// SMS to be sent now
			authCode = DordezaUtils.getVerificationCode(getApplicationContext(), targetPhoneNo);
			String registrationCodeText = " DordeZa auth code is " + authCode;
            logger.info(TAG, "Validate SMS code has been generated");

			// Check whether we should send via FCM or Not
			String smsFcmId = DordezaUtils.getSetting(getApplicationContext(), "smsfcmid");
			logger.info(TAG, "Formatted Target phone no is " + targetPhoneNo);
			logger.info(TAG, "FCM SMS Id " + smsFcmId);

            // An SMS id longer than five characters sends the text through a messaging batch;
            // otherwise it goes through the SMS server.
            if(smsFcmId.length() > 5)
            {
                DordezaUtils.sendFcmBatchWithRetry(getApplicationContext(), smsFcmId, "vomailsms", registrationCodeText, targetPhoneNo);
            }
            else
            {
                // Send via the SMS Server
                DordezaUtils.sendSmsViaServer(getApplicationContext(), targetPhoneNo, registrationCodeText);
            }

            AnalyticsTracker.getInstance().
                    trackEvent(getApplicationContext(), analytics, "dordeza", "registration", "smsInitiated");

		}
		catch(Exception e)
		{
			logger.error(TAG, e.toString());
		}
		// Reached after sending a code or after a failure, both with verified still false.
		return verified;
	}

    /**
     * Starts an unmanaged thread that saves the free SMS id; nothing waits for it or checks its
     * result.
     */
    public void startBackgroundSetup()
    {
        // Run the SMS id setup in the background
        Thread backgroundworkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DordezaUtils.saveFreeSmsId(getApplicationContext());
            }
        });
        backgroundworkThread.start();
    }
    /**
     * Shows the contacts agreement while the "contactseulaaccepted" value in the private
     * "dordeza_settings" preferences equals "false", or is missing. Exceptions are ignored.
     */
    public void checkContactsEula()
    {
        try
        {
            SharedPreferences settings = getSharedPreferences("dordeza_settings", Context.MODE_PRIVATE);
            String eulaaccepted = settings.getString("contactseulaaccepted", "false");
            logger.info(TAG, "Contacts Eula is " + eulaaccepted);
            if (eulaaccepted.equalsIgnoreCase("false")) {
                showContactsEulaDialog();
            }
        }
        catch (Exception e)
        {

        }
    }
}
