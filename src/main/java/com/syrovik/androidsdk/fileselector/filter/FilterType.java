/*
 * Defines the three sort filters as shared static instances, each with a name string resource and
 * a mutable reversed flag that picks the arrow icon. A change to the flag is seen by every holder
 * of the constant, and reset() clears it.
 */
package com.syrovik.androidsdk.fileselector.filter;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.syrovik.androidsdk.R;

import java.io.Serializable;

public class FilterType implements Serializable {

    public static final FilterType NAME = new FilterType(R.string.fs_filter_name);
    public static final FilterType RECENT = new FilterType(R.string.fs_filter_date);
    public static final FilterType SIZE = new FilterType(R.string.fs_filter_size);

    private boolean isReversed;

    @StringRes
    private int nameRes;

    /**
     * The constructor is package-private, so new instances can only be made inside this package.
     */
    FilterType(@StringRes int nameRes) {
        this.nameRes = nameRes;
    }

    public void setReversed(boolean isReversed) {
        this.isReversed = isReversed;
    }

    public boolean isReversed() {
        return isReversed;
    }

    public void reset() {
        setReversed(false);
    }

    public @DrawableRes int getIconRes() {
        // A reversed filter shows the up arrow, otherwise the down arrow.
        return isReversed ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down;
    }

    public int getNameRes() {
        return nameRes;
    }
}
