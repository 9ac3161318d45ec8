/*
 * setup must run before any addTab, because addTab and onTabChanged use the manager, context and
 * container it stores. Two maps keyed by tab tag hold each tab's fragment class and arguments
 * until its first display. This class takes TabHost's tab-change listener for itself.
 * setOnTabChangedListener only stores the caller's listener, which onTabChanged then calls.
 */
package fr.velsara.mywonderland.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * TabHost whose tabs show android.app fragments, like the support library's FragmentTabHost.
 * Each tab's fragment lives in the container under the tab's tag; a tab change detaches the old
 * one and attaches the new one (created the first time) right after telling the listener.
 * Needs the TabWidget @android:id/tabs and the FrameLayout @android:id/tabcontent of TabHost.
 */
public class FragmentTabHostNew extends TabHost implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	private final HashMap<String, Class<?>> classes = new HashMap<>();
	private final HashMap<String, Bundle> args = new HashMap<>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private OnTabChangeListener listener;
	/**
	 * Tag of the fragment now attached; null until the first tab is shown.
	 */
	private String lastTag;

	public FragmentTabHostNew(Context context) {
		super(context);
	}

	public FragmentTabHostNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		// Calls super so the overridden setter below does not store this as the caller's listener.
		super.setOnTabChangedListener(this);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		listener = l;
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(this);
		// A tag added twice keeps only the latest class and arguments.
		classes.put(tabSpec.getTag(), clss);
		this.args.put(tabSpec.getTag(), args);
		addTab(tabSpec);
		// TabHost.addTab shows the first tab through onTabChanged; show it here if it did not.
		if (lastTag == null) onTabChanged(getCurrentTabTag());
	}

	// Empty view in @android:id/tabcontent: the fragments show in the container instead.
	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}

	@Override
	public void onTabChanged(String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		// Detached rather than removed, so the old fragment keeps its state and can be attached
		// again later.
		if (lastTag != null) ft.detach(manager.findFragmentByTag(lastTag));
		Fragment f = manager.findFragmentByTag(tag);
		// Created only the first time; after that it is found by its tag in the manager.
		if (f == null) ft.add(containerId, Fragment.instantiate(context, classes.get(tag).getName(), args.get(tag)), tag);
		else ft.attach(f);
		ft.commit();
		// The listener runs while the old tab still has its view, as with the support FragmentTabHost's commit.
		if (listener != null) listener.onTabChanged(tag);
		// Runs the commit now, so the new fragment is in place before lastTag moves on and before
		// the next tab change.
		manager.executePendingTransactions();
		lastTag = tag;
	}
}
