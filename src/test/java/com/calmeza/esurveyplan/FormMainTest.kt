/*
 * Robolectric tests of the FormMain console after a login. They cover lookup loading, opening,
 * saving, the close and exit prompts, the Validate menu, the check-flag summary and the FormSurvey
 * round trip. Each test starts from resetApp so that App's shared state does not carry over. A
 * survey edit is run by building FormSurvey from the intent FormMain started, clicking OK and
 * feeding its result code back to FormMain.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Console jobs, behind the licence check, with the sample lookup of region 07. */
@RunWith(RobolectricTestRunner::class)
class FormMainTest {
    /**
     * App holds static state such as bizSurvey and consoleOpen that would otherwise leak from one
     * test into the next.
     */
    @Before fun setUp() = resetApp()

    /**
     * Valid only once a survey has been opened or created.
     */
    private val biz get() = App.bizSurvey!!

    @Test fun lookupLoadsForTheRegionOrIsReportedMissing() {
        val main = console()
        assertTrue(main.info.contains("Ready\n"))
        assertTrue(main.info.contains("Lookup: 1 provinces, 2 municipalities, 4 barangays, 2 tie points"))
        resetApp()
        // A region with no lookup file is reported rather than loaded.
        console("09")
        assertEquals("Region 9's Lookup File not found.", lastMessage())
    }

    @Test fun openReadsAFileAndRefusesWhatItCannotRead() {
        val main = console()
        // With no file open, New is enabled and Close is disabled.
        assertTrue(main.window.decorView.button("New").isEnabled && !main.window.decorView.button("Close").isEnabled)
        val doc = sampleDoc()
        // The second lot's Parcel is blanked, and after open it holds a polygon again, as the
        // later assertion on its text shows.
        doc.tables["ResultantLot"]!![1]["Parcel"] = ""
        doc.table("Boundary").add(lot("B1", "POLYGON ((0 0, 1 0, 1 1, 0 0))", "0.5"))
        doc.table("BlockLot").add(lot("K1", "POLYGON ((0 0, 1 0, 1 1, 0 0))", "0.5"))
        open(main, plainFile(doc))
        assertTrue(App.consoleOpen && !main.window.decorView.button("New").isEnabled && main.window.decorView.button("Close").isEnabled)
        for (text in listOf("Province: Cebu  [0722]", "Municipality: Cebu City  [072217]", "Barangay: Apas  [072217001]",
                "Lots: MotherLot 1, ResultantLot 2, Boundary 1, BlockLot 1"))
            assertTrue(text, main.info.contains(text))
        assertEquals("POLYGON ((1030 2040,1060 2000,1030 1960,1030 2040))", biz.viewResultantLot.rows[1]["Parcel"])
        // One map with expected feature counts per layer, in layer order.
        assertEquals(listOf(1, 1, 1, 2), maps(main).single().layers.map { it.featureDataTable.size })

        main.click("Close")
        // A file whose region differs from the licence's is refused with a prompt, which is then
        // answered yes.
        doc.tables["Survey"]!![0]["RegionId"] = "08"
        open(main, plainFile(doc))
        assertTrue(lastMessage().startsWith("The selected DLSD file is not in the region defined in the license file."))
        answer(AlertDialog.BUTTON_POSITIVE)

        main.click("Close")
        // A file DlsdXml cannot read leaves the console closed.
        open(main, File.createTempFile("bad", ".xml").apply { writeText("<DigitalLandSurveyData encode=\"2.2\"><Survey>QUJD</Survey>") })
        assertEquals("Invalid DLSD file.", lastMessage())
        assertFalse(App.consoleOpen)
    }

    @Test fun saveWritesTheEncryptedFileOnceTheRequiredInformationIsThere() {
        val main = console()
        val file = plainFile(sampleDoc())
        open(main, file)
        // A cleared barangay makes Save fail validation, and the file keeps its plain XML form.
        biz.survey!!["BarangayId"] = ""
        biz.isDirty = true
        main.click("Save")
        assertTrue(lastMessage().contains("Barangay is required."))
        assertTrue(file.readText().startsWith("<?xml"))

        biz.survey!!["BarangayId"] = "072217001"
        main.click("Save")
        // After a valid save the file uses encode="2.2" and reads back with only the non-empty
        // tables.
        val written = DlsdXml.read(file.readBytes())
        assertTrue(file.readText().contains("encode=\"2.2\""))
        assertEquals(biz.doc.tables.filterValues { it.isNotEmpty() }, written.tables)
        assertFalse(main.info.contains("(not saved)"))

        main.click("Save As")
        // Save As asks for a target through ACTION_CREATE_DOCUMENT; once pick supplies the file,
        // the title becomes its name.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(main).peekNextStartedActivityForResult().intent.action)
        val copy = File.createTempFile("copy", ".xml")
        pick(main, copy)
        assertEquals(written.tables, DlsdXml.read(copy.readBytes()).tables)
        assertEquals(copy.name, main.title)
    }

    @Test fun closeAndExitAskToSaveADirtySurvey() {
        val main = console()
        val file = plainFile(sampleDoc())
        open(main, file)
        // A survey with no unsaved changes closes without a prompt.
        main.click("Close")
        assertFalse(App.consoleOpen)

        open(main, file)
        biz.isDirty = true
        main.click("Close")
        assertEquals("Save changes?", lastMessage())
        // Declining the prompt closes the survey without writing the file.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(App.consoleOpen)
        assertTrue(file.readText().startsWith("<?xml"))

        open(main, file)
        biz.isDirty = true
        main.click("Exit")
        assertEquals("Save changes?", lastMessage())
        // Accepting the prompt on Exit saves the file and then finishes the activity.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(file.readText().contains("encode=\"2.2\""))
        assertTrue(main.isFinishing)
    }

    @Test fun validateMenuOpensTheRightTablesOrSaysWhatIsMissing() {
        val main = console()
        open(main, plainFile(sampleDoc()))
        // Opens the Validate popup and clicks the given item. It returns the four table-name
        // extras of the started activity, or the last message when nothing started.
        fun started(item: Int): List<String?> {
            main.click("Validate ")
            val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            idle()
            val i = shadowOf(main).nextStartedActivityForResult?.intent ?: return listOf(lastMessage())
            return listOf("base", "baseCorner", "lot", "lotCorner").map { i.getStringExtra(it) }
        }
        // With only MotherLot and ResultantLot rows, item 1 pairs them, and items 2 to 4 report
        // the missing tables.
        assertEquals(listOf("MotherLot", "MotherLotDetail", "ResultantLot", "ResultantLotDetail"), started(1))
        assertEquals(listOf("No Consolidation Boudary Found."), started(2))
        assertEquals(listOf("No Block Lots Found."), started(3))
        assertEquals(listOf("No Block Lots Found."), started(4))
        // Once Boundary and BlockLot rows exist, item 1 uses Boundary as its base and items 2 to 4
        // open.
        biz.doc.table("Boundary").add(lot("B", "", "0"))
        biz.doc.table("BlockLot").add(lot("K", "", "0"))
        assertEquals(listOf("Boundary", "BoundaryDetail", "ResultantLot", "ResultantLotDetail"), started(1))
        assertEquals(listOf("Boundary", "BoundaryDetail", "MotherLot", "MotherLotDetail"), started(2))
        assertEquals(listOf("Boundary", "BoundaryDetail", "BlockLot", "BlockLotDetail"), started(3))
        assertEquals(listOf("BlockLot", "BlockLotDetail", "ResultantLot", "ResultantLotDetail"), started(4))
    }

    @Test fun summaryShowsTheCheckFlags() {
        val doc = sampleDoc()
        doc.tables["Survey"]!![0].putAll(mapOf("CheckFlag2" to "true", "CheckFlag5" to "true"))
        login()
        // FormMain is built directly through a controller so the test can pause and resume it
        // later.
        val controller = Robolectric.buildActivity(FormMain::class.java).setup()
        idle()
        open(controller.get(), plainFile(doc))
        val info = controller.get().info
        assertTrue(info.contains("  ✓ 1. Check Corners\n  ✓ 2. Check Closure\n  ✗ 3. Check Area"))
        assertTrue(info.contains("Please use the six (6) steps"))
        // After all six checks are set, a pause and resume refreshes the summary, leaving no cross
        // and no instruction.
        for (i in 1..6) biz.UpdateChecks(i)
        controller.pause().resume()
        assertFalse(controller.get().info.contains("✗"))
        assertFalse(controller.get().info.contains("Please use the six (6) steps"))
    }

    /** Picks item [pos] of spinner [index] (0 Plan Prefix, 1 Province, 2 Municipality, 3 Barangay, 4 Tie Point). */
    private fun choose(a: Activity, index: Int, pos: Int) {
        // Positions include the blank entry at 0, so pos 1 is the first item; idle lets the
        // listener run and rebuild the screen.
        views(a.window.decorView).filterIsInstance<Spinner>()[index].setSelection(pos)
        idle()
    }

    private fun survey(main: FormMain, button: String): FormSurvey {
        main.click(button)
        // Built from the intent FormMain started, so extras such as newRecord come through.
        return Robolectric.buildActivity(FormSurvey::class.java, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get()
    }

    private fun finish(main: FormMain, form: FormSurvey) {
        form.click("OK")
        assertTrue(form.isFinishing)
        // Delivers FormSurvey's result code to FormMain as the system would.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, shadowOf(form).resultCode, null)
        idle()
    }

    @Test fun newSurveyOpensTheConsoleOnceItHasAName() {
        val main = console()
        val form = survey(main, "New")
        views(form.window.decorView).filterIsInstance<EditText>()[0].setText("Lot 7")
        // The name typed into the first box survives the picks because each pick reads the boxes
        // before rebuilding.
        choose(form, 1, 1); choose(form, 2, 1); choose(form, 3, 1); choose(form, 4, 2)
        finish(main, form)
        assertTrue(App.consoleOpen)
        for (text in listOf("Survey Name: Lot 7", "Province: Cebu  [0722]", "Municipality: Cebu City  [072217]",
                "Barangay: Apas  [072217001]", "Tie Point: BLLM 2 Mandaue Cadastre  [2]  N 1152000.000  E 512000.000"))
            assertTrue(text, main.info.contains(text))
        // A null result means no required information is missing.
        assertEquals(null, biz.ValidateRequiredInformation(App.bizLookUp))
    }

    @Test fun editingSurveyInformationCarriesTheChangesToTheLots() {
        val main = console()
        open(main, plainFile(sampleDoc()))
        val form = survey(main, "Survey Information")
        // Picks the second barangay and the second tie point; after OK every lot row carries the
        // new ids, and the FromCorner 0 rows of the detail tables take the tie point's
        // coordinates.
        choose(form, 3, 2); choose(form, 4, 2)
        finish(main, form)
        for (r in biz.viewMotherLot.rows + biz.viewResultantLot.rows)
            assertEquals(listOf("072217002", "2"), listOf(r["BarangayId"], r["TiePointId"]))
        for (r in (biz.viewMotherLotDetail.rows + biz.viewResultantLotDetail.rows).filter { it["FromCorner"] == "0" })
            assertEquals(listOf("1152000.000", "512000.000"), listOf(r["Northing"], r["Easting"]))
        assertTrue(main.info.contains("Barangay: Lahug  [072217002]"))
        assertTrue(main.info.contains("(not saved)"))
        biz.isDirty = false
        // A change of date alone is still enough to set isDirty.
        biz.UpdateSurveyData(biz.survey!!, false, false, true)
        assertTrue(biz.isDirty)
    }
}
