package com.zaltatra.alpha;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The demo started from the start page: one page per job of the app; the button on the last page
 * closes it. The start page needs no result back.
 */
public class AppDemoActivity extends AbstractActivity {

	private static final int[] PAGES = { R.string.demo_page_help_someone, R.string.demo_page_request_help,
			R.string.demo_page_setup_my_phone, R.string.demo_page_quick_actions, R.string.demo_page_name_and_key };

	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_demo);
		showPage();
	}

	public void next(View v) {
		page++;
		if (page < PAGES.length) {
			showPage();
		} else {
			finish();
		}
	}

	private void showPage() {
		((TextView) findViewById(R.id.tv_message)).setText(PAGES[page]);
		if (page == PAGES.length - 1) {
			((TextView) findViewById(R.id.button_next)).setText(R.string.ok);
		}
	}
}
