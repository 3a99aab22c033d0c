package com.valdedex.lagureligiislamioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which adjusts its span count to the width of
 * the attached RecyclerView, so that the resulting column width comes
 * close to the column width derived from the context's settings.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** The span count requested through a call to this instance's setter spans. */
    protected int spanCount;
    /** The RecyclerView which uses this instance as its layout manager, wrapped in a WeakReference. */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * Default constructor for ColumnGridLayoutManager.
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The initial span count to use.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // A weak reference, so this manager does not keep a detached RecyclerView alive.
        recyclerView = new WeakReference<RecyclerView>(view);

        // The computed count bypasses this setter, so spanCount keeps the requested base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns an integer representing the correct span count based on
     * the view width and column width setting in the RecyclerView's associated
     * context.
     *
     * @param defaultSpanCount The span count which will be returned as a
     *                         default if no calculation can be carried out.
     * @return The span count which suits the layout width.
     */
    @SuppressWarnings("deprecation") // for getViewTreeObserver().removeGlobalOnLayoutListener
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView view = recyclerView.get();

        // if no view is attached, or no view width found,
        // default to span count instead
        if (view == null) {
            return defaultSpanCount;
        } else if (view.getWidth() == 0) {
            // if getWidth() call results in 0, layout is most likely not yet
            // complete. Wait for this to happen, then calculate column count.
            // This means we're waiting for a layout step to occur. 
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(view));

            return defaultSpanCount;
        }

        // ... and we have a view with a width.
        // So get the context associated with the view
        Context context = view.getContext();

        // Fit the columns only when this is enabled for the context
        if (DisplayUtils.isAutoFitEnabled(context)) {
        	final int viewWidth = view.getWidth();
            // Precondition: defaultSpanCount must be above 0, or this divides by zero.
            final int columnWidth = DisplayUtils.getReferenceWidth(context) / defaultSpanCount;

        	int currentSpanCount;
            int currentColumnWidth;
        	int columnWidthDifferenceFromCurrent;
        	int columnWidthDifferenceFromPrevious = Integer.MAX_VALUE;
    		int minimumColumnWidthDifference = Integer.MAX_VALUE;
    		int minimumColumnWidthDifferenceSpanCount = defaultSpanCount;

        	// Choose the column/span possible combination with the smallest difference column width size from the defined column width
            for (int i = 0; i < 9; i++) {
            	currentSpanCount = defaultSpanCount + i;

                currentColumnWidth = viewWidth / currentSpanCount;
            	columnWidthDifferenceFromCurrent = Math.abs(currentColumnWidth - columnWidth);

            	if (columnWidthDifferenceFromCurrent < minimumColumnWidthDifference) {
            		minimumColumnWidthDifference = columnWidthDifferenceFromCurrent;
            		minimumColumnWidthDifferenceSpanCount = currentSpanCount;
            		
            	} else if (columnWidthDifferenceFromCurrent > columnWidthDifferenceFromPrevious) {
            		// If difference from current is already higher than from previous, no smaller difference will be found
            		break;
            	}
            	columnWidthDifferenceFromPrevious = columnWidthDifferenceFromCurrent;
            }
            	
            return minimumColumnWidthDifferenceSpanCount;
        } else {
            // When auto-fit is off, the width is ignored and the default is kept.
            return defaultSpanCount;
        }
    }

    /**
     * A helper class which can defer and update the column count by
     * {@link ColumnGridLayoutManager} when a layout is drawn. Must
     * be registered at a view's ViewTreeObverser.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /** Reference to the RecyclerView which uses this instance. */
        private RecyclerView recyclerView;

        /**
         * Returns a new SpanUpdateListener which will use the given
         * RecyclerView to update its containing LayoutManager's column count.
         * Don't forget to register it to the view's ViewTreeObserver.
         *
         * @param recyclerView The associated RecyclerView whose column count is to be updated.
         */
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation") // for getViewTreeObserver().removeGlobalOnLayoutListener
        public final void onGlobalLayout() {
            // Deregister the listener
            // removeOnGlobalLayoutListener exists only from API 16. Older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update the column count, keeping the requested base in spanCount
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
