/*
 * Hosts the app's three main tabs (wall, add-picture and profile) in a tab host whose container
 * fragments are found by their tab tag through the fragment manager. onCreate builds the tabs.
 * From then on, onTabChanged repaints every indicator white and, if the tab being left was the
 * wall or profile tab, asks that tab's container to refresh itself. A Back press goes first to the
 * current tab's container, which may pop a screen of its own, and closes the activity only when
 * nothing was popped. Click handlers open the info, avatar and class screens.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import fr.velsara.mywonderland.fragments.AddPictureContainerFragment;
import fr.velsara.mywonderland.fragments.BaseContainerFragment;
import fr.velsara.mywonderland.fragments.ProfileContainerFragment;
import fr.velsara.mywonderland.fragments.WallContainerFragment;
import fr.velsara.mywonderland.fragments.WallFragment;
import fr.velsara.mywonderland.utils.FragmentTabHostNew;

public class NavActivity extends Activity implements TabHost.OnTabChangeListener {

    /**
     * These strings are both the tab spec tags and the fragment manager tags of each tab's
     * container, so findFragmentByTag with them returns the containers.
     */
    public static final String TAG_WALL = "wall";
    public static final String TAG_ADDPICTURE = "addpicture";
    public static final String TAG_PROFILE = "profile";
    private FragmentTabHostNew tabHost;
    //keep track of previous tab
    private String previousTab;
    /**
     * Set on the first info click and cleared in onResume, so several quick taps before the info
     * screen appears start it only once.
     */
    private boolean clickedBtnInfos = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nav);
        super.onCreate(savedInstanceState);

        // Timing begins just before tab setup and records a step right after it, so it covers
        // initTabs.
        MainActivity.speedTester.begin();

        initTabs();

        MainActivity.speedTester.step("tabs inited");

    }

    @Override
    public void onResume() {
        super.onResume();

        clickedBtnInfos = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initTabs() {
        tabHost = (FragmentTabHostNew) findViewById(R.id.tabhost);
        // The host is bound to the fragment manager and to the realtabcontent area before any tab
        // is added, and each tab's container fragment is placed in that area.
        tabHost.setup(this, getFragmentManager(), R.id.realtabcontent);
        tabHost.setOnTabChangedListener(this);
        tabHost.addTab(
                tabHost.newTabSpec(TAG_WALL).setIndicator("", getResources().getDrawable(R.drawable.icn_tab_wall2)),
                WallContainerFragment.class,
                null
        );

        tabHost.addTab(
                tabHost.newTabSpec(TAG_ADDPICTURE).setIndicator("", getResources().getDrawable(R.drawable.icn_tab_addpicture)),
                AddPictureContainerFragment.class,
                null
        );

        tabHost.addTab(
                tabHost.newTabSpec(TAG_PROFILE).setIndicator("", getResources().getDrawable(R.drawable.icn_tab_profile)),
                ProfileContainerFragment.class,
                null
        );

        // Matches the first tab added, so the first switch away from the wall refreshes the wall
        // container.
        previousTab = TAG_WALL;

    }

    public void gotoAddPicture() {
        // Index 1 is the add-picture tab because the tabs are added in the order wall (0),
        // add-picture (1), profile (2).
        tabHost.setCurrentTab(1);
    }

    @Override
    public void onBackPressed() {

        String currentTabTag = tabHost.getCurrentTabTag();

        BaseContainerFragment cf = (BaseContainerFragment) getFragmentManager().findFragmentByTag(currentTabTag);

        // popFragment reports whether the container had a screen of its own to drop. Back leaves
        // the activity only when it returns false.
        if (cf.popFragment()) {

        } else {
            finish();     // default Back functionality (fermer l'app)
        }
    }

    public WallFragment getWallFragment() {
        // Casts the wall tab's container and returns its wallFragment field as is.
        return ((WallContainerFragment)getFragmentManager().findFragmentByTag(TAG_WALL)).wallFragment;
    }

    @Override
    public void onTabChanged(String tag) {
        int i = 0;

        // Give every tab indicator an opaque white background.
        for(i=0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.WHITE);
        }

        //injection de données fraiches dans WallFragment et ProfileFragment
        if (previousTab == TAG_WALL || previousTab == TAG_PROFILE) {
            // The refresh goes to the tab being left, not to the one now shown. For example,
            // moving from wall to profile refreshes the wall container, and then previousTab
            // becomes profile.
            BaseContainerFragment f = (BaseContainerFragment) getFragmentManager().findFragmentByTag(previousTab);
            if (f != null) {
                f.refreshCurrentFragmentIfNeeded();
            }
        }

        previousTab = tag;
    }

    public void onClickBtnInfos(View v) {
        if (!clickedBtnInfos) {
            clickedBtnInfos = true;
            Intent i = new Intent(this, InfosActivity.class);
            this.startActivity(i);
        }
    }


    public void onClickChangeAvatar(View v) {
        startActivity(new Intent(this, ChangeAvatarActivity.class));
    }
    public void onClickChangeClasse(View v) {
        startActivity(new Intent(this, ChangeClasseActivity.class));
    }
}
