/*
 * ListView that stops intercepting a gesture once its total horizontal travel exceeds its vertical
 * travel, so child views keep horizontal swipes while vertical drags still scroll the list.
 */
package cz.galrirex.telemagazyn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SwipeListView extends ListView {

    private float lastX, lastY;
    private float accumDx, accumDy;

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Totals restart with each new gesture.
                accumDx = accumDy = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                final float y = event.getY();
                final float dx = Math.abs(x - lastX);
                final float dy = Math.abs(y - lastY);

                // Totals stay in floats, so a run of moves under 1 px each still adds up.
                accumDx += dx;
                accumDy += dy;

                lastX = x;
                lastY = y;

                // vodorovny pohyb prevazuje - gesto nezachytavam
                if (accumDx > accumDy) {

                    // For example, moves of (5,2) then (3,4) give totals of 8 and 6, so the event
                    // is left to the children; a tie stays with the list.
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
