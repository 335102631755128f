package com.app.bustest.publicidad;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the interstitial ad screen: the ad network is not part of this project, so it
 * shows no ad and closes at once.
 */
public class IntersticialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
