package com.tortario.signalcheck;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

// Test host: the home screen's part of a widget update by provider name. Robolectric's shadow keeps
// the widgets it created but lets an update by ComponentName go nowhere; the system hands such an
// update to every widget of that provider, and so does this.
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
