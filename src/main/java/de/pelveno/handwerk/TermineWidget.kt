package de.pelveno.handwerk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetBackgroundIntent
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import org.json.JSONArray

/**
 * "Termine" — bis zu 5 Zeilen + leerer Zustand.
 *
 * Kopf, Leerzustand und jede Zeile öffnen die App auf dem Kalender-Tab.
 *
 * Daten­quelle: SharedPreferences (home_widget plugin), Feld
 *   termine → JSON-Array von { "tag", "zeit", "titel", "kunde" }
 *
 * Ist "tag" gleich "Heute", wird nur die Zeit angezeigt, sonst "tag zeit".
 */
class TermineWidget : HomeWidgetProvider() {

    /** Zeilen-Referenzen (View-IDs) für t1..t5. */
    data class Zeile(val zeit: Int, val titel: Int, val block: Int)

    /**
     * List index i fills row t(i+1); at most five appointments are shown and the rest of the array
     * is ignored.
     */
    private val zeilen = listOf(
        Zeile(R.id.t1_zeit, R.id.t1_titel, R.id.t1),
        Zeile(R.id.t2_zeit, R.id.t2_titel, R.id.t2),
        Zeile(R.id.t3_zeit, R.id.t3_titel, R.id.t3),
        Zeile(R.id.t4_zeit, R.id.t4_titel, R.id.t4),
        Zeile(R.id.t5_zeit, R.id.t5_titel, R.id.t5),
    )

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        val raw = widgetData.getString("termine", null) ?: "[]"
        /**
         * Malformed JSON falls back to an empty array, so the empty state is shown instead of
         * failing the update.
         */
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }

        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_termine)

            // Kopfzeile und Leerzustand → Kalender-Tab öffnen
            val launch = HomeWidgetLaunchIntent.getActivity(
                context, MainActivity::class.java, Uri.parse("handwerk://kalender")
            )
            // The same PendingIntent is reused for the header, the empty area and every row.
            views.setOnClickPendingIntent(R.id.kopf, launch)
            views.setOnClickPendingIntent(R.id.leer, launch)

            // Erneuern-Taste: Hintergrund-Callback
            views.setOnClickPendingIntent(
                R.id.erneuern,
                HomeWidgetBackgroundIntent.getBroadcast(context, Uri.parse("handwerk://erneuern"))
            )

            // Leerzustand vs. Zeilen umschalten
            views.setViewVisibility(R.id.leer, if (arr.length() == 0) View.VISIBLE else View.GONE)

            // Zeilen befüllen
            zeilen.forEachIndexed { i, z ->
                if (i < arr.length()) {
                    // getJSONObject throws on an entry that is not an object, which ends the
                    // update for all widgets.
                    val r = arr.getJSONObject(i)
                    views.setViewVisibility(z.block, View.VISIBLE)

                    val tag = r.optString("tag")
                    val zeitFull = r.optString("zeit")
                    // Only the exact string "Heute" suppresses the day; with an empty tag the text
                    // gets a leading space, e.g. " 09:00".
                    val zeit = if (tag == "Heute") zeitFull else "$tag $zeitFull"
                    views.setTextViewText(z.zeit, zeit)

                    val kunde = r.optString("kunde")
                    val titel = r.optString("titel")
                    // The customer is appended only if the title does not already contain it, e.g.
                    // "Wartung" + "Meier" → "Wartung · Meier", but "Wartung Meier" stays
                    // unchanged.
                    val anzeige = if (kunde.isEmpty() || titel.contains(kunde)) titel
                                  else "$titel · $kunde"
                    views.setTextViewText(z.titel, anzeige)

                    // Ganze Zeile tippbar → App auf Kalender-Tab öffnen
                    views.setOnClickPendingIntent(z.block, launch)
                } else {
                    // Unused rows are hidden explicitly, otherwise rows from an earlier, longer
                    // list would remain.
                    views.setViewVisibility(z.block, View.GONE)
                }
            }

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
