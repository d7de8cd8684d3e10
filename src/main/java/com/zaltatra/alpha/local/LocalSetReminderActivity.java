package com.zaltatra.alpha.local;

import com.zaltatra.alpha.AbstractActivity;

public class LocalSetReminderActivity extends AbstractActivity {
}
