package org.belnofen.widget.parse.provider.view;

import android.content.Context;
import android.widget.RemoteViews;

import org.belnofen.widget.parse.provider.UXProvider;

/**
 * A view of the widget: the RemoteViews that a subclass fills, and the id of its view in them.
 */
public abstract class MyView {
    protected Context mContext;
    public RemoteViews mRemoteViews;

    public MyView(Context context, UXProvider provider) {
        mContext = context;
    }

    public abstract int getId();
}
