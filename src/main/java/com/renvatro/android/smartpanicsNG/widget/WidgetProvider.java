package com.renvatro.android.smartpanicsNG.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import database.DatabaseSQLite;
import xf.AlarmTypes;

/**
 * Home-screen widget with the panic button. A tap opens the app with the panic alarm to send
 * ("alarm_to_send"), which the home screen sends as it opens. The button
 * shows the account's SOS text and hides when the account's home hides the panic button.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent alarmIntent = new Intent(context, SplashActivity.class);
        alarmIntent.putExtra("alarm_to_send", AlarmTypes.ALARM_A);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String text = context.getString(R.string.widget_alarm);
        boolean visible = true;
        if (RenvaTroApplication.getReaderConfig() != null) {
            String sosText = RenvaTroApplication.getReaderConfig().getSosButtonText();
            if (sosText != null && !sosText.isEmpty()) {
                text = sosText;
            }
            visible = RenvaTroApplication.getReaderConfig().getSosButtonVisible() != 0;
        }
        // The home buttons that the login and the heartbeat store (saveHomeConfiguration) decide.
        DatabaseSQLite database = new DatabaseSQLite(context);
        Cursor home = database.query("home_configuration", null, null);
        if (home.moveToFirst()) {
            visible = home.getInt(home.getColumnIndexOrThrow("sosButtonVisible")) != 0;
        }
        home.close();
        database.close();

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_alarm);
            views.setTextViewText(R.id.widgetAlarmButton, text);
            views.setViewVisibility(R.id.widgetAlarmButton, visible ? View.VISIBLE : View.GONE);
            views.setOnClickPendingIntent(R.id.widgetAlarmButton, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
