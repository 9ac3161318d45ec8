/*
 * View helpers: wait for a view's first layout that has a size, and keep a toast visible past its
 * usual length.
 */
package fr.velsara.commons.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

public class ViewUtils {

	public interface ViewReadyListener {
		void viewReady(View v, int width, int height);
	}

	/** Calls the listener once, at the first layout that gives the view a size. */
	public static void setupViewReadyListener(final View view, final ViewReadyListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layouts with a zero side are skipped, and the listener stays registered until
				// one has a size.
				if (view.getWidth() > 0 && view.getHeight() > 0) {
					// Removed before calling out, so a layout that the callback triggers cannot
					// call it again.
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					listener.viewReady(view, view.getWidth(), view.getHeight());
				}
			}
		});
	}

	/** Keeps a toast on screen for ms milliseconds by showing it again every second. */
	public static void showLongToast(Context context, int resId, int ms) {
		final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		// onTick runs about once a second until ms have passed and shows the same toast again each
		// time; onFinish cancels it even if its own long duration has time left.
		new CountDownTimer(ms, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
