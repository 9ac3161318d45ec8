/*
 * Turns a view's touches into clicks: a press counts when it is released within the touch slop of
 * where it went down.
 */
package fr.velsara.commons.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class EventUtils {

	public interface ClickByTouchListener {
		void onClick();
	}

	/** Calls onClick on a tap: a touch down, then up within the touch slop. */
	public static void setClickByTouchListener(View view, final ClickByTouchListener listener) {
		final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		view.setOnTouchListener(new View.OnTouchListener() {
			// Where the current touch went down; each ACTION_DOWN overwrites them.
			private float downX, downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						&& Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
					listener.onClick();
				}
				// Returning true consumes every event, so the view's own click and long-click
				// handling never see them.
				return true;
			}
		});
	}
}
