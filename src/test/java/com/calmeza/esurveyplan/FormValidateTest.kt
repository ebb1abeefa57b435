/*
 * Robolectric tests of FormValidate opened on the sample document's resultant lots, covering
 * Refresh, the six checks, map taps and Close. The checks run on a worker, so check and start idle
 * the main looper to put results and messages in place before the asserts. Row values are edited
 * directly in biz's tables, and Refresh or the next check picks them up.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.view.MotionEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Validation jobs on the sample diamond split into two resultant lots (Validate > Resultant Lots). */
@RunWith(RobolectricTestRunner::class)
class FormValidateTest {
    private lateinit var main: FormMain
    private lateinit var form: FormValidate
    private val biz get() = App.bizSurvey!!
    /**
     * The form's only MapView.
     */
    private val map get() = maps(form).single()

    @Before fun setUp() {
        resetApp()
        main = console()
        open(main, plainFile(sampleDoc()))
        form = validate(main, 1)
    }

    /**
     * Corner rows of one resultant lot with a blank block number, indexed by position.
     */
    private fun lotCorner(lot: String, from: Int) = biz.viewResultantLotDetail.ofLot("", lot)[from]
    /**
     * Feature counts per layer; the initial [1, 2, 0, 0] is one base and two lots.
     */
    private fun sizes() = map.layers.map { it.featureDataTable.size }

    /** Runs a check on its worker, after a Refresh that reloads the drawings from the rows. */
    private fun check(button: String): String { form.click("Refresh"); form.click(button); return lastMessage() }

    /** Presses Start on a closure or area table, [d]. */
    private fun start(d: android.app.Dialog): List<String> {
        d.window!!.decorView.button("Start").performClick()
        idle()
        return texts(d.window!!.decorView)
    }

    @Test fun refreshDrawsBaseAndLotsAndListsRowsThatDoNotParse() {
        assertEquals(listOf(1, 2, 0, 0), sizes())
        // Truncated WKT makes Refresh report the row by block and lot and leave that lot off the
        // map.
        biz.viewResultantLot.rows[1]["Parcel"] = "POLYGON ((1030 2040, 1060"
        form.click("Refresh")
        assertTrue(lastMessage().startsWith("BlockNumber = '' and LotNumber = '1-B'"))
        assertEquals(listOf(1, 1, 0, 0), sizes())
    }

    @Test fun checkCornersRoundsAndMarksUnmatchedCorners() {
        // A difference of 0.0004 disappears when values are rounded to three decimals, so no
        // mismatch is found and NorthingRef becomes "2040.000".
        lotCorner("1-A", 2)["Northing"] = "2040.0004"
        form.window.decorView.button("1. Check Corners").performClick()
        // While the worker runs, the later checks are disabled and Refresh is refused; idle lets
        // the worker finish.
        assertFalse(form.window.decorView.button("2. Check Closure").isEnabled)
        form.window.decorView.button("Refresh").performClick()
        assertEquals("Not Allowed. System has still pending process.", lastMessage())
        idle()
        assertEquals("No unmatched corners found.", lastMessage())
        assertTrue(form.window.decorView.button("2. Check Closure").isEnabled)
        assertEquals("2040.000", lotCorner("1-A", 2)["NorthingRef"])
        // A difference of 0.5 is a real mismatch and is drawn as one feature in layer 2.
        lotCorner("1-A", 2)["Easting"] = "1030.5"
        assertEquals("1 unmatched corners found.", check("1. Check Corners"))
        assertEquals(1, map.layers[2].featureDataTable.size)
    }

    @Test fun checkClosureCountsLotsBelowOneIn5000() {
        form.click("2. Check Closure")
        val table = ShadowDialog.getLatestDialog()
        assertTrue(start(table).containsAll(listOf("1-A", "180.00", "✓")))
        assertEquals("No lot/s found below the allowable error of closure.", lastMessage())
        assertEquals(listOf("true", "true"), biz.viewResultantLot.rows.map { it["VerifyClosure"] })
        // Changing this Distance to 79 puts lot 1-A below one in 5000 and sets its VerifyClosure
        // to false.
        lotCorner("1-A", 2)["Distance"] = "79"
        assertTrue(start(table).contains("179"))
        assertEquals("Found 1 lot/s less than the allowed error of closure.", lastMessage())
        assertEquals("false", biz.viewResultantLot.rows[0]["VerifyClosure"])
    }

    @Test fun checkAreaComparesComputedAndStatedAreas() {
        form.click("3. Check Area")
        val table = ShadowDialog.getLatestDialog()
        start(table)
        assertEquals("No unmatched area found.", lastMessage())
        // Each half of the diamond computes to 1200.
        assertEquals(listOf("1200", "1200"), biz.viewResultantLot.rows.map { it["ComputedArea"] })
        table.dismiss()
        // Raising this Area to 1250 makes the lot total 2,450 against a base of 2,400; the total
        // shows in red and only lot 1-B fails.
        biz.viewResultantLot.rows[1]["Area"] = "1250"
        form.click("3. Check Area")
        val second = ShadowDialog.getLatestDialog()
        val labels = views(second.window!!.decorView).filterIsInstance<TextView>()
        assertTrue(labels.any { it.text == "Base Area: 2,400.00" })
        assertEquals(0xFFFF0000.toInt(), labels.single { it.text == "Lot Area: 2,450.00" }.currentTextColor)
        start(second)
        assertEquals("1 unmatched area were found.", lastMessage())
        assertEquals(listOf("true", "false"), biz.viewResultantLot.rows.map { it["VerifyArea"] })
    }

    @Test fun checkAlongLinesFindsBearingMismatches() {
        assertEquals("No line mismatch found.", check("4. Check Along Lines"))
        // Changing one bearing's minute is reported as two mismatches, both drawn in layer 2.
        lotCorner("1-A", 1)["Minute"] = "50"
        assertEquals("2 line mismatches found.", check("4. Check Along Lines"))
        assertEquals(2, map.layers[2].featureDataTable.size)
    }

    @Test fun checkResultantMeasuresOverlapsBetweenLots() {
        assertEquals("Gaps and overlapping area in lots: 0", check("5. Check Resultant"))
        // Adds a 2 by 2 square, with area 4, to lot 1-B's polygon, which matches the reported 4.
        biz.viewResultantLot.rows[1]["Parcel"] = "MULTIPOLYGON (((1030 2040, 1060 2000, 1030 1960, 1030 2040)), " +
            "((1020 1998, 1022 1998, 1022 2000, 1020 2000, 1020 1998)))"
        assertEquals("Gaps and overlapping area in lots: 4", check("5. Check Resultant"))
    }

    @Test fun checkBoundaryMeasuresGapsAgainstTheBase() {
        assertEquals("No gap and overlapping area found in boundary.", check("6. Check Boundary"))
        // Moving the vertex from Easting 1060 to 1050 leaves a triangle 80 long (Northing 1960 to
        // 2040) and 10 wide, so 80 * 10 / 2 = 400.
        biz.viewResultantLot.rows[1]["Parcel"] = "POLYGON ((1030 2040, 1050 2000, 1030 1960, 1030 2040))"
        assertEquals("Gaps and overlapping area in boundary : 400", check("6. Check Boundary"))
    }

    private fun tap(e: Double, n: Double) {
        // Assumes the zoomed view is centred on (1030, 2000); a DOWN and UP at the same pixel
        // counts as a tap.
        val x = (map.width / 2 + (e - 1030) / map.worldPerPixel).toFloat()
        val y = (map.height / 2 - (n - 2000) / map.worldPerPixel).toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    @Test fun tapShowsCornersAndCloseReturnsTheFlagsToTheConsole() {
        check("1. Check Corners")
        tap(1015.0, 2000.0)
        assertEquals(listOf("1: 36° 52' 50.00m", "2: 0° 0' 80.00m", "3: 36° 52' 50.00m"), map.texts.map { it.text })
        tap(1001.0, 2039.0)
        // A second tap adds one text instead of replacing the earlier ones.
        assertEquals(4, map.texts.size)
        form.click("Close")
        assertTrue(form.isFinishing)
        // Passing Close's result to FormMain updates the console's flags, with only Check Corners
        // passed.
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, null)
        assertTrue(main.info.contains("  ✓ 1. Check Corners\n  ✗ 2. Check Closure"))
    }
}
