package com.zaltatra.alpha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatterySaveModeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
