package com.zaltatra.alpha;


public class AppDemoActivity extends AbstractActivity {
}
