/*
 * Shows a dialog for switching a battery save mode on or off and choosing which of five features
 * it covers, editing the BatterySaveModeConfiguration passed in. onCreate inflates the layout,
 * reads the current settings into the check marks and registers this class as click listener for
 * the master row and the five feature rows. onClick then flips the matching flag in the
 * configuration and redraws its check mark. The feature rows are grey and unclickable while the
 * mode is off. OK calls the subclass's apply() and then cancels the dialog, and a cancel calls
 * back into the parent activity's cancelDialog.
 */
package com.zaltatra.alpha.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zaltatra.alpha.AbstractListActivity;
import com.zaltatra.alpha.R;
import com.zaltatra.alpha.settings.BatterySaveModeConfiguration;
import com.zaltatra.alpha.util.ViewUtils;

/**
 * 
 * Dialog for managing the battery save mode configuration.
 *
 */
public abstract class AbstractBatterySaveModeControlPanel extends Dialog implements
		View.OnClickListener {

	/**
	 * Master row showing the enable or disable action with its check mark.
	 */
	private CheckedTextView ctvAction;
	private CheckedTextView ctvBluetoothFeature;
	private CheckedTextView ctvBrightnessFeature;
	private CheckedTextView ctvSleepFeature;
	private CheckedTextView ctvGpsFeature;
	private CheckedTextView ctvWifiFeature;
	private TextView tvState;
	/**
	 * Changed in place by every toggle, so the object the caller passed in holds the user's edits
	 * whether OK or Cancel closes the dialog; subclasses read it in apply().
	 */
	protected BatterySaveModeConfiguration bsmConfig;
	/**
	 * Activity notified through cancelDialog when this dialog is cancelled.
	 */
	private AbstractListActivity parent;

	/**
	 * @param bsmConfig <code>BatterySaveModeConfiguration</code> to be configured.
	 * @param parent
	 */
	public AbstractBatterySaveModeControlPanel(
			BatterySaveModeConfiguration bsmConfig, AbstractListActivity parent) {
		super(parent);
		this.bsmConfig = bsmConfig;
		this.parent = parent;		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.battery_save_mode_control_panel);
		setCanceledOnTouchOutside(false);
		
		ViewUtils.resizeDialog(this, 0, 0.95f);
		
		View bsmEnabledView = findViewById(R.id.bsm_enabled_layout);
		ctvAction = (CheckedTextView) findViewById(R.id.ctv_bsm_action);
		tvState = (TextView) findViewById(R.id.tv_bsm_state);
		ctvBluetoothFeature = (CheckedTextView) findViewById(R.id.ctv_bsm_bluetooth_feature);
		ctvBrightnessFeature = (CheckedTextView) findViewById(R.id.ctv_bsm_brightness_feature);
		ctvSleepFeature = (CheckedTextView) findViewById(R.id.ctv_bsm_sleep_feature);
		ctvGpsFeature = (CheckedTextView) findViewById(R.id.ctv_bsm_gps_feature);
		ctvWifiFeature = (CheckedTextView) findViewById(R.id.ctv_bsm_wifi_feature);
		
		// The clickable master area is the layout around the action text, and its id is the one
		// matched in onClick.
		bsmEnabledView.setOnClickListener(this);
		ctvBluetoothFeature.setOnClickListener(this);
		ctvBrightnessFeature.setOnClickListener(this);
		ctvSleepFeature.setOnClickListener(this);
		ctvGpsFeature.setOnClickListener(this);
		ctvWifiFeature.setOnClickListener(this);

		// Same state-dependent look as setBatterySaveModeState, applied here without writing the
		// flag back; the two branches must be kept in step.
		boolean state = bsmConfig.isBsmEnabled();
		int checkMarkDrawableId,actionStringId,stateStringId,color;
		if(state){
			checkMarkDrawableId = R.drawable.btn_check_on_holo_light;
			actionStringId = R.string.battery_save_mode_action_disable;
			stateStringId = R.string.battery_save_mode_state_enabled;
			color = Color.BLACK;
		} else {
			checkMarkDrawableId = R.drawable.btn_check_off_holo_light;
			actionStringId = R.string.battery_save_mode_action_enable;
			stateStringId = R.string.battery_save_mode_state_disabled;
			color = Color.GRAY;
		}
		Context context = getContext();
		ctvAction.setCheckMarkDrawable(checkMarkDrawableId);
		ctvAction.setText(context.getString(actionStringId));
		tvState.setText(context.getString(stateStringId));
		ctvBluetoothFeature.setTextColor(color);
		ctvBrightnessFeature.setTextColor(color);
		ctvSleepFeature.setTextColor(color);
		ctvGpsFeature.setTextColor(color);
		ctvWifiFeature.setTextColor(color);
		// setClickable runs after setOnClickListener because registering a listener makes a view
		// clickable; in the reverse order the feature rows would stay clickable while the mode is
		// off.
		ctvBluetoothFeature.setClickable(state);
		ctvBrightnessFeature.setClickable(state);
		ctvSleepFeature.setClickable(state);
		ctvGpsFeature.setClickable(state);
		ctvWifiFeature.setClickable(state);
		// Feature check marks show the stored flags even while the mode is off, so turning it back
		// on shows the earlier feature choices.
		ctvBluetoothFeature.setCheckMarkDrawable(bsmConfig.isBsmBluetoothEnabled()?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
		ctvBrightnessFeature.setCheckMarkDrawable(bsmConfig.isBsmBrightnessEnabled()?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
		ctvSleepFeature.setCheckMarkDrawable(bsmConfig.isBsmSleepEnabled()?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
		ctvGpsFeature.setCheckMarkDrawable(bsmConfig.isBsmGpsEnabled()?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
		ctvWifiFeature.setCheckMarkDrawable(bsmConfig.isBsmWifiEnabled()?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
		
		Button bOk = (Button) findViewById(R.id.button_ok);
		bOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// apply() runs before cancel(), so the subclass handles the final configuration
				// before the parent's cancelDialog is called.
				apply();
				cancel();
			}
		});
		
		Button bCancel = (Button) findViewById(R.id.button_cancel);
		bCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		// Both buttons close the dialog by cancelling it, so each reaches the parent through this
		// listener.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				parent.cancelDialog();
			}
		});
		
		ViewUtils.scaleTextSize(context.getResources(),ctvAction,tvState,ctvBluetoothFeature,ctvBrightnessFeature,
				ctvSleepFeature,ctvGpsFeature,ctvWifiFeature,bOk,bCancel);

	}

	@Override
	public void onClick(View v) {
		// Local drawable ids for the check marks; the bluetooth case uses the resource ids
		// directly, to the same effect.
		int uncheckedId = R.drawable.btn_check_off_holo_light;
		int checkOnDrawableId = R.drawable.btn_check_on_holo_light;
		
		// Read before the switch, so the master row sets the opposite of the state at the time of
		// the click.
		boolean bsmEnabled = bsmConfig.isBsmEnabled();
		switch(v.getId()){
		case R.id.bsm_enabled_layout:
			setBatterySaveModeState(!bsmEnabled,getContext());
			break;
		// Feature cases only fire while the mode is on, because the rows are unclickable
		// otherwise. Each flips its flag, stores it and redraws only that row's check mark,
		// leaving the other flags untouched.
		case R.id.ctv_bsm_bluetooth_feature:
			boolean bsmBluetoothEnabled = !bsmConfig.isBsmBluetoothEnabled();
			bsmConfig.setBsmBluetoothEnabled(bsmBluetoothEnabled);
			ctvBluetoothFeature.setCheckMarkDrawable(bsmBluetoothEnabled?R.drawable.btn_check_on_holo_light:R.drawable.btn_check_off_holo_light);
			break;
		case R.id.ctv_bsm_brightness_feature:
			boolean bsmBrightnessEnabled = !bsmConfig.isBsmBrightnessEnabled();
			bsmConfig.setBsmBrightnessEnabled(bsmBrightnessEnabled);
			ctvBrightnessFeature.setCheckMarkDrawable(bsmBrightnessEnabled?checkOnDrawableId:uncheckedId);
			break;
		case R.id.ctv_bsm_sleep_feature:
			boolean bsmSleepEnabled = !bsmConfig.isBsmSleepEnabled();
			bsmConfig.setBsmSleepEnabled(bsmSleepEnabled);
			ctvSleepFeature.setCheckMarkDrawable(bsmSleepEnabled?checkOnDrawableId:uncheckedId);
			break;
		case R.id.ctv_bsm_gps_feature:
			boolean bsmGpsEnabled = !bsmConfig.isBsmGpsEnabled();
			bsmConfig.setBsmGpsEnabled(bsmGpsEnabled);
			ctvGpsFeature.setCheckMarkDrawable(bsmGpsEnabled?checkOnDrawableId:uncheckedId);
			break;
		case R.id.ctv_bsm_wifi_feature:
			boolean bsmWifiEnabled = !bsmConfig.isBsmWifiEnabled();
			bsmConfig.setBsmWifiEnabled(bsmWifiEnabled);
			ctvWifiFeature.setCheckMarkDrawable(bsmWifiEnabled?checkOnDrawableId:uncheckedId);
			break;
		}
	}
	
	/*
	 * Sets the battery save configuration to active or not. The user interface is updated accordingly.
	 */
	private void setBatterySaveModeState(boolean state, Context context){
		// Writes the flag first, then redraws. When state is true the action text offers disabling
		// and the feature rows turn black and clickable; when false it offers enabling and greys
		// them out. Feature flags and their check marks are not changed.
		bsmConfig.setBsmEnabled(state);
		int checkMarkDrawableId,actionStringId,stateStringId,color;
		if(state){
			checkMarkDrawableId = R.drawable.btn_check_on_holo_light;
			actionStringId = R.string.battery_save_mode_action_disable;
			stateStringId = R.string.battery_save_mode_state_enabled;
			color = Color.BLACK;
		} else {
			checkMarkDrawableId = R.drawable.btn_check_off_holo_light;
			actionStringId = R.string.battery_save_mode_action_enable;
			stateStringId = R.string.battery_save_mode_state_disabled;
			color = Color.GRAY;
		}
		ctvAction.setCheckMarkDrawable(checkMarkDrawableId);
		ctvAction.setText(context.getString(actionStringId));
		tvState.setText(context.getString(stateStringId));
		ctvBluetoothFeature.setTextColor(color);
		ctvBrightnessFeature.setTextColor(color);
		ctvSleepFeature.setTextColor(color);
		ctvGpsFeature.setTextColor(color);
		ctvWifiFeature.setTextColor(color);
		ctvBluetoothFeature.setClickable(state);
		ctvBrightnessFeature.setClickable(state);
		ctvSleepFeature.setClickable(state);
		ctvGpsFeature.setClickable(state);
		ctvWifiFeature.setClickable(state);
	}

	/*
	 * Called by the Ok button. Upon activation of the apply button the configuration is applied as it is.
	 */
	protected abstract void apply(); 
	
}
