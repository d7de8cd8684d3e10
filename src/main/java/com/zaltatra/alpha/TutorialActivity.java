package com.zaltatra.alpha;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The first-run tour: one page after another; the last one returns RESULT_OK. Leaving it any
 * other way returns RESULT_CANCELED, which closes the app.
 */
public class TutorialActivity extends AbstractActivity {

	private static final int[] PAGES = { R.string.tutorial_page_1, R.string.tutorial_page_2,
			R.string.tutorial_page_3 };

	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		setResult(RESULT_CANCELED);
		showPage();
	}

	protected int[] getPages() {
		return PAGES;
	}

	public void next(View v) {
		page++;
		if (page < getPages().length) {
			showPage();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showPage() {
		((TextView) findViewById(R.id.tv_message)).setText(getPages()[page]);
		if (page == getPages().length - 1) {
			((TextView) findViewById(R.id.button_next)).setText(R.string.ok);
		}
	}
}
