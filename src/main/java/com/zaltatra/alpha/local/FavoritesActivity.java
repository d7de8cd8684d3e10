package com.zaltatra.alpha.local;

import com.zaltatra.alpha.AbstractActivity;

public class FavoritesActivity extends AbstractActivity {
}
