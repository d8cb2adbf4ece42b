// Kleiner Ersatz für das Flutter-Plugin home_widget: nur die Teile, die die Widgets aufrufen.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/** Reicht das Update des Launchers mit den Widget-Daten der Dart-Seite weiter. */
abstract class HomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        onUpdate(context, appWidgetManager, appWidgetIds, widgetData)
    }

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    )
}

/** Öffnet die Activity mit der URI als Daten; jede URI bekommt ihren eigenen PendingIntent. */
object HomeWidgetLaunchIntent {
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri?): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent(context, activityClass).setData(uri), FLAGS)
}

/** Broadcast mit der URI als Daten an die Dart-Seite der App, ohne sie zu öffnen. */
object HomeWidgetBackgroundIntent {
    /**
     * Unlike the plugin, which addresses its own background receiver, this sets only the package.
     */
    fun getBroadcast(context: Context, uri: Uri?): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent().setData(uri).setPackage(context.packageName), FLAGS)
}
