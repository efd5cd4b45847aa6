package org.belnofen.widget.parse.provider;

import android.appwidget.AppWidgetProvider;

/**
 * The widget's provider.
 */
public class UXProvider extends AppWidgetProvider {
}
