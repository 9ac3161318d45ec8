/*
 * Gives fragment activities the same crash reporting and header setup as BaseActivity by reusing
 * its prepareHeader, except that the back button is hidden by default.
 */
package fr.velsara.mywonderland;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BaseFragmentActivity extends FragmentActivity {
	
	protected boolean showTitle = true,
			showBackBtn = false,
			showValiderBtn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Fabric.with(this, new Crashlytics());
		BaseActivity.prepareHeader(this, showTitle, showBackBtn, showValiderBtn);
		super.onCreate(savedInstanceState);
	}
	 
	public void onClickBack(View v) {
		finish();
	}

}
