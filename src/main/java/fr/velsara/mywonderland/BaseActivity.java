/*
 * Base activity that starts crash reporting and configures the shared header from three protected
 * flags. Subclasses must call setContentView and set the flags before super.onCreate, because
 * prepareHeader looks the header views up immediately.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends Activity {
	
	protected boolean showTitle = true,
			showBackBtn = true,
			showValiderBtn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Fabric.with(this, new Crashlytics());
		
		prepareHeader(this, showTitle, showBackBtn, showValiderBtn);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The title gets the activity title or is hidden. The back and validate buttons can only be
	 * hidden here, never shown again. The layout must contain header_title.
	 */
	public static void prepareHeader(Activity activity, boolean showTitle, boolean showBackBtn, boolean showValiderBtn) {
		// Titre
		TextView title = (TextView) activity.findViewById(R.id.header_title);
		if(!showTitle)
			title.setVisibility(View.GONE);
		else
			title.setText(activity.getTitle());
		
		// Bouton "retour"
		if(!showBackBtn)
			activity.findViewById(R.id.header_btn_back).setVisibility(View.GONE);
		
		// Bouton "valider"
		if(!showValiderBtn)
			activity.findViewById(R.id.header_btn_valider).setVisibility(View.GONE);
	}
	 
	/**
	 * Subclasses override this when back should do more than close, as AddUserActivity does.
	 */
	public void onClickBack(View v) {
		finish();
	}

}
