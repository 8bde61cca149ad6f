/*
 * Draws the index bar in fixed colours, sized from the index text size, and scrolls to the touched
 * section. The attribute set only reaches RecyclerView, unlike the library, which reads bar width,
 * margins, colours and text size from XML attributes. Only the setters shown here change the look.
 */
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the alphabet fast-scroll RecyclerView: a RecyclerView that draws an index bar down
 * its right edge with the sections of its adapter (when the adapter is a {@link SectionIndexer}).
 * Touching or dragging along the bar scrolls to the touched section; while touching, the section
 * can also be shown large in the middle of the list (the highlight text).
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mIndexBarVisible = true;
    private boolean mHighlightVisible = true;
    private int mTouchedSection = -1;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        mBarPaint.setColor(0x22000000);
        mIndexPaint.setColor(0xFF444444);
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mHighlightPaint.setColor(0xFF444444);
        mHighlightPaint.setTextAlign(Paint.Align.CENTER);
        mHighlightPaint.setTextSize(48 * mDensity);
        setIndexTextSize(12);
    }

    public void setIndexBarVisibility(boolean visible) {
        mIndexBarVisible = visible;
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        mHighlightVisible = visible;
        invalidate();
    }

    /** Text size of the index letters, in sp. */
    public void setIndexTextSize(int size) {
        mIndexPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    private Object[] getSections() {
        Adapter<?> adapter = getAdapter();
        if (!mIndexBarVisible || !(adapter instanceof SectionIndexer)) {
            return null;
        }
        Object[] sections = ((SectionIndexer) adapter).getSections();
        return sections == null || sections.length == 0 ? null : sections;
    }

    private RectF getBar() {
        float width = mIndexPaint.getTextSize() + 8 * mDensity;
        return new RectF(getWidth() - width, 0, getWidth(), getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        if (sections == null) {
            return;
        }
        RectF bar = getBar();
        canvas.drawRect(bar, mBarPaint);
        float step = bar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            float baseline = bar.top + step * i + (step + mIndexPaint.getTextSize()) / 2;
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), baseline, mIndexPaint);
        }
        if (mHighlightVisible && mTouchedSection >= 0 && mTouchedSection < sections.length) {
            canvas.drawText(String.valueOf(sections[mTouchedSection]), getWidth() / 2f,
                    (getHeight() + mHighlightPaint.getTextSize()) / 2, mHighlightPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getSections() != null
                && getBar().contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = getSections();
        boolean onBar = sections != null && getBar().contains(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!onBar) {
                    return super.onTouchEvent(event);
                }
                scrollToSection(sections, event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTouchedSection < 0) {
                    return super.onTouchEvent(event);
                }
                if (sections != null) {
                    scrollToSection(sections, event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchedSection < 0) {
                    return super.onTouchEvent(event);
                }
                mTouchedSection = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollToSection(Object[] sections, float y) {
        int section = (int) (y / getHeight() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        mTouchedSection = section;
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        LayoutManager layoutManager = getLayoutManager();
        if (position < 0) {
            // The section has no row.
        } else if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
        invalidate();
    }
}
