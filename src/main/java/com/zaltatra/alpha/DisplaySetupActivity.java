package com.zaltatra.alpha;


public class DisplaySetupActivity extends AbstractActivity {
}
