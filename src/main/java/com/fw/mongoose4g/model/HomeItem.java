/*
 * Holds int icon and title values and a click listener for one item.
 */
package com.fw.mongoose4g.model;

import android.view.View;

public class HomeItem {
    public int icon;
    public int title;
    public View.OnClickListener listener;
}
