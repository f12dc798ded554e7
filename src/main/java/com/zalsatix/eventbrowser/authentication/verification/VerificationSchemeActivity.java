/*
 * Entry activity with no screen of its own: if no app screen is current or the current one is the
 * splash, it restarts the app from the dispatcher's splash class in a new, cleared task, and in
 * every case it then closes itself.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.splash.SplashActivity;

public class VerificationSchemeActivity extends AppCompatActivity {
	private static final String TAG = VerificationSchemeActivity.class.getCanonicalName();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		Log.e(TAG, "Opened Scheme Activity");
		super.onCreate(savedInstanceState);
		//if the app is already running on another screen just close, otherwise restart from the splash
		IliActivity lastCheckedActivity = IliApplication.getInstance().getCurrentActivity();
		if (lastCheckedActivity == null || lastCheckedActivity instanceof SplashActivity) {
			Intent intent = new Intent(this, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
			// NEW_TASK with CLEAR_TASK discards any existing task, so the splash becomes its only
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}

}
