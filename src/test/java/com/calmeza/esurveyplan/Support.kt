package com.calmeza.esurveyplan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

/** Clears the process-wide state that outlives one test. */
fun resetApp() {
    App.bizLookUp = null; App.lookupRegion = ""; App.bizSurvey = null; App.consoleOpen = false
    App.xmlFile = null; App.xmlFileName = ""; App.busy = false
    Init._subscriberId = ""; Init._geLicense = ""; Init._geName = ""; Init._region = ""
    Init._remoteHost = ""; Init._remotePort = 0
}

/** Sets Init's fields the way FormUser.SetLicense does once a licence is loaded. */
fun login(region: String = "07") {
    Init._subscriberId = "SUB-0001"; Init._geLicense = "GE-12345"; Init._geName = "Juan Dela Cruz"
    Init._region = region; Init._remoteHost = "localhost"; Init._remotePort = 0
}

/** Waits for the background work and lets the main looper run what it posted. */
fun idle() {
    var n = 0
    do { Thread.sleep(10); ShadowLooper.idleMainLooper() } while (App.busy && n++ < 1000)
}

fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

/** The visible texts of a screen, top to bottom. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun View.button(text: String) = views(this).filterIsInstance<Button>().first { it.text == text }

fun Activity.click(text: String) { window.decorView.button(text).performClick(); idle() }

fun lastDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun lastMessage(): String = shadowOf(lastDialog()).message.toString()

/** Presses a dialog button, which must be there to see. */
fun answer(which: Int) {
    val b = lastDialog().getButton(which)
    org.junit.Assert.assertTrue(b.isShown && b.text.isNotEmpty())
    b.performClick(); idle()
}

/** Starts the app the way its host does, behind the licence check. */
fun console(region: String = "07"): FormMain {
    login(region)
    return Robolectric.buildActivity(FormMain::class.java).setup().get().also { idle() }
}

/** Answers the picker that [a] started last with [file]. */
fun pick(a: Activity, file: File) {
    val started = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    idle()
}

fun open(main: FormMain, file: File) { main.click("Open.."); pick(main, file) }

/** Chooses a Validate menu item and starts the FormValidate that it asks for. */
fun validate(main: FormMain, item: Int): FormValidate {
    main.click("Validate ")
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    val started = shadowOf(main).nextStartedActivityForResult
    return Robolectric.buildActivity(FormValidate::class.java, started.intent).setup().get().also { idle() }
}

fun row(vararg kv: Pair<String, String>) = linkedMapOf(*kv)

/** A corner row: the course from corner [from] to [to], given at the from corner's N/E. */
fun corner(lot: String, from: Int, to: Int, e: Int, n: Int, ns: String, deg: Int, min: Int, ew: String, dist: Int) =
    row("LotNumber" to lot, "BlockNumber" to "", "FromCorner" to "$from", "ToCorner" to "$to",
        "Northing" to "$n", "Easting" to "$e", "NS" to ns, "Degree" to "$deg", "Minute" to "$min",
        "EW" to ew, "Distance" to "$dist")

fun lot(lot: String, wkt: String, area: String) = row("LotNumber" to lot, "BlockNumber" to "",
    "Parcel" to wkt, "Area" to area, "TiePointId" to "1", "BarangayId" to "072217001")

/**
 * A diamond mother lot (E 1000..1060, N 1960..2040, 2400 m2) split along E 1030 into two resultant
 * triangles of 1200 m2, whose courses run in all four quadrants; tie point 1 of the sample lookup.
 */
fun sampleDoc(): DlsdDocument {
    val d = DlsdDocument()
    d.table("Survey").add(row("SurveyName" to "Lot 1 Subdivision", "SurveyOwner" to "Maria Santos",
        "PlanPrefix" to "Psd", "ProvinceId" to "0722", "MunicipalityId" to "072217", "BarangayId" to "072217001",
        "GeName" to "Juan Dela Cruz", "GeLicense" to "GE-12345", "ProjectionTypeId" to "1", "TiePointId" to "1",
        "TiePointName" to "BLLM 1 Cebu Cadastre", "TieNorthing" to "10000.000", "TieEasting" to "10000.000",
        "RegionId" to "07", "SubscriberGuid" to "SUB-0001"))
    d.table("MotherLot").add(lot("1", "POLYGON ((1000 2000, 1030 2040, 1060 2000, 1030 1960, 1000 2000))", "2400.00"))
    d.table("ResultantLot").add(lot("1-A", "POLYGON ((1000 2000, 1030 2040, 1030 1960, 1000 2000))", "1200.00"))
    d.table("ResultantLot").add(lot("1-B", "POLYGON ((1030 2040, 1060 2000, 1030 1960, 1030 2040))", "1200.00"))
    for ((table, name) in listOf("MotherLotDetail" to "1", "ResultantLotDetail" to "1-A", "ResultantLotDetail" to "1-B"))
        d.table(table).add(corner(name, 0, 1, 10000, 10000, "S", 45, 0, "W", 100))
    d.table("MotherLotDetail").addAll(listOf(
        corner("1", 1, 2, 1000, 2000, "N", 36, 52, "E", 50), corner("1", 2, 3, 1030, 2040, "S", 36, 52, "E", 50),
        corner("1", 3, 4, 1060, 2000, "S", 36, 52, "W", 50), corner("1", 4, 1, 1030, 1960, "N", 36, 52, "W", 50)))
    d.table("ResultantLotDetail").addAll(listOf(
        corner("1-A", 1, 2, 1000, 2000, "N", 36, 52, "E", 50), corner("1-A", 2, 3, 1030, 2040, "S", 0, 0, "E", 80),
        corner("1-A", 3, 1, 1030, 1960, "N", 36, 52, "W", 50),
        corner("1-B", 1, 2, 1030, 2040, "S", 36, 52, "E", 50), corner("1-B", 2, 3, 1060, 2000, "S", 36, 52, "W", 50),
        corner("1-B", 3, 1, 1030, 1960, "N", 0, 0, "E", 80)))
    return d
}

/** Writes [doc] as a plain (unencrypted) DLSD file. */
fun plainFile(doc: DlsdDocument, name: String = "sample.xml"): File {
    val xml = StringBuilder("<?xml version=\"1.0\"?><DigitalLandSurveyData>")
    for ((table, rows) in doc.tables) for (r in rows) xml.append("<$table>${DlsdXml.innerXml(r)}</$table>")
    return File.createTempFile("dlsd", name).apply { writeText("$xml</DigitalLandSurveyData>") }
}

val FormMain.info: String get() = texts(window.decorView).joinToString("\n")

fun maps(a: Activity) = views(a.window.decorView).filterIsInstance<MapView>()
