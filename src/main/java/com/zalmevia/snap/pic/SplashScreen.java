package com.zalmevia.snap.pic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

/**
 * Shows a splash layout, waits briefly on a worker thread, then opens HomeActivity and closes
 * itself, passing a "showad" flag that a launch counter in SharedPreferences turns true once every
 * four launches.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		Thread splash = new Thread() {
			@Override
			public void run() {
				boolean showAd = false; 
				try {
					SharedPreferences mPrefs =  getSharedPreferences(getPackageName(), MODE_PRIVATE);
					int count = mPrefs.getInt("app_launch", 0);
					// Trace: launches read 0, 1 and 2 and store 1, 2 and 3; the fourth launch
					// reads 3, sets the flag and stores 0, so launches 4, 8, 12 and so on pass
					// true.
					if (count < 3) { // show in every 4th launch
						count += 1;
					} else {
						showAd = true;
						count = 0;
					}
					mPrefs.edit().putInt("app_launch", count).commit();
					sleep(700);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally, so HomeActivity still starts if reading the preferences or
					// sleeping throws.
					startActivity(new Intent(getApplicationContext(), HomeActivity.class).putExtra("showad", showAd));
					finish();
				}
			}
		};

		splash.start();
	}
}
