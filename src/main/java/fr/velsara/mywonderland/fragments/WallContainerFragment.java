/*
 * Switches between a wall fragment and a map fragment, starting on the wall. isWallFragment tracks
 * which one is shown, so going to the wall when it is already shown does nothing.
 */
package fr.velsara.mywonderland.fragments;

public class WallContainerFragment extends BaseContainerFragment {

	public WallFragment wallFragment = new WallFragment();
	public MapFragment mapFragment = new MapFragment();
	public boolean isWallFragment = true;

    @Override
	protected void initView() {
        replaceFragment(wallFragment, false);
	}

	public void gotoMapFragment() {
		replaceFragment(mapFragment, true, true);
		isWallFragment = false;
	}

	public void gotoWallFragment(boolean animate) {
		if(!isWallFragment) {
			replaceFragment(wallFragment, true, animate);
			isWallFragment = true;
		}
	}

}
