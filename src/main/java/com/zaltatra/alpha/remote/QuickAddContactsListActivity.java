package com.zaltatra.alpha.remote;

import com.zaltatra.alpha.AbstractActivity;

public class QuickAddContactsListActivity extends AbstractActivity {
}
