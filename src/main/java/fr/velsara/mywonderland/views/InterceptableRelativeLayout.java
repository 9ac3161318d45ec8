/*
 * A RelativeLayout that takes every touch event from its children. The only exception is the one
 * intercept check right after interceptNextEvent is called. That event goes on to the children and
 * the flag resets, so each call lets exactly one event through.
 */
package fr.velsara.mywonderland.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import fr.velsara.commons.log.L;

/**
 * A custom {@link RelativeLayout}
 */
public class InterceptableRelativeLayout extends RelativeLayout {

    private boolean shouldInterceptNextEvent = false;

    public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Block this layout's behavior for the next event
     */
    public void interceptNextEvent() {
        shouldInterceptNextEvent = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // Clearing the flag here means the next event is taken by this layout again.
        if(shouldInterceptNextEvent)
            shouldInterceptNextEvent = false;
        else {
            L.main("onInterceptTouchEvent");
            // Returning true sends the gesture to this layout's own onTouchEvent. Any child
            // already holding it gets a cancel event.
            intercept = true;
        }
        return intercept;
    }
}
