/*
 * Holds one FilterType together with a selected flag, and both are exposed only through getters.
 */
package com.syrovik.androidsdk.fileselector.filter;

public class FilterItem {

    private FilterType filterType;
    private boolean isSelected;

    public FilterItem(FilterType filterType, boolean isReversed) {
        this.filterType = filterType;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
