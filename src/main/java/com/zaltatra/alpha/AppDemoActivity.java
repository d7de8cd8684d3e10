package com.zaltatra.alpha;

/**
 * The demo started from the start page: the tour's screen with one page per job of the app; the
 * button on the last page closes it. The start page reads no result.
 */
public class AppDemoActivity extends TutorialActivity {

	private static final int[] PAGES = { R.string.demo_page_help_someone, R.string.demo_page_request_help,
			R.string.demo_page_setup_my_phone, R.string.demo_page_quick_actions, R.string.demo_page_name_and_key };

	@Override
	protected int[] getPages() {
		return PAGES;
	}
}
