/*
 * Shared screen for an incoming message that the user approves or declines. It wakes the screen
 * and shows the subclass's text with NAME replaced by the remote contact's name, and it wires
 * approve and decline to both the buttons and the options menu. Approval stops the sound, removes
 * the message notification with id 1 and calls the subclass's onApproval. Declining asks for
 * confirmation through the base alert; the alert's positive button sends a reject request to
 * SenderService for the contact from getDst, logs an analytics event and finishes the activity.
 */
package com.zaltatra.alpha;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatra.alpha.db.Contact;
import com.zaltatra.alpha.util.AnalyticsUtils;
import com.zaltatra.alpha.util.ViewUtils;
import com.zaltatra.alpha.view.Notifier;


public abstract class AbstractDisplayMessageActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_message);

        appear();
        final TextView tvMessage = (TextView) findViewById(R.id.tv_message);
        String message = getMessage();
        Contact contact = getRemoteContact();
        // Without a remote contact, the NAME placeholder stays in the text.
        if (contact != null) {
            message = message.replace("NAME", contact.getName());
        }
        tvMessage.setText(message);
        Button bApprove = (Button) findViewById(R.id.button_approve);
        
        bApprove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound stops and the message notification is removed before the subclass
                // acts.
                stopSoundResources();
                Notifier.cancelNotification(getApplicationContext(), 1);
                onApproval();
            }
        });
        
        Button bDecline = (Button) findViewById(R.id.button_decline);
        bDecline.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stopSoundResources();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(1);
                // onDecline repeats the stop and cancel, then asks for confirmation.
                onDecline();
            }
        });

        // Scales the message and both buttons together.
        ViewUtils.scaleTextSize(getResources(), tvMessage, bApprove, bDecline);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu_positive_negative, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
        case R.id.option_positive:
            stopSoundResources();
            Notifier.cancelNotification(getApplicationContext(), 1);
            onApproval();
            break;
        case R.id.option_negative:
            // onDecline stops the sound and cancels the notification itself.
            onDecline();
            break;
        default:
            // Items other than the two choices go to the default handling.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

    /**
     * Returns the message to be displayed on screen.
     * 
     * @return The message to be displayed on screen.
     */
    protected abstract String getMessage();

    /**
     * The function for which this Activity serves. No-op is OK.
     */
    protected abstract void onApproval();

    /**
     * Builds a notification that reopens this same subclass with the given extras; using id 1
     * replaces any earlier message notification.
     */
    protected void displayNotification(int notificationStringId, String contactName, Bundle extras) {
        String message = getString(notificationStringId).replace("NAME", contactName);
        Intent resultIntent = new Intent(this, getClass());
        if (extras != null) {
            resultIntent.putExtras(extras);
        }
        
        Notifier.displayNotification(getApplicationContext(),
                1, getString(R.string.notification_title), message, resultIntent, getClass(), false);
    }
    
    protected void onDecline() {
        stopSoundResources();
        Notifier.cancelNotification(getApplicationContext(), 1);
        // The confirmation alert has no title. Its negative button reaches the base handler, which
        // only closes the alert.
        showAlert(getString(R.string.verify_decline), null, getString(R.string.yes), getString(R.string.cancel), true);
    }
    
    @Override
    public void onPositiveButtonClick(View v) {
        // Runs on the confirm button of the decline alert and replaces the base behaviour of only
        // closing it.
        Intent intent = new Intent(this, SenderService.class);
        intent.setAction("com.zaltatra.alpha.SendReject");
        // getDst must not return null here.
        Contact dst = getDst();
        intent.putExtra("dstId", dst.getId());
        intent.putExtra("dstName", dst.getName());
        // Declining an interrupting newcomer only tells the newcomer; the running session stays.
        intent.putExtra("interruptDeclined", this instanceof SessionInterruptActivity);
        startService(intent);
        
        try {
            // A tracking failure is logged and does not keep the activity from finishing.
            AnalyticsUtils.trackEvent(this, "message_received", "dialog", "decline");
        } catch (Exception e) {
            logError("onPositiveButtonClick: DECLINE_CLICKED", e);
        }
        
        finish();
    }

    /**
     * The contact that the reject request is addressed to.
     */
    protected abstract Contact getDst();
}
