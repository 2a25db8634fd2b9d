/*
 * Drives the in-call screen for one phone call by redrawing the status text, duration and button
 * visibilities from each GsmCall update emitted by CallManager.callStates. The subscription to
 * those updates exists only between onResume and onPause. Call buttons forward to CallManager, and
 * the mute, speaker and Bluetooth buttons flip AudioManager state and swap a pair of on/off icons.
 * A one-second interval timer runs from the first ACTIVE update until DISCONNECTED or onDestroy.
 * onStop posts a notification while a call is shown, and the next onResume cancels it under the
 * same id.
 */
package dordeza.sts.com.dordeza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables

import dordeza.sts.com.dordeza.analytics.AnalyticsTracker
import dordeza.sts.com.dordeza.logging.Loggable
import dordeza.sts.com.dordeza.services.CallManager.INSTANCE as CallManager
import dordeza.sts.com.dordeza.services.CallHistoryHelper
import dordeza.sts.com.dordeza.services.GsmCall
import dordeza.sts.com.dordeza.util.DordezaUtils

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The screen closes itself on a "kill" broadcast, one second after a DISCONNECTED update, or at
 * once when the close or conference button is pressed.
 */
class CallActivity : AppCompatActivity() {
    /**
     * Flipped only by the keypad button; it records whether the shared KeypadTextWatcher is
     * attached to editTextNumber.
     */
    private var keypadVisible = false
    /**
     * Starts as a not-yet-disposed empty Disposable, so onPause has something to dispose even if
     * onResume never subscribed.
     */
    private var updateSubscription = Disposables.empty()
    /**
     * Starts already disposed so that the isDisposed check in updateView starts the timer on the
     * first ACTIVE update.
     */
    private var timerSubscription = Disposables.disposed()
    /**
     * Holds the display name from the latest update and stays empty until one arrives; onStop puts
     * it in the notification text.
     */
    private var callerNumber: String = ""

    /**
     * Splits seconds into hours, minutes and seconds, e.g. 3725 gives 01:02:05. secondsIntoHour is
     * what is left after whole hours, so minutes stay below 60.
     */
    private fun formatDuration(duration: Long): String {
        val h = duration / 3600
        val secondsIntoHour = duration % 3600
        val m = secondsIntoHour / 60
        // Taking duration % 60 gives the same result as secondsIntoHour % 60 because 3600 is a
        // multiple of 60; for 3725, both give 5.
        val s = duration % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /**
     * Called for every emitted GsmCall, and each widget's visibility is derived from call.status
     * alone. For RINGING, only answer and hangup show, and hangupAlone, dialingLayout and
     * ActiveLayout are hidden. For ACTIVE, the status text is hidden, while the duration,
     * hangupAlone and close buttons show.
     */
    private fun updateView(call: GsmCall) {
        callerNumber = call.displayName.toString()
        findViewById<TextView>(R.id.textStatus).visibility = when (call.status) {
            GsmCall.CallStatus.ACTIVE -> View.GONE
            else -> View.VISIBLE
        }

        // This when has no else branch, so it must name every CallStatus value, and adding a
        // status means adding a branch here.
        findViewById<TextView>(R.id.textStatus).text = when (call.status) {
            GsmCall.CallStatus.DIALING -> "Calling…"
            GsmCall.CallStatus.CONNECTING -> "Connecting…"
            GsmCall.CallStatus.HOLD -> "Holding call"
            GsmCall.CallStatus.ACTIVE,
            GsmCall.CallStatus.UNKNOWN -> ""
            GsmCall.CallStatus.RINGING -> "Incoming call"
            GsmCall.CallStatus.DISCONNECTED -> "Finished call"
        }

        findViewById<TextView>(R.id.textDuration).visibility = when (call.status) {
            GsmCall.CallStatus.ACTIVE -> View.VISIBLE
            else -> View.GONE
        }

        findViewById<ImageView>(R.id.buttonHold).visibility = when (call.status) {
            GsmCall.CallStatus.HOLD -> View.GONE
            else -> View.VISIBLE
        }

        findViewById<ImageView>(R.id.buttonHoldOn).visibility = when (call.status) {
            GsmCall.CallStatus.HOLD -> View.VISIBLE
            else -> View.GONE
        }

        findViewById<ImageView>(R.id.buttonHangupAlone).visibility = when (call.status) {
            GsmCall.CallStatus.RINGING -> View.GONE
            GsmCall.CallStatus.DISCONNECTED -> View.GONE
            else -> View.VISIBLE
        }

        // Keeps "Finished call" on screen for one second before closing, with the finish posted
        // through both hangup views.
        if (call.status == GsmCall.CallStatus.DISCONNECTED) {
            findViewById<ImageView>(R.id.buttonHangup).postDelayed({
                finish()
            }, 1000)
            findViewById<ImageView>(R.id.buttonHangupAlone).postDelayed({
                finish()
            }, 1000)
        }
        // The timer is started by the first ACTIVE update (later ones, e.g. after hold or the
        // replay in onResume, keep it running). It is disposed when DISCONNECTED arrives or the
        // screen is destroyed.
        if (call.status == GsmCall.CallStatus.ACTIVE && timerSubscription.isDisposed) {
            startTimer()
        } else if (call.status == GsmCall.CallStatus.DISCONNECTED) {
            stopTimer()
        }

        // A new CallHistoryHelper looks up the contact on every update, and a null result shows
        // "Unknown".
        findViewById<TextView>(R.id.textDisplayName).text = CallHistoryHelper().getContactName(call.displayName, applicationContext) ?: "Unknown"

        findViewById<ImageView>(R.id.buttonAnswer).visibility = when (call.status) {
            GsmCall.CallStatus.RINGING -> View.VISIBLE
            else -> View.GONE
        }

        findViewById<ImageView>(R.id.buttonHangup).visibility = when (call.status) {
            GsmCall.CallStatus.RINGING -> View.VISIBLE
            else -> View.GONE
        }

        findViewById<ImageView>(R.id.buttonCloseDialer).visibility = when (call.status) {
            GsmCall.CallStatus.HOLD, GsmCall.CallStatus.ACTIVE -> View.VISIBLE
            else -> View.GONE
        }

        // Only the "on" Bluetooth icon is set here; it needs A2DP audio to be on and the call not
        // ringing. The "off" icon is left as it was.
        findViewById<ImageView>(R.id.buttonBluetoothSpeakerOn).visibility = when {
            isBluetoothAudioOn() && isNotRinging(call.status) -> View.VISIBLE
            else -> View.GONE
        }
        findViewById<LinearLayout>(R.id.dialingLayout).visibility = when (call.status) {
            GsmCall.CallStatus.RINGING -> View.GONE
            else -> View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.ActiveLayout).visibility = when (call.status) {
            GsmCall.CallStatus.RINGING -> View.GONE
            else -> View.VISIBLE
        }
    }


    private fun isNotRinging(status: GsmCall.CallStatus): Boolean {
        return status != GsmCall.CallStatus.RINGING
    }

    /**
     * The new mute state comes from inverting the current microphone mute flag, with the audio
     * mode switched to MODE_IN_CALL for the change and then restored.
     */
    private fun toggleMute(on: Boolean) {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var previousMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_CALL
            val muteOn = !audioManager.isMicrophoneMute
            audioManager.isMicrophoneMute = muteOn
            audioManager.mode = previousMode
        } catch (e: Exception) {
        }
    }

    /**
     * Inverts the Bluetooth SCO flag, then starts or stops SCO to match and shows the icon for the
     * new state. The audio mode is restored afterwards as in toggleMute.
     */
    private fun toggleBluetoothSpeaker(on: Boolean) {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var previousMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_CALL
            val speakerOn = !audioManager.isBluetoothScoOn
            audioManager.isBluetoothScoOn = speakerOn
            if (speakerOn)
            {
                audioManager.startBluetoothSco()
                findViewById<ImageView>(R.id.buttonBluetoothSpeakerOn).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.buttonBluetoothSpeakerOff).visibility = View.GONE
            }
            else
            {
                audioManager.stopBluetoothSco()
                findViewById<ImageView>(R.id.buttonBluetoothSpeakerOn).visibility = View.GONE
                findViewById<ImageView>(R.id.buttonBluetoothSpeakerOff).visibility = View.VISIBLE
            }
            audioManager.mode = previousMode
        } catch (e: Exception) {
        }
    }

    /**
     * Inverts the current speakerphone flag under MODE_IN_CALL and then restores the previous
     * mode; a failure is only logged.
     */
    private fun toggleSpeaker(on: Boolean) {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var previousMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_CALL
            val speakerOn = !audioManager.isSpeakerphoneOn
            audioManager.isSpeakerphoneOn = speakerOn
            audioManager.mode = previousMode
        } catch (e: Exception) {
            Loggable.logger.debug("CallActivity","Speaker excep is  $e")
        }
    }

    /**
     * Reports whether A2DP audio is on, and treats any failure to read it as off.
     */
    private fun isBluetoothAudioOn(): Boolean {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audioManager.isBluetoothA2dpOn
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Finishes on any broadcast it receives. It is registered in onCreate under "kill" and
     * unregistered in onDestroy.
     */
    private val hangupReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Only inflates the layout and wires the listeners; call data first reaches the views through
     * the subscription made in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_call)
            // closes this screen when a "kill" broadcast is sent
            DordezaUtils.registerAppReceiver(this, hangupReceiver, "kill")
            callerNumber = ""
            try {
                // Records one "Dialer" event tagged with the device manufacturer in lower case,
                // and a failure here does not stop the setup.
                AnalyticsTracker.getInstance().trackEvent(applicationContext, FirebaseAnalytics.getInstance(applicationContext), "dordeza", Build.MANUFACTURER.lowercase(Locale.getDefault()), "Dialer")
            } catch (e: Exception) {
            }

            // Hanging up does not close the screen directly; it closes when the resulting
            // DISCONNECTED update reaches updateView.
            findViewById<ImageView>(R.id.buttonHangup).setOnClickListener {
                CallManager.hangUp()
            }

            findViewById<ImageView>(R.id.buttonAnswer).setOnClickListener {
                CallManager.acceptCall()
            }

            findViewById<ImageView>(R.id.buttonHangupAlone).setOnClickListener {
                CallManager.hangUp()
            }

            findViewById<ImageView>(R.id.buttonHold).setOnClickListener {
                CallManager.toggleHold()
            }

            findViewById<ImageView>(R.id.buttonHoldOn).setOnClickListener {
                CallManager.toggleHold()
            }

            // Unlike the hangup buttons, this one and the conference button call terminateCall and
            // close the screen at once, without waiting for an update.
            findViewById<ImageView>(R.id.buttonCloseDialer).setOnClickListener {
                CallManager.terminateCall()
                finish()
            }

            findViewById<ImageView>(R.id.buttonConference).setOnClickListener {
                CallManager.terminateCall()
                finish()
            }

            // Mute and mute-on form a pair of icons, and each click hides the pressed one and
            // shows the other.
            findViewById<ImageView>(R.id.buttonMute).setOnClickListener {
                toggleMute(true)
                findViewById<ImageView>(R.id.buttonMute).visibility = View.GONE
                findViewById<ImageView>(R.id.buttonMuteOn).visibility = View.VISIBLE
            }

            findViewById<ImageView>(R.id.buttonMuteOn).setOnClickListener {
                toggleMute(false)
                findViewById<ImageView>(R.id.buttonMute).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.buttonMuteOn).visibility = View.GONE
            }

            findViewById<ImageView>(R.id.buttonLoudspeakerOff).setOnClickListener {
                toggleSpeaker(true)
                findViewById<ImageView>(R.id.buttonLoudspeakerOff).visibility = View.GONE
                findViewById<ImageView>(R.id.buttonLoudspeakerOn).visibility = View.VISIBLE
            }

            findViewById<ImageView>(R.id.buttonLoudspeakerOn).setOnClickListener {
                toggleSpeaker(false)
                findViewById<ImageView>(R.id.buttonLoudspeakerOff).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.buttonLoudspeakerOn).visibility = View.GONE
            }

            findViewById<ImageView>(R.id.buttonBluetoothSpeakerOn).setOnClickListener {
                toggleBluetoothSpeaker(false)
            }

            findViewById<ImageView>(R.id.buttonBluetoothSpeakerOff).setOnClickListener {
                toggleBluetoothSpeaker(true)

            }

            // A single watcher instance is shared, so the remove call detaches the same object
            // that was added.
            val textWatcher = KeypadTextWatcher()
            findViewById<ImageView>(R.id.buttonKeypad).setOnClickListener {
                if (keypadVisible) {
                    findViewById<EditText>(R.id.editTextNumber).isFocusable = false
                    findViewById<EditText>(R.id.editTextNumber).isFocusableInTouchMode = false
                    findViewById<EditText>(R.id.editTextNumber).removeTextChangedListener(textWatcher)
                    keypadVisible = false
                } else {
                    findViewById<EditText>(R.id.editTextNumber).isFocusable = true
                    findViewById<EditText>(R.id.editTextNumber).isFocusableInTouchMode = true
                    findViewById<EditText>(R.id.editTextNumber).requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // SHOW_FORCED raises the soft keyboard for the number field once it has focus.
                    imm.showSoftInput(findViewById<EditText>(R.id.editTextNumber), InputMethodManager.SHOW_FORCED)
                    findViewById<EditText>(R.id.editTextNumber).addTextChangedListener(textWatcher)
                    keypadVisible = true
                }
            }
        } catch (exception: Exception) {

        }
    }

    /**
     * Undoes the setup from onCreate and disposes the timer, so no interval tick reaches the views
     * after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(hangupReceiver)
        stopTimer()
    }

    /**
     * Android calls onTextChanged before afterTextChanged for each edit, so the typed flag set in
     * one is read in the other for the same change.
     */
    class KeypadTextWatcher : TextWatcher {
        private var typed = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Typing "5" after "12" gives before 0 and count 1, so typed is true. Deleting a digit
            // gives before 1 and count 0, so it is false, and replacing one character with one is
            // also false.
            typed = count > before
        }

        /**
         * Only the last character is sent on a change that added text; a deleted digit sends no
         * tone. On empty text the index is -1, the exception is swallowed and no tone is sent.
         */
        override fun afterTextChanged(s: Editable) {
            try {
                if (typed) CallManager.sendDtmfTone(s[s.length - 1])
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Stops view updates while the screen is not in the foreground; onResume replaces this
     * disposable with a new subscription.
     */
    override fun onPause() {
        super.onPause()
        updateSubscription.dispose()
    }

    override fun onResume() {
        try {
            super.onResume()
            // Removes the notification that onStop posts under the same id 678.
            DordezaUtils.cancelNotificationById(applicationContext, 678)
            // Each emitted call is logged and then passed to updateView; errors are logged through
            // doOnError.
            updateSubscription = CallManager.callStates
                    .doOnNext({ logCallUpdate(it) })
                    .doOnError({ logError(it) })
                    .subscribe({ updateFromCall(this, it) })
        } catch (e: Exception) {

        }
    }


    override fun onStop() {
        super.onStop()
        // while a call is shown, put up a notification when the screen goes to the background;
        // not when the screen closes because the call was ended from it
        if (!isFinishing && findViewById<ImageView>(R.id.buttonHangupAlone).getVisibility() == View.VISIBLE) {
            DordezaUtils.showDialerNotification(applicationContext, "In call with $callerNumber", 678)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Loggable.logger.debug("CallActivity", "Keycode is:$keyCode $event")
        // The menu key is swallowed during a call, as Back is.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * The interval emits 0, 1, 2 and so on, starting one second after subscribing, so the count
     * restarts at each start and lags real time by one second. For example, emission 65 shows
     * 00:01:05. observeOn moves each tick to the main thread before the view is touched.
     */
    private fun startTimer() {
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateDuration(this, it)
                }
    }

    /**
     * Disposing an already disposed subscription has no effect, so both updateView and onDestroy
     * can call this.
     */
    private fun stopTimer() {
        timerSubscription.dispose()
    }

    /**
     * These helpers take the activity as an argument, so the Rx callbacks pass it in explicitly.
     */
    companion object Companion {
        private fun logCallUpdate(call: GsmCall) {
            Loggable.logger.debug("CallActivity", "updated call: $call")
        }

        private fun updateFromCall(act: CallActivity, call: GsmCall) {
            act.updateView(call)
        }

        private fun updateDuration(act: CallActivity, duration: Long) {
            val durationView = act.findViewById<TextView>(R.id.textDuration)
            durationView.text = act.formatDuration(duration)
        }

        private fun logError(error: Throwable) {
            Loggable.logger.error("CallActivity", "Error processing call: $error")
        }
    }

    override fun onBackPressed() {
        // do nothing to block the back button
    }
}
