package com.zaltatra.alpha.remote;

import com.zaltatra.alpha.settings.AbstractAboutPhoneListActivity;
import com.zaltatra.alpha.settings.ApplicationInformation;

import java.util.List;

/**
 * The target's about-phone data (extra aboutPhone), its apps named from the remote Info.
 */
public class AboutPhoneListActivity extends AbstractAboutPhoneListActivity {

    @Override
    protected List<ApplicationInformation> getAppInfoList() {
        return getRemoteSystemInformation().getAppInfoList();
    }
}
