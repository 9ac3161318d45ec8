/*
 * Hosts one child fragment at a time inside a frame layout, swapping it through the child fragment
 * manager. Subclasses supply the first child in initView, which runs only on the first
 * onActivityCreated. replaceFragment removes the current child, adds the new one and commits
 * synchronously. A later refresh re-adds the current child after emptying the view, but only once
 * a second replacement has happened.
 */
package fr.velsara.mywonderland.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.velsara.commons.log.L;
import fr.velsara.mywonderland.R;

/*
 * Base class for containers of fragments
 */
public abstract class BaseContainerFragment extends Fragment{

	/**
	 * These track replacements: the first call only clears firstReplace, and any later one sets
	 * hasBeenChanged, which refreshCurrentFragmentIfNeeded reads.
	 */
	private boolean firstReplace = true;
	private boolean hasBeenChanged = false;
	/**
	 * Keeps initView from running again when onActivityCreated is called again on the same
	 * instance.
	 */
	private boolean isViewInited = false;

	protected abstract void initView();
	
	private FragmentTransaction transaction;
	private Fragment currentChild;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.container_fragment, container, false);
	}
	
	/**
	 * Pops the child back stack if it has entries.
	 * @return true if an entry has been popped, false otherwise
	 */
	public boolean popFragment(){
		boolean hasBeenPopped = false;
		if (this.getChildFragmentManager().getBackStackEntryCount() > 0){
			getChildFragmentManager().popBackStack();
			hasBeenPopped = true;
		}
		return hasBeenPopped;
	}
	
	public void replaceFragment(Fragment newFragment, boolean addToBackStack, boolean animate){
		transaction = getChildFragmentManager().beginTransaction();
		
		if(addToBackStack) transaction.addToBackStack(null);
		if(animate){
			transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
		} else {
			transaction.setCustomAnimations(R.animator.no_animation, R.animator.no_animation);
		}
		
		// Every child of this container gets the same tag, derived from the container's own tag.
		String fragment_tag = getTag() + "_inner";
		
		//Remove previous fragment, if it exists.
		if (currentChild != null) transaction.remove(currentChild);
		//Show new fragment.
		currentChild = newFragment;
		transaction.add(R.id.container_framelayout, newFragment, fragment_tag);
		
		transaction.commit();
		// Runs the commit now, so the new child is in place when this method returns.
		getChildFragmentManager().executePendingTransactions();
		
		if (firstReplace) firstReplace = false;
		else hasBeenChanged = true;
	}
	
	public void replaceFragment(Fragment newFragment, boolean addToBackStack){
		replaceFragment(newFragment, addToBackStack, false);
	}
	
	/**
	 * Force fragment replacement if it has been changed in its wrapping container.
	 */
	public void refreshCurrentFragmentIfNeeded() {
		// Empties the container's view before the current child may be added again.
		detachInnerFragmentViewIfNeeded();

		if(hasBeenChanged){
			L.main("replace");
			detachInnerFragmentViewIfNeeded();
			replaceFragment(currentChild, false, false);
		}
	}
	
	/**
	 * Convenience method for detaching inner fragment view.
	 */
	public void detachInnerFragmentViewIfNeeded() {
		ViewGroup v = (ViewGroup)getView();
		if (v != null) v.removeAllViews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isViewInited) {
			isViewInited = true;
			initView();
		}
	}

}
