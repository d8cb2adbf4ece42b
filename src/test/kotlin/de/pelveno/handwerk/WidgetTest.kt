package de.pelveno.handwerk

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(app))

    /** Schreibt die Widget-Daten, wie es die Dart-Seite der App tut. */
    private fun daten(vararg werte: Pair<String, Any?>) = app.getSharedPreferences("HomeWidgetPreferences", 0).edit()
        .apply { werte.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String?) } }.commit()

    /**
     * One entry carries both invoice and appointment fields, so the same list feeds both widgets.
     * Entry i gets id 4i, so liste(1) yields id 41, which the tap tests expect in "?id=41".
     */
    private fun liste(n: Int) = (1..n).joinToString(",", "[", "]") {
        """{"ref":"RE-$it","kunde":"K$it","betrag":"$it €","id":4$it,"tag":"Mo","zeit":"1$it:00","titel":"T$it"}"""
    }

    private fun rechnungen() = manager.createWidget(RechnungenWidget::class.java, R.layout.widget_rechnungen)
    private fun termine() = manager.createWidget(TermineWidget::class.java, R.layout.widget_termine)
    /**
     * The !! makes the test fail if the current layout lacks the id.
     */
    private fun Int.text(vararg ids: Int) = ids.map { manager.getViewFor(this).findViewById<TextView>(it)!!.text.toString() }
    private fun Int.sichtbar(vararg ids: Int) = ids.map { manager.getViewFor(this).findViewById<View>(it)!!.visibility == View.VISIBLE }

    /**
     * Returns null when the click started no activity, and sendet relies on that to tell
     * broadcasts apart. nextStartedActivity also consumes the intent, so each tap sees only its
     * own launch.
     */
    private fun Int.tippen(id: Int): Intent? {
        manager.getViewFor(this).findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Class and URI are compared as one pair, so a failure shows both.
     */
    private fun Int.oeffnet(id: Int, uri: String) = tippen(id)!!.let {
        assertEquals(MainActivity::class.java.name to uri, it.component!!.className to it.dataString)
    }

    private fun Int.sendet(id: Int, uri: String) {
        assertNull(tippen(id))
        assertEquals(uri, shadowOf(app).broadcastIntents.last().dataString)
    }

    @Test
    fun rechnungenZeigtOffeneRechnungen() {
        daten("rechnungen" to liste(2), "rechnungen_anzahl" to 5, "rechnungen_summe" to "1.247,50 €")
        val w = rechnungen()
        // The title takes its count from rechnungen_anzahl (5), not from the two list entries.
        assertEquals(listOf("5 offen · 1.247,50 €", "RE-1", "K1", "1 €", "RE-2"),
            w.text(R.id.titel, R.id.r1_ref, R.id.r1_kunde, R.id.r1_betrag, R.id.r2_ref))
        assertEquals(listOf(true, true, false, false, false), w.sichtbar(R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.leer))
    }

    @Test
    fun rechnungenTaps() {
        daten("rechnungen" to liste(1))
        val w = rechnungen()
        w.oeffnet(R.id.kopf, "handwerk://rechnungen")
        w.oeffnet(R.id.leer, "handwerk://rechnungen")
        w.oeffnet(R.id.r1_ref, "handwerk://rechnungen?id=41")
        w.sendet(R.id.r1_haken, "handwerk://bezahlt?id=41")
        w.sendet(R.id.erneuern, "handwerk://erneuern")
    }

    @Test
    fun termineZeigtTermine() {
        daten("termine" to """[{"tag":"Heute","zeit":"09:00","titel":"Wartung","kunde":"Meier"},
            {"tag":"Mo","zeit":"14:30","titel":"Angebot Schulz","kunde":"Schulz"}]""")
        val w = termine()
        // The tag "Heute" shows the time alone, while "Mo" is prefixed as "Mo 14:30". The first
        // title is joined with its customer, but the second row shows "Angebot Schulz" alone.
        assertEquals(listOf("09:00", "Wartung · Meier", "Mo 14:30", "Angebot Schulz"),
            w.text(R.id.t1_zeit, R.id.t1_titel, R.id.t2_zeit, R.id.t2_titel))
        assertEquals(listOf(true, false, false, false), w.sichtbar(R.id.t2, R.id.t3, R.id.t5, R.id.leer))
    }

    @Test
    fun termineTaps() {
        daten("termine" to liste(1))
        val w = termine()
        for (id in listOf(R.id.kopf, R.id.leer, R.id.t1)) w.oeffnet(id, "handwerk://kalender")
        w.sendet(R.id.erneuern, "handwerk://erneuern")
    }

    @Test
    fun widgetsAngebotenUndAppStartet() {
        // The intent is limited to this package, so exactly the two widget providers must answer
        // it.
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
        assertEquals(setOf(RechnungenWidget::class.java.name, TermineWidget::class.java.name),
            app.packageManager.queryBroadcastReceivers(update, 0).map { it.activityInfo.name }.toSet())
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        // setup drives the activity through creation, so a crash at startup fails the test.
        Robolectric.buildActivity(MainActivity::class.java, start).setup()
    }

    @Test
    fun leereUndKaputteDatenZeigenLeerzustand() {
        // A missing key, an empty array and malformed JSON must each produce the empty state, with
        // the title text and no rows.
        for (raw in listOf(null, "[]", "kaputt{")) {
            daten("rechnungen" to raw, "termine" to raw)
            val r = rechnungen()
            assertEquals(listOf("Keine offenen Rechnungen"), r.text(R.id.titel))
            assertEquals(listOf(true, false), r.sichtbar(R.id.leer, R.id.r1))
            assertEquals(listOf(true, false), termine().sichtbar(R.id.leer, R.id.t1))
        }
    }

    @Test
    fun zeilenFolgenDenDaten() {
        daten("rechnungen" to liste(6), "termine" to liste(6))
        val r = rechnungen()
        val t = termine()
        // With no count or sum stored, the title takes 6 from the list length and ends after the
        // separator.
        assertEquals(listOf("6 offen · ", "RE-4", "T5 · K5"), r.text(R.id.titel, R.id.r4_ref) + t.text(R.id.t5_titel))

        // Zweites Update durch den Launcher mit kürzerer Liste: die alten Zeilen verschwinden
        daten("rechnungen" to liste(1), "termine" to liste(1))
        // New provider instances are updated for the existing ids, as a launcher would do. Rows
        // left over from the longer list must be hidden.
        RechnungenWidget().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(r))
        TermineWidget().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(t))
        assertEquals(listOf(true, false, false), r.sichtbar(R.id.r1, R.id.r2, R.id.r4))
        assertEquals(listOf(true, false, false), t.sichtbar(R.id.t1, R.id.t2, R.id.t5))
    }
}
