/*
 * Base fragment exposing rootView so subclasses can keep and reuse their inflated view.
 */
package fr.velsara.mywonderland.fragments;

import android.app.Fragment;
import android.view.View;

public class PermanentViewFragment extends Fragment {
  public View rootView;
}
