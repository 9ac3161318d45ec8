/*
 * Holds the current user's wall and map fragments and switches between them, starting on the wall;
 * isWallFragment records which one is shown.
 */
package fr.velsara.mywonderland.fragments;

public class ProfileContainerFragment extends BaseContainerFragment {

  public WallFragment wallFragment = new WallFragment();
  public MapFragment mapFragment = new MapFragment();
  public boolean isWallFragment = true;


  @Override
  protected void initView() {
    wallFragment.setIsCurrentUser();
    mapFragment.setIsCurrentUser();
    replaceFragment(wallFragment, false);
  }

  public void gotoMapFragment() {
    replaceFragment(mapFragment, true, true);
    isWallFragment = false;
  }
  /**
   * Does nothing when the wall is already shown, so repeated calls replace nothing.
   */
  public void gotoWallFragment(boolean animate) {
    if (!isWallFragment) {
      replaceFragment(wallFragment, true, animate);
      isWallFragment = true;
    }
  }
}
