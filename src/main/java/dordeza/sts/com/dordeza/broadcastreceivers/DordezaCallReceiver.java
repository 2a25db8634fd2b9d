/*
 * Tracks the phone-call lifecycle from PHONE_STATE and new-outgoing-call broadcasts in static
 * fields that persist across receiver instances, so each broadcast reads what earlier ones left.
 * On RINGING, when local recording is allowed and the old recording setting is TRUE, it schedules
 * a task that answers the call after a ringtone delay, unless the call is already off hook or the
 * caller has an FCM id. Answering runs startAutoAttend, which starts a recording service or popup
 * and schedules a hang-up after 30 s. On IDLE it starts listeners for a short outgoing call or
 * handles a missed incoming call, then clears every field and runs any pending hang-up early.
 */
package dordeza.sts.com.dordeza.broadcastreceivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;

import dordeza.sts.com.dordeza.R;
import dordeza.sts.com.dordeza.ShowPopUpActivity;
import dordeza.sts.com.dordeza.analytics.AnalyticsTracker;
import dordeza.sts.com.dordeza.logging.Loggable;
import dordeza.sts.com.dordeza.services.CallHistoryHelper;
import dordeza.sts.com.dordeza.services.DordezaAccessibilityService;
import dordeza.sts.com.dordeza.services.DordezaLocalRecordingService;
import dordeza.sts.com.dordeza.services.DordezaNotificationListener;
import dordeza.sts.com.dordeza.util.DordezaUtils;

public class DordezaCallReceiver extends BroadcastReceiver implements Loggable {
	private static String logTag = DordezaCallReceiver.class.getSimpleName();
	/**
	 * Set by the dial broadcast or by an OFFHOOK with no ringing, and cleared on IDLE; it gates
	 * the outgoing-call branch that runs at IDLE.
	 */
	public static boolean outgoingCallEvent = false;
	/**
	 * True from RINGING until IDLE (or, as default dialer, from the "dordeza_incomingevent" pref);
	 * it decides whether an OFFHOOK counts as answered or outgoing.
	 */
	public static boolean ringingEvent = false;
	/**
	 * Set when OFFHOOK follows ringing; an IDLE after ringing while this is still false is treated
	 * as a missed call.
	 */
	public static boolean callAttended = false;
	/**
	 * Read by the auto-attend task so that a call the user has already answered is not answered a
	 * second time.
	 */
	public static boolean callOffHook = false;
	public static String incomingNumber = "";
	/**
	 * Filled from the "dordeza_incomingno" pref when the app is default dialer; at a missed-call
	 * IDLE it takes priority over the number from RINGING.
	 */
	public static String pendingIncomingNumber = "";
	public static String outgoingPhoneNumber;
	public static String callerNumber = "";
	public static boolean outgoingCallStarted = false;
	private static FirebaseAnalytics analytics;
	/**
	 * Both values are epoch milliseconds; callEndTime minus offHookTime is the outgoing call
	 * length compared against 35 s.
	 */
	public static Long offHookTime = null;
	public static Long callEndTime = null;
	Runnable autoAttendTask;
	/**
	 * Both handlers are created at class load on the looper of the loading thread. Each RINGING
	 * clears this one, so it holds at most one pending answer task.
	 */
	private static Handler autoAttendHandler = new Handler();
	private static Handler autoHangupHandler = new Handler();
	/**
	 * Non-null from startAutoAttend until the task runs; IDLE uses it to tell that an
	 * auto-attended call still has a hang-up pending.
	 */
	static Runnable autoHangupTask;
	/**
	 * The most recent broadcast. startAutoAttend re-targets it to start the recording or
	 * accessibility service, so onReceive must have run before that.
	 */
	private static Intent lastIntent;

	static String getLogTag() {
		return logTag;
	}


	/**
	 * Uses the same rule as onReceive: when "VOMAILLOCALRECORDINGTRUE" is TRUE,
	 * "localrecordingallowed" defaults to true, otherwise to false. If allowed, API 29+ shows the
	 * popup when overlays are permitted and the app is not default dialer, else starts the
	 * accessibility service. API 28 starts the local recording service, and older versions start
	 * no service. In every allowed case the hang-up is scheduled.
	 */
	public static void startAutoAttend(final Context context, boolean pauseRecording) {
			logger.info(logTag, "Auto attend call started");
		boolean isLocalRecordingAllowed;
		if ("TRUE".equalsIgnoreCase(DordezaUtils.getSetting(context, "VOMAILLOCALRECORDINGTRUE"))) {
			isLocalRecordingAllowed = DordezaUtils.getBooleanSettingDefaultTrue(context, "localrecordingallowed");
		} else {
			isLocalRecordingAllowed = DordezaUtils.getBooleanSetting(context, "localrecordingallowed");
		}
		logger.info(logTag, "isLocalRecordingAllowed status is " + isLocalRecordingAllowed);
		if(isLocalRecordingAllowed){
		final AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
			mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			try {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

					if (Settings.canDrawOverlays(context) && !DordezaUtils.isDefaultDialer(context)) {
						openAutoAttendPopUp(context);
					} else {
						ComponentName name = new ComponentName(context.getPackageName(),
								DordezaAccessibilityService.class.getName());
						// The service receives the last broadcast with only its component
						// replaced, so it gets that broadcast's action and extras. A foreground
						// start requires the service to call startForeground promptly.
						ContextCompat.startForegroundService(context, lastIntent.setComponent(name));
					}

					 // The missing-accessibility warning is shown on either API 29+ path, popup or
					 // service.
					 if (!DordezaUtils.isAccessibilityEnabled(context)) {
						DordezaUtils.showVoicemailNotification(context, context.getString(R.string.dordeza_missing_accessibility), 4);
					 }
				} else {
						ComponentName name = new ComponentName(context.getPackageName(),
								DordezaLocalRecordingService.class.getName());
						ContextCompat.startForegroundService(context, lastIntent.setComponent(name));
				}
			} catch (Exception e) {

				// A failure to start the service or popup is only logged; the hang-up below is
				// still scheduled.
				logger.info(logTag, "Dordeza Recording service start error " + e.toString());
			}
		}

		// The recording is saved before the call is ended. Failures while closing the popup are
		// swallowed so the hang-up still runs. IDLE runs it at once when the call ends earlier.
		autoHangupTask = new Runnable() {
			@Override
			public void run() {
				// Cleared first so that IDLE, which checks for null, cannot run the task again
				// after it has run once.
				autoHangupTask = null;
				DordezaUtils.stopRecordingAndSave(context);
				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
						killPopUp(context);
						Intent accessibilityServiceIntent = new Intent(context, DordezaAccessibilityService.class);
						context.stopService(accessibilityServiceIntent);
					}
				} catch(Exception e) {

				}
				// API 28+ ends the call through TelecomManager, which needs the answer-calls
				// permission, and records it in analytics; older versions use the reflective
				// disconnectCall.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					telecomManager.endCall();
					AnalyticsTracker.getInstance().trackEvent(context, analytics, "dordeza", "autohangupcall", "true");
				} else {
					disconnectCall(context);
				}
			}
		};
			if (isLocalRecordingAllowed) {
				// 30 s after answering, i.e. 30000 ms.
				autoHangupHandler.postDelayed(autoHangupTask, 30 * 1000);
			}
		}
	}

	/**
	 * Reflectively calls the TelephonyManager's hidden getITelephony, then calls endCall on the
	 * returned object. Any reflection or permission failure is only logged and the call stays up.
	 * The "disconnected" message is logged before endCall is attempted.
	 */
	public static void disconnectCall(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object telephonyService = m
					.invoke(telephonyManager);
			logger.info(logTag, "Call disconnected...");
			telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
		} catch (Exception e) {
			logger.info(logTag, "error in call disconnection..." + e.toString());
		}
	}

	/**
	 * Asks the popup to close by broadcasting the "killpopup" action. Failures are ignored, and
	 * the API check repeats the caller's own.
	 */
	private static void killPopUp(Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				Intent intent = new Intent("killpopup");
				context.sendBroadcast(intent);
			}
		} catch(Exception e){

		}
	}

	/**
	 * Launches the popup in a new task that replaces any existing one, because a receiver context
	 * has no activity stack of its own; failures are only logged.
	 */
	private static void openAutoAttendPopUp(Context context) {

		try {
			Intent intent = new Intent();
			intent.setClass(context, ShowPopUpActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			logger.info(logTag, "localautoattend activity opened");
		} catch (Exception e) {

			logger.error(logTag, "cant open dordeza localautoattend " + e.toString());
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			// Stored before any early return so that startAutoAttend, which runs later from the
			// answer task, sees the newest broadcast.
			lastIntent = intent;
			logger.info(logTag, "Broadcast intent is " + intent.getAction());
			boolean dordezaActive = DordezaUtils.getBooleanSettingDefaultTrue(context, "dordezaActive");
			// Defaults to true, so until registration stores false, every broadcast only shows the
			// register notification and returns.
			boolean firsttime = DordezaUtils.getBooleanSettingDefaultTrue(context, "firsttimeregistration");
			boolean isDefaultDialer = DordezaUtils.isDefaultDialer(context);
			boolean isLocalRecordingAllowed;
			if ("TRUE".equalsIgnoreCase(DordezaUtils.getSetting(context, "VOMAILLOCALRECORDINGTRUE"))) {
				isLocalRecordingAllowed = DordezaUtils.getBooleanSettingDefaultTrue(context, "localrecordingallowed");
			} else {
				isLocalRecordingAllowed = DordezaUtils.getBooleanSetting(context, "localrecordingallowed");
			}
			String isOldRecordingEnabled = DordezaUtils.getSetting(context, "VOMAILLOCALRECORDINGENABLED");

			if(firsttime) {
				DordezaUtils.showVoicemailNotification(context, "Please Register with DordeZa for sending Voicemails to Contacts", 1);
				return;
			}

			if(!dordezaActive) return;

			// Save the dialled number of an outgoing call
			if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
				try {
					outgoingPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					outgoingCallEvent = true;
					outgoingCallStarted = true;
					logger.info(logTag, "outgoingPhoneNo " + outgoingPhoneNumber);
					DordezaUtils.sendServerlessRequest(context, outgoingPhoneNumber);
				} catch (Exception e) {
					logger.error(logTag, "ACTION_NEW_OUTGOING_CALL:" + e.toString());
				}
			}

			// Find the phone state and act on it
			if (!intent.getAction().equals("android.intent.action.PHONE_STATE")) {

				// Only PHONE_STATE broadcasts go further; a dial broadcast has already done its
				// work above.
				return;
			}

			// If the state extra is missing, the later equals calls throw, and the outer catch
			// logs the error.
			String phoneState = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			try {
				// On RINGING or OFFHOOK, when the app is not default dialer, the notification
				// listener is enabled and MIUI autostart is unavailable, it starts the listener
				// service. On API 26+ it is started in the foreground and its notification is
				// shown at once using the static instance.
				if ((phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) &&
					!DordezaUtils.isDefaultDialer(context) && DordezaUtils.isNotificationListenerEnabled(context) && !DordezaUtils.isMiuiAutostartAvailable(context)) {
					Intent serviceIntent = new Intent(context, DordezaNotificationListener.class);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						context.startForegroundService(serviceIntent);
						DordezaNotificationListener.showForegroundNotification(context.getApplicationContext(), DordezaNotificationListener.instance);
					} else {
						context.startService(serviceIntent);
					}
				}
			} catch (Exception e) {
				logger.error(logTag, "Noti listner error " + e.toString());
			}


				logger.info(logTag, "Call state is  " + phoneState  + " and Event is " + outgoingCallEvent + " and ringing event is " + ringingEvent + " and isattended is " + DordezaCallReceiver.callAttended);
			// As default dialer, the incoming state comes from the "dordeza_incomingevent" and
			// "dordeza_incomingno" prefs rather than only from RINGING. An OFFHOOK seen then counts
			// as answered, not outgoing.
			if (isDefaultDialer) {
				ringingEvent = DordezaUtils.getBooleanSetting(context, "dordeza_incomingevent");
				if (ringingEvent) {
					outgoingCallEvent = false;
					if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) DordezaCallReceiver.callAttended = true;
					pendingIncomingNumber = DordezaUtils.getSetting(context, "dordeza_incomingno");
				}
				logger.info(logTag, "Now the Call state is  " + phoneState + " and Event is " + outgoingCallEvent + " and ringing event is " + ringingEvent + " and isattended is " + DordezaCallReceiver.callAttended);
			}

			// This is the outgoing-call end: it needs an outgoing flag, no ringing in this call,
			// and a non-default dialer.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && outgoingCallEvent && !ringingEvent && !DordezaUtils.isDefaultDialer(context)) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
					// give the call log time to record the finished call
					try {
						// Blocks onReceive on its thread for 2000 ms before the call log is read.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String lastOutcallNum = CallLog.Calls.getLastOutgoingCall(context);
					logger.info(logTag, "Reading call log and number is " + lastOutcallNum);
					// When the dial broadcast was seen, its number is passed as the second
					// argument; otherwise the call-log number fills both arguments.
					if (outgoingCallStarted) {
						DordezaUtils.startListenerFromCallLog(context, lastOutcallNum, outgoingPhoneNumber);
					} else {
						DordezaUtils.startListenerFromCallLog(context, lastOutcallNum, lastOutcallNum);
					}
				} else {
					// without call log access, read the last number from the call history
					callEndTime = System.currentTimeMillis();
					int api = Build.VERSION.SDK_INT;
					// The lookup is retried with the wider argument 100 when the argument 60 gives
					// null or empty.
					String lastOutcallNum = CallHistoryHelper.getLastCalledNumber(context,60);
					if (lastOutcallNum != null && lastOutcallNum.length() > 0) {
						logger.info(logTag, "Read contacts call log and no is " + lastOutcallNum);

					} else  {
						lastOutcallNum = CallHistoryHelper.getLastCalledNumber(context,100);
					}

					String elapsed = offHookTime != null ? String.valueOf(callEndTime - offHookTime) : "unknown";
					logger.info(logTag, "last called contact is " + lastOutcallNum + " and time is " + elapsed);
					// The number from the dial broadcast overrides the history lookup.
					if(outgoingCallStarted && outgoingPhoneNumber != null) {
						lastOutcallNum = outgoingPhoneNumber;
						logger.info(logTag, "new outgoing last called contact is " + lastOutcallNum + " and time is " + elapsed);
					}
					if (lastOutcallNum != null && lastOutcallNum.length() > 0 && offHookTime != null) {
						long fcmwaittime = 35;
						long wifiSlow = 0;
						// The limit is (35 + 0) * 1000 = 35000 ms. For example, off hook at 10000
						// and ended at 40000 gives 30000, so the listeners start; a 36000 ms call
						// does not start them.
						if ((callEndTime - offHookTime) < ((fcmwaittime + wifiSlow) * 1000)) {
							// start listeners...
							DordezaUtils.startListenerForOutgoing(context,lastOutcallNum, lastOutcallNum);
							offHookTime = null; //reset it for different calls in same sessions
							callEndTime = null;
						}
					}

						// When no number was found by any route, it shows the permission
						// notification, using the Q-specific text on API 29+.
						if (lastOutcallNum == null || (lastOutcallNum != null && lastOutcallNum.length() < 1) ) {
							String message = context.getString(R.string.dordeza_warning_permission_needed);
							if(api >= android.os.Build.VERSION_CODES.Q) {
								message = context.getString(R.string.dordeza_warning_permission_needed_Q);
							}
							DordezaUtils.showVoicemailNotification(context, message, 5);
						}

				}

			}

			// A missed incoming call rang but never went off hook. The number comes from the
			// default-dialer pending number first, then the RINGING extra, then history lookups
			// with 60 and then 120.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && ringingEvent && !DordezaCallReceiver.callAttended) {
				try {
					if (pendingIncomingNumber != null && pendingIncomingNumber.length() > 0) {
						incomingNumber = pendingIncomingNumber;
						logger.info(logTag, "Incall service incoming no was " + incomingNumber);
					}
				} catch(Exception e){

				}
				if(incomingNumber == null || (incomingNumber != null && incomingNumber.length() < 1)) {
					incomingNumber = CallHistoryHelper.getLastCalledNumber(context, 60);
				}
				if(incomingNumber == null || (incomingNumber != null && incomingNumber.length() < 1)) {
					incomingNumber = CallHistoryHelper.getLastCalledNumber(context, 120);
				}
				// Only numbers longer than 5 characters are passed to handleIncomingSms; an empty
				// number shows the permission notification instead.
				if(incomingNumber != null && incomingNumber.length() > 5) {
					DordezaUtils.handleIncomingSms(context, incomingNumber);
				}
				logger.info(logTag, "Incoming no for SMS or Notification is " + incomingNumber);
				if(incomingNumber == null || (incomingNumber != null && incomingNumber.length() < 1)) {
					int api = Build.VERSION.SDK_INT;
					String message = context.getString(R.string.dordeza_warning_permission_needed);
					if(api >= android.os.Build.VERSION_CODES.Q) {
						message = context.getString(R.string.dordeza_warning_permission_needed_Q);
					}
					DordezaUtils.showVoicemailNotification(context, message, 1);
				}
			}


			// RINGING resets the answered flags from any earlier call and takes the caller number
			// from the broadcast extra.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				callAttended = false;
				callOffHook = false;
				ringingEvent = true;
				incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

				logger.info(logTag, "Incoming phone no is " + incomingNumber + " islocalrec " + isLocalRecordingAllowed + " and allowed is " + isOldRecordingEnabled);
				if (isLocalRecordingAllowed) {
					if ("TRUE".equalsIgnoreCase(isOldRecordingEnabled)) {

							// The task checks its conditions when it runs, after the delay, not
							// when it is posted.
							autoAttendTask = new Runnable() {
								@Override
								public void run() {
									// answer the call only when the caller has no registered FCM id
									boolean callregister = true;

										// Only the default-dialer pending number is checked. An
										// FCM id longer than 5 characters marks the caller as
										// registered, and the call is left unanswered.
										if (pendingIncomingNumber != null && pendingIncomingNumber.trim().length() > 0) {
											String fcm_id = DordezaUtils.getFcmIdForNumber(context, DordezaCallReceiver.pendingIncomingNumber);
											if (fcm_id.length() > 5) {
												logger.info(getLogTag(), "FCM id for auto attend local record is " + fcm_id + " for " + DordezaCallReceiver.pendingIncomingNumber);
												callregister = false;
											}
										}

									if (!DordezaCallReceiver.callOffHook && callregister) {
											try {
												logger.info(getLogTag(), "Entering answeractivity");

												int version = Build.VERSION.SDK_INT;
												// The code path needs API 26 or later (version > 25)
												// and the ANSWER_PHONE_CALLS permission; otherwise
												// the task does nothing.
												if (version > 25 && ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
															TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
															telecomManager.acceptRingingCall();
															startAutoAttend(context, true);
															logger.info(getLogTag(), "Call attended");
															DordezaCallReceiver.callOffHook = false;
															if (pendingIncomingNumber != null && pendingIncomingNumber.length() > 5) {
																DordezaUtils.handleIncomingSms(context, pendingIncomingNumber);
															}
															AnalyticsTracker.getInstance().trackEvent(context, analytics, "dordeza", "autoattendcall", "true");
												}
											} catch (Exception e) {

											}
									}
								}
							};

							// The ring delay is in seconds from "VOMAILRECORDINGRINGTONETIME",
							// with a default of 18. For example, "25" answers after 25000 ms, and
							// a non-numeric value makes parseInt throw, which falls back to 18000
							// ms.
							String vomailregtime = "18";
							try {
									if (DordezaUtils.getSetting(context, "VOMAILRECORDINGRINGTONETIME") != null &&
											DordezaUtils.getSetting(context, "VOMAILRECORDINGRINGTONETIME").length() > 0) {
										vomailregtime = DordezaUtils.getSetting(context, "VOMAILRECORDINGRINGTONETIME");
									}
								} catch (Exception e) {

								}

							logger.info(logTag, "Ringtone length for auto attend is " + vomailregtime);
							// A repeated RINGING replaces the task posted for the first one.
							autoAttendHandler.removeCallbacksAndMessages(null);
							try {
								autoAttendHandler.postDelayed(autoAttendTask, Integer.parseInt(vomailregtime) * 1000);
							} catch (Exception e) {
								autoAttendHandler.postDelayed(autoAttendTask, 18000);
							}
					}
				}
			}
			
			// An OFFHOOK after RINGING means the call was answered. This stops the missed-call
			// branch at IDLE and makes the auto-attend task skip the call.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && ringingEvent) {
				callAttended = true;
				callOffHook = true;
				incomingNumber = "";
			}

			// An OFFHOOK with no ringing counts as outgoing, dial broadcast or not. Its start time
			// feeds the 35 s check.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !ringingEvent) {
				outgoingCallEvent = true;
				offHookTime = System.currentTimeMillis();
			}

			
			// Runs after the branches above have read the state. It resets every field and both
			// prefs so that the next call starts clean.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				outgoingCallEvent = false;
				ringingEvent = false;
				callAttended = false;
				callOffHook = false;
				incomingNumber = "";
				pendingIncomingNumber = "";
				outgoingCallStarted = false;
				offHookTime = null;
				callEndTime = null;
				outgoingPhoneNumber = null;
				DordezaUtils.putSetting(context, "dordeza_incomingno", "");
				DordezaUtils.putBooleanPref(context, "dordeza_incomingevent", false);
				DordezaNotificationListener.incomingCallActive = false;
				DordezaNotificationListener.dialingActive = false;
				// The call is over: no pending answer, and an auto-attended call that ended before
				// its hang-up keeps its recording now instead of ending a later call.
				autoAttendHandler.removeCallbacksAndMessages(null);
				if (autoHangupTask != null) {
					autoHangupHandler.removeCallbacks(autoHangupTask);
					autoHangupTask.run();
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null action, is logged and the broadcast is dropped.
			logger.error(logTag, e.toString());
		}
	}
}
