package com.valdedex.lagureligiislamioffline;

import android.content.Context;

/**
 * The grid settings ColumnGridLayoutManager reads: whether columns auto-fit, and the width that
 * the default span count fills.
 */
final class DisplayUtils {
    static boolean isAutoFitEnabled(final Context context) {
        return context.getResources().getBoolean(R.bool.auto_fit_columns);
    }

    static int getReferenceWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
