/*
 * ListView that paints an index bar of section labels over its right edge and scrolls to a section
 * when that bar is touched. setAdapter caches the sections of a SectionIndexer adapter. onDraw
 * computes the bar's position and each section's height, and onTouchEvent reuses these to map a
 * touch to a section index and then to the adapter position for it. While a letter is selected,
 * the letters nearest it bulge left and the letter is drawn large in the middle; HideHandler
 * clears that overlay 30 s after the finger lifts.
 */
package cz.galrirex.telemagazyn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView, ktery ma grafickou lista rejstriku na pravem okraji
 */
public class FastSearchListView extends ListView {

    private Context context;
    private String sections[];
    private float indexLeft,indexWidth;
    /**
     * Width in dp; onDraw multiplies it by display density, so 50 dp is 150 px at density 3.0.
     */
    private static int INDEX_WIDTH_DP = 50; // width of index bar
    private int sectionHeight;
    private String selectedLetter;
    private int selectedIndex;
    private Handler hideHandler;
    private boolean showOverlay = true;

    public FastSearchListView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
    }

    public FastSearchListView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
    }

    private static float getDensity(final Context ctx) {

        return ctx.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Bar geometry is recomputed on every draw, and touch handling relies on these fields.
        // Before the first draw indexLeft is 0, so the whole width counts as the bar.
        indexWidth = INDEX_WIDTH_DP * getDensity(context);
        indexLeft = getWidth() - getPaddingRight() - indexWidth;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        canvas.drawRect(indexLeft, getPaddingTop(), indexLeft+indexWidth, getHeight()-getPaddingBottom(), paint);

        // Without a SectionIndexer adapter, or with no sections (a search with no match), only
        // the bar is drawn.
        if(sections == null || sections.length == 0)
            return;
        // Uses integer division: 500 px over 26 sections gives 19 px each, and the last baseline
        // lands at 494, leaving the remainder at the bottom.
        sectionHeight = (getHeight()-getPaddingTop()-getPaddingBottom()) / sections.length;

        Paint textPaint = new Paint();
		textPaint.setColor(Color.DKGRAY);
		// Letter size is half the bar width, so an unshifted label starts a quarter of the bar
		// width in from the bar's left edge.
		textPaint.setTextSize(indexWidth / 2);

        for(int i=0; i<sections.length; i++) {

            if(showOverlay & selectedLetter != null && !selectedLetter.equals("")) {
                
                int dist = selectedIndex - i;
                
                // Within three places of the selection, letters move left by INDEX_WIDTH_DP·(1 −
                // |dist|/3) raw pixels: 50 at the selection, about 33.3 at distance 1, 16.7 at
                // distance 2 and 0 at distance 3.
                if(Math.abs(dist) < 4) {

                    double falloff = INDEX_WIDTH_DP;
                    falloff *= (Math.abs(dist) / 3d);
                    float shift = (float) falloff;
                    shift = INDEX_WIDTH_DP - shift;

                    canvas.drawText(sections[i].toUpperCase(), indexLeft - shift + (textPaint.getTextSize() / 2),
                            getPaddingTop() + (sectionHeight * (i + 1)), textPaint);

                } else {
                    canvas.drawText(sections[i].toUpperCase(), indexLeft + (textPaint.getTextSize() / 2),
                            getPaddingTop() + (sectionHeight * (i + 1)), textPaint);
                }


            } else {

                canvas.drawText(sections[i].toUpperCase(), indexLeft + (textPaint.getTextSize() / 2),
                        getPaddingTop() + (sectionHeight * (i + 1)), textPaint);
            }
        }

        if(showOverlay & selectedLetter != null && !selectedLetter.equals("")) {
            
            Paint bigTextPaint = new Paint();
            bigTextPaint.setColor(Color.DKGRAY);
            // This size is raw pixels (100) and is not scaled by density.
            bigTextPaint.setTextSize(INDEX_WIDTH_DP * 2); 

            canvas.drawText(selectedLetter.toUpperCase(), (getWidth()/2), (getHeight()/2), bigTextPaint); 
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float x = ev.getX();
        float y = ev.getY();

        switch(ev.getAction()) {

        case MotionEvent.ACTION_DOWN:
            // Touches left of the bar, or with no sections, go to normal list scrolling.
            if(x < indexLeft || sections == null || sections.length == 0) {

                return super.onTouchEvent(ev);
            }

            showOverlay = true;
            // y is taken from the bar's top, as in ACTION_MOVE and as the letters are drawn.
            float yTouch = y-getPaddingTop();
            // For example, sectionHeight 19 and y 105 with top padding 10 give floor(95/19) = 5.
            // The clamp keeps touches on the padding or past the last section inside 0..length−1.
            int sectionId = (int) Math.floor(yTouch/sectionHeight);
            sectionId = Math.max(0, Math.min(sectionId, sections.length - 1));
            selectedLetter = sections[sectionId];
            selectedIndex = sectionId;

            // The cast holds because sections are only set from a SectionIndexer adapter in
            // setAdapter.
            setSelection(((SectionIndexer) getAdapter()).getPositionForSection(sectionId)); // scrolluje listview
            break;

        case MotionEvent.ACTION_MOVE:
            if(x < indexLeft || sections == null || sections.length == 0) {

                return super.onTouchEvent(ev);
            }

            yTouch = y-getPaddingTop();
            sectionId = (int) Math.floor(yTouch/sectionHeight);
            sectionId = Math.max(0, Math.min(sectionId, sections.length - 1));
            selectedLetter = sections[sectionId];
            selectedIndex = sectionId;

            setSelection(((SectionIndexer) getAdapter()).getPositionForSection(sectionId)); // scrolluje listview
            break;

        case MotionEvent.ACTION_UP:
            // The overlay hides 30 s after the finger is lifted; a new touch on the index shows it
            // again.
            hideHandler = new HideHandler(this);
            // Each lift posts a new delayed message.
            hideHandler.sendEmptyMessageDelayed(0, 30000);
            // Lifts inside the bar are consumed, so the list does not treat them as a click.
            if(x < indexLeft) {

                return super.onTouchEvent(ev);
            }
            break;

        default:
            break;
        }

        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

	@Override
	public void setAdapter(ListAdapter adapter) {

		super.setAdapter(adapter);

		if(adapter instanceof SectionIndexer) {

		    // Sections are read once here; later changes in the adapter are not seen until
		    // setAdapter is called again.
		    sections = (String[])((SectionIndexer)adapter).getSections();
        }
	}

    /**
     * Binds to the looper of the thread that creates it, which is the UI thread for touch events,
     * so it can change view state directly; invalidate then redraws without the overlay.
     */
    private static class HideHandler extends Handler {

        private FastSearchListView listView;

        public HideHandler(FastSearchListView listView) {
            this.listView = listView;
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            listView.showOverlay = false;
            listView.invalidate();
        }

    }

}
