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
 * "Offene Rechnungen" — bis zu 4 Zeilen + Zusammenfassungs­kopf.
 *
 * Interaktionsmodell (Klick-Ziele):
 *   - Kopfzeile:     öffnet die App auf dem Tab "Rechnungen"
 *   - Rechnungs­zeile: öffnet die App auf der Detailansicht dieser Rechnung (?id=<reId>)
 *   - Abhak-Haken:   Hintergrund-Callback handwerk://bezahlt, KEIN App-Öffnen
 *
 * Die Zeilen werden positionell dargestellt (Index 0..3 ↔ r1..r4).
 *
 * Daten­quelle: SharedPreferences (home_widget plugin), Felder:
 *   rechnungen → JSON-Array der offenen Rechnungen; jedes Objekt hat
 *                zusätzlich "id" (reId, für die Detail-Navigation)
 *   rechnungen_anzahl → int  (alle offenen Rechnungen)
 *   rechnungen_summe → String (z. B. "1.247,50 €")
 *
 * Pro Rechnungs­objekt:
 *   { "ref": "RE-0001", "kunde": "Beispielkunde", "betrag": "847,00 €",
 *     "id": 42 }
 */
class RechnungenWidget : HomeWidgetProvider() {

    /** Zeilen-Referenzen (View-IDs) für r1..r4. */
    data class Zeile(val ref: Int, val kunde: Int, val betrag: Int, val haken: Int, val block: Int)

    /**
     * Order matters: list index i fills row r(i+1), so at most four invoices are shown; further
     * entries in the array are ignored.
     */
    private val zeilen = listOf(
        Zeile(R.id.r1_ref, R.id.r1_kunde, R.id.r1_betrag, R.id.r1_haken, R.id.r1),
        Zeile(R.id.r2_ref, R.id.r2_kunde, R.id.r2_betrag, R.id.r2_haken, R.id.r2),
        Zeile(R.id.r3_ref, R.id.r3_kunde, R.id.r3_betrag, R.id.r3_haken, R.id.r3),
        Zeile(R.id.r4_ref, R.id.r4_kunde, R.id.r4_betrag, R.id.r4_haken, R.id.r4),
    )

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        val raw = widgetData.getString("rechnungen", null) ?: "[]"
        /**
         * Malformed JSON yields an empty array rather than an exception, so the widget falls back
         * to the empty state instead of failing the update.
         */
        val arr = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        /**
         * The count defaults to the array length, but the stored value may be larger because the
         * array holds at most the rows that are shown.
         */
        val anzahl = widgetData.getInt("rechnungen_anzahl", arr.length())
        /**
         * With no stored sum the header reads e.g. "3 offen · " with nothing after the separator.
         */
        val summe = widgetData.getString("rechnungen_summe", null) ?: ""

        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_rechnungen)

            // Kopf: Zusammenfassung
            views.setTextViewText(
                R.id.titel,
                if (anzahl == 0) "Keine offenen Rechnungen"
                else "$anzahl offen · $summe"
            )

            // Kopf- und Leer-Bereich → Rechnungs-Tab öffnen
            val rechnungenTab = HomeWidgetLaunchIntent.getActivity(
                context, MainActivity::class.java, Uri.parse("handwerk://rechnungen")
            )
            // One PendingIntent serves both the header and the empty area, since both lead to the
            // same tab.
            views.setOnClickPendingIntent(R.id.kopf, rechnungenTab)
            views.setOnClickPendingIntent(R.id.leer, rechnungenTab)

            // Erneuern-Taste: Hintergrund-Callback
            views.setOnClickPendingIntent(
                R.id.erneuern,
                HomeWidgetBackgroundIntent.getBroadcast(context, Uri.parse("handwerk://erneuern"))
            )

            // Leerzustand vs. Zeilen umschalten
            views.setViewVisibility(R.id.leer, if (arr.length() == 0) View.VISIBLE else View.GONE)

            // Zeilen (Index 0..3 ↔ r1..r4)
            zeilen.forEachIndexed { i, z ->
                if (i < arr.length()) {
                    // getJSONObject throws if the entry is not an object, which aborts the whole
                    // update for every widget.
                    val r = arr.getJSONObject(i)
                    views.setViewVisibility(z.block, View.VISIBLE)
                    views.setTextViewText(z.ref, r.optString("ref"))
                    views.setTextViewText(z.kunde, r.optString("kunde"))
                    views.setTextViewText(z.betrag, r.optString("betrag"))

                    // A missing or non-numeric id becomes 0, so the check mark and detail link
                    // then carry id=0.
                    val id = r.optInt("id", 0)

                    // Abhak-Haken → Hintergrund-Callback, App bleibt zu
                    views.setOnClickPendingIntent(
                        z.haken,
                        HomeWidgetBackgroundIntent.getBroadcast(
                            context,
                            Uri.parse("handwerk://bezahlt?id=$id")
                        )
                    )

                    // Rechnungs­zeile (Ref-Text) → Tab öffnen, Detail dieser Rechnung
                    views.setOnClickPendingIntent(
                        z.ref,
                        HomeWidgetLaunchIntent.getActivity(
                            context, MainActivity::class.java,
                            Uri.parse("handwerk://rechnungen?id=$id")
                        )
                    )
                } else {
                    // Unused rows are hidden explicitly because RemoteViews keeps the earlier
                    // state of rows that are not set again, so a row from a longer list would
                    // remain visible.
                    views.setViewVisibility(z.block, View.GONE)
                }
            }

            // Each widget instance gets its own RemoteViews, built from the data read once before
            // the loop.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
