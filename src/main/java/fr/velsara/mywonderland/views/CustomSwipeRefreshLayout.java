package fr.velsara.mywonderland.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import fr.velsara.mywonderland.NavActivity;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.fragments.WallFragment;

/**
 * Allows pull-to-refresh only while the app bar is fully expanded.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private AppBarLayout appbarLayout;

    //Appbar is expanded by default
    private boolean appbarLayoutExpanded = true;

    /**
     * This constructor registers no listener, so the app bar stays treated as expanded and refresh
     * is always allowed.
     */
    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        //The fragment may not be loaded yet : wait for it
        final WallFragment wallFragment = ((NavActivity)context).getWallFragment();
        wallFragment.setLoadedCallback(new WallFragment.LoadedCallback() {
            @Override
            public void onLoaded() {
                //When the wallFragment is loaded
                appbarLayout = (AppBarLayout)wallFragment.rootView.findViewById(R.id.app_bar_layout);
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        appbarLayoutExpanded = (verticalOffset == 0);
                    }
                });
            }
        });
    }

    //Check if the swipe to refresh should active (or not) depending of the appbar expanded state
    @Override
    public boolean canChildScrollUp() {
        // Returning true makes the layout treat the child as scrollable and ignore the refresh
        // gesture.
        return !appbarLayoutExpanded;
    }
}
