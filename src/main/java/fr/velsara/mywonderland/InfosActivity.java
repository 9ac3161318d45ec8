/*
 * Presents four info pages in a pager and lets back navigation step through them before the screen
 * is left. The adapter is attached 100 ms after creation from a posted runnable. Pages get 1-based
 * numbers and a reference to this activity, so they can call gotoNext and gotoPrev.
 */
package fr.velsara.mywonderland;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import fr.velsara.mywonderland.fragments.PageInfoFragment;

public class InfosActivity extends BaseFragmentActivity {

	public static final int NUM_PAGES_INFOS = 4;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it is already true during that call.
		showBackBtn = true;
		setContentView(R.layout.activity_infos);
		super.onCreate(savedInstanceState);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
					@Override
					public Fragment getItem(int position) {
						PageInfoFragment f = new PageInfoFragment();
						f.setNum(position+1);
						f.setParent(InfosActivity.this);
						return f;
					}

					@Override
					public int getCount() {
						return NUM_PAGES_INFOS;
					}
				});
			}
		}, 100);
	}

	@Override
	public void onBackPressed() {
		// On the first page, back leaves the screen as usual; on any other page it moves back one
		// page, e.g. from index 2 to 1.
		if (viewPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			gotoPrev();
		}
	}

	@Override
	public void onClickBack(View view) {
		if (viewPager.getCurrentItem() == 0) {
			super.onClickBack(view);
		} else {
			gotoPrev();
		}
	}

	public void gotoNext() {
		viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
	}

	public void gotoPrev() {
		viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
	}
}
