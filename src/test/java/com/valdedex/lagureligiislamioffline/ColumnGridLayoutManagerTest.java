/*
 * Checks how ColumnGridLayoutManager picks its span count. spanCount builds a RecyclerView whose
 * context returns Resources with R.bool.auto_fit_columns forced to the given value, lays the view
 * out at the given width, attaches a manager that asks for one span, and reads back the count that
 * results.
 */
package com.valdedex.lagureligiislamioffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Attaches a manager of default span 1 to a list of the given width, with auto-fit set as given, the given times. */
    private static int spanCount(final boolean autoFit, final int width, final int attaches) {
        final Context app = RuntimeEnvironment.getApplication();
        // Overriding getBoolean for that one id sets auto-fit per case and leaves every other
        // resource as the app defines it.
        final Resources settings = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public boolean getBoolean(final int id) {
                return (id == R.bool.auto_fit_columns) ? autoFit : super.getBoolean(id);
            }
        };
        final RecyclerView view = new RecyclerView(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return settings;
            }
        });
        // The view is laid out first, so its width is known when the manager is attached.
        view.layout(0, 0, width, 100);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 1);
        view.setLayoutManager(manager);
        for (int i = 0; i < attaches; i++)
            manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void spanCountFitsTheWidthOnlyWithAutoFit() {
        final int reference = DisplayUtils.getReferenceWidth(RuntimeEnvironment.getApplication());
        // Three reference widths give three columns, and 4⅓ widths give four, so the fraction of a
        // column is dropped.
        assertEquals(3, spanCount(true, 3 * reference, 1));
        assertEquals(4, spanCount(true, 4 * reference + reference / 3, 1));
        // Without auto-fit the requested span of one stays, whatever the width.
        assertEquals(1, spanCount(false, 3 * reference, 1));
        // Attached again, the count is worked out from the requested span once more.
        assertEquals(3, spanCount(true, 3 * reference, 3));
    }
}
