/*
 * Base activity that keeps per-user session data in a private preferences file and tracks one
 * message or alert dialog plus one progress dialog across the activity lifecycle. It also plays an
 * arrival sound or vibration chosen from intent extras and the ringer mode, and schedules or
 * cancels the reminder alarm with its notification. The getters and setters read and write the
 * preferences file on each call, and every setter logs the old and new value before committing.
 * The show methods go through cancelDialog, cancelProgressDialog and showDialog, which keep the
 * dialog and progressDialog fields in step with the showDialog and showProgressDialog flags.
 * onStop dismisses both dialogs but leaves the flags set, so onResume can show them again.
 */
package com.zaltatra.alpha;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.settings.Info;
import com.zaltatra.alpha.settings.ReminderInformation;
import com.zaltatra.alpha.settings.Setup;
import com.zaltatra.alpha.util.SoundUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.view.AlertMessageDialog;
import com.zaltatra.alpha.view.AlertMessageDialogListener;
import com.zaltatra.alpha.view.MessageDialog;
import com.zaltatra.alpha.view.Notifier;
import com.zaltatra.alpha.view.SendReportDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Implements AlertMessageDialogListener so the alert built in showAlert reports its button clicks
 * back to this activity; subclasses may override onPositiveButtonClick and onNegativeButtonClick.
 */
public abstract class AbstractActivity extends Activity implements
        AlertMessageDialogListener {

    // Number of seconds in notification state.
    protected static final int MAX_NOTIFICATION_DURATION_SECONDS = 15;
    /**
     * Default returned by getMyUserId when no user id has been stored yet.
     */
    protected static final int UNITIALIZED_NUMBER = -1;

    /**
     * The single message, alert, report or custom dialog owned by the activity; each show method
     * replaces it, and cancelDialog sets it to null when it cancels one that was showing.
     */
    protected Dialog dialog;
    /**
     * Set only in onCreate when the ringer is in vibrate mode; stopSoundResources cancels it.
     */
    protected Vibrator vibrator;
    /**
     * Set only in onCreate when the ringer is in normal mode; stopSoundResources pauses it and
     * destroySoundResources releases it.
     */
    private MediaPlayer mediaPlayer;
    protected ProgressDialog progressDialog;
    /**
     * When true, onBackPressed replaces the exit animation with a slide to the right.
     */
    protected boolean slideOut;
    /**
     * True while dialog should be on screen. It survives dismissDialogs in onStop so that onResume
     * can show the dialog again, and it is cleared by cancelDialog or when the user cancels the
     * dialog.
     */
    protected boolean showDialog;
    /**
     * Same role as showDialog, for progressDialog.
     */
    protected boolean showProgressDialog;

    public Info getRemoteInfo() {
        // The application context is cast to ZikkApplication, so these accessors work only when
        // that class is the app's application class; remote info, setup and contact are kept there
        // in memory, not in preferences.
        ZikkApplication zikkApplication = (ZikkApplication) getApplicationContext();
        return zikkApplication.getRemoteInfo();
    }

    public Setup getSetup() {
        ZikkApplication zikkApplication = (ZikkApplication) getApplicationContext();
        return zikkApplication.getSetup();
    }

    public Contact getRemoteContact() {
        ZikkApplication zikkApplication = (ZikkApplication) getApplicationContext();
        return zikkApplication.getRemoteContact();
    }

    public void setRemoteContact(Contact remoteContact) {
        ZikkApplication zikkApplication = (ZikkApplication) getApplicationContext();
        zikkApplication.setRemoteContact(remoteContact);
    }

    public long getMyUserId() {
        // Returns -1 when no id has been saved.
        return getMyPrefernces().getLong("myUserId", UNITIALIZED_NUMBER);
    }

    public String getMySessionId() {
        return getMyPrefernces().getString("mySessionId", "");
    }

    public ZikkApplication.State getMyState() {
        int stateValue = getMyPrefernces().getInt("myState",
                ZikkApplication.State.NULL.ordinal());
        // The state is stored as its enum ordinal and mapped back through stateArray; when nothing
        // is saved, the ordinal of NULL is used.
        return ZikkApplication.stateArray.get(stateValue);
    }

    public ReminderInformation getCurrentReminderInformation() {
        String rawRemiderInformation = getMyPrefernces()
                .getString("currentReminderInformation", "");
        // An empty string is both the default for a missing key and what
        // setCurrentReminderInformation stores for null, so both cases reach decode in the same
        // way.
        return ReminderInformation.decode(rawRemiderInformation);
    }

    public long getPushSequenceNumber() {

        // 0 when nothing has been stored.
        return getMyPrefernces().getLong("pushSequenceNumber", 0);
    }

    public long getLastSessionActivityTime() {
        // 0 when no session activity was saved, which makes isSessionValid treat the session as
        // older than three days.
        return getMyPrefernces().getLong("lastSessionActivityTime", 0);
    }

    public void setMyId(long myUserId) {
        // The previous value is read before the edit so that both values are logged.
        logInfo("Changing myUserId from " + getMyUserId() + " to " + myUserId);
        Editor editor = getMyPrefernces().edit();
        editor.putLong("myUserId", myUserId);

        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    public void setMySessionId(String mySessionId) {
        logInfo("Changing mySessionId from " + getMySessionId() + " to "
                + mySessionId);
        Editor editor = getMyPrefernces().edit();
        editor.putString("mySessionId", mySessionId);
        editor.commit();
    }

    public void setMyState(ZikkApplication.State myState) {
        logInfo("Changing myState from " + getMyState() + " to " + myState);
        Editor editor = getMyPrefernces().edit();
        // Stored by ordinal, so reordering the State enum changes the meaning of values already
        // saved.
        editor.putInt("myState", myState.ordinal());

        editor.commit();
    }

    protected void setCurrentReminderInformation(
            ReminderInformation currentReminderInformation) {

        logInfo("Changing currentReminderInformation from "
                + getCurrentReminderInformation() + " to "
                + currentReminderInformation);
        Editor editor = getMyPrefernces().edit();
        // null is saved as an empty string rather than removing the key.
        editor.putString("currentReminderInformation",
                currentReminderInformation == null ? ""
                        : currentReminderInformation.encode());

        editor.commit();
    }

    public void setPushSequenceNumber(long pushSequenceNumber) {
        logInfo("Changing pushSequenceNumber from " + getPushSequenceNumber()
                + " to " + pushSequenceNumber);
        Editor editor = getMyPrefernces().edit();
        editor.putLong("pushSequenceNumber", pushSequenceNumber);

        editor.commit();
    }

    public void saveLastSessionActivityTime() {
        // Wall-clock milliseconds, compared against the current time in isSessionValid.
        long lastSessionActivityTime = System.currentTimeMillis();
        logInfo("Changing lastSessionActivityTime from "
                + getLastSessionActivityTime() + " to "
                + lastSessionActivityTime);
        Editor editor = getMyPrefernces().edit();
        editor.putLong("lastSessionActivityTime", lastSessionActivityTime);

        editor.commit();
    }

    public void logDebug(String message) {
        // Each log tag comes from getLocalClassName, the subclass name relative to the app
        // package, so every screen logs under its own tag.
        Log.d(this.getLocalClassName(), message);
    }

    public void logInfo(String message) {
        Log.i(this.getLocalClassName(), message);
    }

    public void logWarning(String message) {
        Log.w(this.getLocalClassName(), message);
    }

    public void logError(String message, Throwable tr) {
        Log.e(this.getLocalClassName(), message, tr);
    }

    public void logVerbose(String message) {
        Log.v(this.getLocalClassName(), message);
    }

    public void startActivityForIntent(Intent intent,
            java.lang.Class<?> activityClass) {
        // activityClass is used only in this log line; the intent alone decides what is started.
        logDebug("Starting " + activityClass.toString());
        startActivity(intent);
    }

    public void startDelayedActivity(final Intent intent,
            final int delaySeconds) {
        // The Handler binds to the looper of the calling thread, so this must be called from a
        // thread that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                logDebug("The activity will be started in " + delaySeconds
                        + " seconds");
                // The current activity is finished before the new one starts, so it does not stay
                // on the back stack.
                finish();
                startActivity(intent);
            }
        }, TimeUnit.SECONDS.toMillis(delaySeconds));
    }

    /**
     * Pauses the playing sound and cancels the vibration.
     */
    protected void stopSoundResources() {
        // isPlaying and pause throw IllegalStateException when the player is in an invalid state,
        // for example after release; the error is logged and the vibration is still cancelled
        // below.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException ise) {
                logError("stopSoundResources", ise);
            }
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Destroys sound and vibrator resources.
     */
    protected void destroySoundResources() {
        // Playback is paused and vibration cancelled first, then release frees the player's native
        // resources.
        stopSoundResources();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                logError("destroySoundResources", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean playShortSound = false;
        boolean playLongSound = false;
        // Read up front so the switch below can pick vibration, sound or nothing.
        final int ringerMode = SoundUtils.getRingerMode(this);

        // Determine the sounds which need to be played.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false for a missing key, so an intent without these extras plays
            // nothing.
            playShortSound = extras.getBoolean("playShortSound");
            playLongSound = extras.getBoolean("playLongSound");
            extras.remove("playShortSound");
            extras.remove("playLongSound");
            slideOut = extras.getBoolean("slideIn");
        }

        // Play sounds according to the ringer mode, only when first created: the flags stay in
        // the intent (RemoteManagementListActivity reads playShortSound after this), so a screen
        // recreated after a rotation would play them again.
        if ((playShortSound || playLongSound) && savedInstanceState == null) {
            // Silent mode plays nothing, vibrate mode only vibrates and normal mode only plays
            // sound; in each case playLongSound selects the long variant.
            switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = SoundUtils.vibrate(this, playLongSound);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mediaPlayer = SoundUtils.playNotification(this, playLongSound);
                break;
            }
        }

        // A long sound is stopped after MAX_NOTIFICATION_DURATION_SECONDS
        // seconds.
        if (playLongSound) {
            // Posted even when no player or vibrator was created, in which case stopSoundResources
            // does nothing; with 15 seconds the post delay is 15000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopSoundResources();
                }
            }, TimeUnit.SECONDS.toMillis(MAX_NOTIFICATION_DURATION_SECONDS));
        }

        // A new instance starts with no dialog to restore in onResume.
        showDialog = false;
        showProgressDialog = false;
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition must follow the finish done by super.onBackPressed so that it
        // applies to this exit.
        super.onBackPressed();
        if (slideOut) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores dialogs that onStop dismissed while their flags stayed true.
        if (dialog != null) {
            if (showDialog) {
                dialog.show();
            }
        }

        if (progressDialog != null) {
            if (showProgressDialog) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sound resources are released before the dialogs are dismissed; both steps tolerate null
        // fields.
        destroySoundResources();
        dismissDialogs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses dismiss rather than cancel, so the cancel listeners do not clear the flags and
        // onResume can show the dialogs again.
        dismissDialogs();
    }

    protected void appear() {
        // Keeps the screen on, shows the window above the lock screen and turns the screen on, so
        // the screen is visible on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    protected void clearSessionInfo() {
        // Returns to REGISTERED, drops the remote contact and stamps the time, which also restarts
        // the three-day window used in isSessionValid.
        setMyState(ZikkApplication.State.REGISTERED);
        setRemoteContact(null);
        saveLastSessionActivityTime();
    }

    protected boolean isSessionValid() {
        // INTERVAL_DAY times 3 is 259,200,000 ms: activity saved two days ago passes and activity
        // saved four days ago fails. A non-null remote contact is also required.
        boolean valid = System.currentTimeMillis()
                - getLastSessionActivityTime() < AlarmManager.INTERVAL_DAY * 3;
        valid &= getRemoteContact() != null;
        return valid;
    }

    protected boolean isDialogShowing() {
        return showDialog;
    }

    protected boolean isProgressDialogShowing() {
        return showProgressDialog;
    }

    protected void showDialog() {
        // dialog must already be assigned, as every caller does first. The listener added after
        // show clears the flag when the user cancels, for example with the back key.
        dialog.show();
        showDialog = true;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showDialog = false;
            }
        });
    }

    protected void showProgressDialog(ProgressDialog progressDialog) {
        // Any current dialogs are cancelled first so that only one of each kind is tracked.
        cancelDialog();
        cancelProgressDialog();
        // show is not called here; the dialog is recorded and flagged, and onResume shows it while
        // the flag is set.
        this.progressDialog = progressDialog;
        showProgressDialog = true;
        this.progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showProgressDialog = false;
                    }
                });
    }

    /**
     * Dismiss a dialog if it is locally saved and showing.
     * 
     * @return Returns true if a dialog was dismissed. Otherwise false.
     */
    public boolean cancelDialog() {
        boolean result = false;
        // cancel fires the listener set in showDialog, which also clears the flag.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
            result = true;
        }
        // The flag is cleared even when nothing was showing, so a dialog dismissed in onStop is
        // not brought back by onResume.
        showDialog = false;
        return result;
    }

    public boolean cancelProgressDialog() {
        boolean result = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
            result = true;
        }
        // Cleared unconditionally, as in cancelDialog.
        showProgressDialog = false;
        return result;
    }

    /**
     * Changes the message of the already shown progress dialog.
     * 
     * @param newMessage
     */
    protected void changeProgressDialogMessage(String newMessage) {
        // Does nothing unless a progress dialog is on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(newMessage);
        }
    }

    protected void showMessage(final String message, String btnText,
            OnClickListener onClickListener) {
        try {
            cancelDialog();
            cancelProgressDialog();
            // Without a listener, the button only closes the dialog.
            if (onClickListener == null) {
                onClickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelDialog();
                    }
                };
            }
            dialog = new MessageDialog(this, message, btnText,
                    onClickListener);
            showDialog();
        } catch (Exception e) {
            logError("showMessage: " + message, e);
        }
    }

    protected void showClosingMessage(final String message, String btnText) {
        try {
            cancelDialog();
            cancelProgressDialog();
            // The button closes the dialog and then finishes the activity.
            dialog = new MessageDialog(this, message, btnText,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancelDialog();
                            finish();
                        }
                    });
            showDialog();
        } catch (Exception e) {
            logError("showMessage: " + message, e);
        }
    }

    protected void showAlert(final String message, String title,
            String positiveButtonText, String negativeButtonText,
            boolean cancelOnNegativeClick) {
        try {
            // Unlike showMessage, a progress dialog is left in place.
            if ((dialog != null) && dialog.isShowing()) {
                cancelDialog();
            }

            // Passes this activity as the listener, so the alert's buttons call
            // onPositiveButtonClick and onNegativeButtonClick; cancelOnNegativeClick is handed to
            // the dialog.
            dialog = new AlertMessageDialog(this, this, message, title,
                    positiveButtonText, negativeButtonText,
                    cancelOnNegativeClick);
            showDialog();
        } catch (Exception e) {
            logError("showAlert: " + message, e);
        }
    }

    protected void showCustomDialog(Dialog dialog) {
        cancelDialog();
        cancelProgressDialog();
        try {
            this.dialog = dialog;
            showDialog();
            // The resize is applied after the dialog is shown.
            ViewUtils.resizeDialog(dialog, 0.0f, 0.95f);
        } catch (Exception e) {
            logError("showCustomDialog", e);
        }
    }

    @Override
    public void onNegativeButtonClick(View v) {
        // The default handlers only close the alert; subclasses override the positive one to act
        // on the choice.
        cancelDialog();
    }

    @Override
    public void onPositiveButtonClick(View v) {
        cancelDialog();
    }

    protected void promptToSendReport(final Throwable tr) {
        try {
            if ((dialog != null) && dialog.isShowing()) {
                cancelDialog();
            }
            // The throwable is handed to the report dialog.
            dialog = new SendReportDialog(this, tr);
            showDialog();
        } catch (Exception e) {
            logError("promptToSendReport: ", e);
        }
    }

    protected void dismissDialogs() {
        // dismiss leaves the fields and flags set, unlike the cancel methods.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected boolean checkNetworkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as available; a null result means there is no active
        // network.
        return activeNetwork != null && activeNetwork
                .isConnectedOrConnecting();
    }

    protected void setReminder(ReminderInformation reminderInfo,
            boolean snooze) {
        // The alarm is scheduled for the reminder date in epoch milliseconds before the reminder
        // is persisted.
        ReminderReceiver reminderReceiver = new ReminderReceiver();
        reminderReceiver.setReminder(getApplicationContext(), reminderInfo
                .getDate().getTime());
        setCurrentReminderInformation(reminderInfo);
        
        // The short localized time of the reminder date, substituted into the message below.
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        Date date = reminderInfo.getDate();
        String time = timeFormat.format(date);
        
        String title = reminderInfo.getTitle();
        // TIME is replaced with the short localized time, e.g. "9:30 AM"; snooze changes the text
        // of the notification and of the console it opens.
        String message = getString(snooze?R.string.snoozing_notification:R.string.reminder_set_notification).replace("TIME", time);
        Intent resultIntent = new Intent(this, ReminderConsoleActivity.class);
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("message", message);
        // Notification id 2 is kept for reminders, apart from id 1 used by the message screens, so
        // cancelReminder can remove exactly this one.
        Notifier.displayNotification(getApplicationContext(),
                2, title, message, resultIntent, RemindActivity.class,
                true);
    }

    protected void cancelReminder() {
        // Cancels the alarm, clears the stored reminder and removes the notification with the same
        // id 2.
        ReminderReceiver reminderReceiver = new ReminderReceiver();
        reminderReceiver.cancelReminder(getApplicationContext());
        setCurrentReminderInformation(null);
        Notifier.cancelNotification(getApplicationContext(), 2);
    }

    public SharedPreferences getMyPrefernces() {
        // Every preference accessor in this class goes through this one private file.
        return getSharedPreferences("prefernces_file", MODE_PRIVATE);
    }
}
