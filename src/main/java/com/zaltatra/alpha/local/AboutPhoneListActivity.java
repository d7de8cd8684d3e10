package com.zaltatra.alpha.local;

import com.zaltatra.alpha.settings.AbstractAboutPhoneListActivity;
import com.zaltatra.alpha.settings.ApplicationInformation;
import com.zaltatra.alpha.util.ApplicationUtils;

import java.util.List;

/**
 * About this phone: the apps named in its data usage rows come from this phone.
 */
public class AboutPhoneListActivity extends AbstractAboutPhoneListActivity {

	@Override
	protected List<ApplicationInformation> getAppInfoList() {
		return ApplicationUtils.getLocalInfo(this);
	}
}
