/*
 * Shows a survey's parcels on a map and runs six validation checks against a chosen base parcel
 * view and lot parcel view. onCreate looks up those views, and their corner detail views, by the
 * table names passed in the intent, and hands them to a FormValidateLogic that owns the map layers
 * and the check code. Four checks (along lines, corners, resultant, boundary) run on a background
 * thread through runWorker. The closure and area checks open dialogs that compute on the UI
 * thread. The workerBusy flag blocks taps, refresh, close and most keys until a background check
 * reports back. The whole UI is rebuilt on configuration changes, carrying over the progress text,
 * bar value and button enabled state.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.hypot

/**
 * Validation screen for a survey. The checks run on a background worker
 * ([FormValidateLogic.Worker_DoWork]); while it is busy the check buttons
 * are disabled.
 */
class FormValidate : Activity() {

    /**
     * Replaced on every buildUi call; lambdas that read this property at run time always reach the
     * current map.
     */
    private lateinit var MapControl: MapView

    private lateinit var ButtonCorners: Button

    private lateinit var ButtonArea: Button

    private lateinit var ButtonAdjacent: Button

    private lateinit var ButtonBoundary: Button

    private lateinit var ButtonAlongLines: Button

    private lateinit var ButtonClosure: Button

    private lateinit var ToolStripLabelProgress: TextView

    private lateinit var ToolStripBarProgress: ProgressBar

    private lateinit var logic: FormValidateLogic

    /**
     * Set true when a background check starts and false when its completion runs on the UI thread.
     * While true, map taps, Refresh, Close and non-Back keys are refused, and buildUi shows the
     * progress widgets.
     */
    @Volatile
    private var workerBusy = false

    /**
     * Holds the last value passed to setChecks, so that buttons recreated by buildUi keep the same
     * enabled state.
     */
    private var checksEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val biz = App.bizSurvey
        // Finishing here, before any lateinit field is set, is why onConfigurationChanged checks
        // that MapControl is initialized.
        if (biz == null) { finish(); return }

        val title = intent.getStringExtra("text").orEmpty()
        // The extras "base", "baseCorner", "lot" and "lotCorner" are table names; findParcel and
        // findDetail throw NoSuchElementException when no view's xmlTableName equals the given
        // name.
        logic = FormValidateLogic(
            biz,
            findParcel(biz, intent.getStringExtra("base")),
            findDetail(biz, intent.getStringExtra("baseCorner")),
            findParcel(biz, intent.getStringExtra("lot")),
            findDetail(biz, intent.getStringExtra("lotCorner")),
            title,
            App.distancePrecision
        )

        setTitle(title)

        // Map layer styles
        logic._mapDrawingBoundary.apply {
            outlineColor = LotColors.Mother
            strokeWidth = LotColors.MotherWidth
            labelColor = LotColors.Mother
        }
        logic._mapDrawingParcel.apply {
            outlineColor = LotColors.Sublot
            strokeWidth = LotColors.SublotWidth
            labelColor = LotColors.Sublot
        }
        // Scratch layer: opaque red lines and outlines, a red fill with alpha 0x66 so the map
        // shows through, and no labels.
        logic._mapDrawingScratch.apply {
            lineColor = 0xFFFF0000.toInt()
            strokeWidth = 3f
            pointRadius = 5f
            fillColor = 0x66FF0000
            outlineColor = 0xFFFF0000.toInt()
            showLabels = false
        }
        logic._mapDrawingPlot.apply {
            outlineColor = LotColors.Corner
            pointColor = LotColors.Corner
            pointRadius = 3f
            showLabels = false
        }

        buildUi()
        // Posted to the map's queue so the first drawing and zoom run after onCreate returns and
        // the new view is attached.
        MapControl.post { refreshDrawing() }
    }

    /**
     * Picks, among the four parcel views, the first whose xmlTableName equals name; findDetail
     * does the same over the four detail views.
     */
    private fun findParcel(biz: BizSurvey, name: String?) =
        listOf(biz.viewResultantLot, biz.viewMotherLot, biz.viewBoundaryLot, biz.viewBlockLot)
            .first { it.xmlTableName == name }

    private fun findDetail(biz: BizSurvey, name: String?) =
        listOf(biz.viewResultantLotDetail, biz.viewMotherLotDetail,
            biz.viewBoundaryLotDetail, biz.viewBlockLotDetail)
            .first { it.xmlTableName == name }

    // ================================ BUILD UI ================================

    private fun buildUi() {
        // Builds a fresh view tree and reassigns every widget field; called once from onCreate and
        // again on each configuration change.
        val root = vbox()
        // Two rows of three check buttons
        val h3 = hbox()
        ButtonCorners = button("1. Check Corners") { ButtonCorners_Click() }
        ButtonClosure = button("2. Check Closure") { ButtonClosure_Click() }
        ButtonArea = button("3. Check Area") { ButtonArea_Click() }
        listOf(ButtonCorners, ButtonClosure, ButtonArea).forEach { h3.addView(it, weight()) }
        val h4 = hbox()
        ButtonAlongLines = button("4. Check Along Lines") { ButtonAlongLines_Click() }
        ButtonAdjacent  = button("5. Check Resultant") { ButtonAdjacent_Click() }
        ButtonBoundary  = button("6. Check Boundary") { ButtonBoundary_Click() }
        listOf(ButtonAlongLines, ButtonAdjacent, ButtonBoundary).forEach { h4.addView(it, weight()) }
        root.addView(h3, fill())
        root.addView(h4, fill())

        // Each new MapView gets the same four layer objects from logic, so the drawn features
        // survive a rebuild.
        MapControl = MapView(this@FormValidate)
        MapControl.layers.addAll(listOf(
            logic._mapDrawingBoundary, logic._mapDrawingParcel,
            logic._mapDrawingScratch, logic._mapDrawingPlot
        ))
        MapControl.setTexts(logic._mapNewLabel)
        MapControl.setOnTap { wx, wy -> MapControl_MouseClick(wx, wy) }
        root.addView(MapControl, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Tool bar; progress text and value survive a rebuild
        val toolBar = hbox()
        toolBar.setPadding(dp(4), 0, dp(4), 0)
        toolBar.addView(button("Refresh") { ButtonRefresh_Click() }, wrap())
        // The old label text and bar value are read before the fields are replaced; on the first
        // build neither field is initialized, so "Action" and 0 are used.
        val action: CharSequence =
            if (::ToolStripLabelProgress.isInitialized) ToolStripLabelProgress.text else "Action"
        val pct = if (::ToolStripBarProgress.isInitialized) ToolStripBarProgress.progress else 0
        ToolStripLabelProgress = label("", 12f)
        ToolStripLabelProgress.text = action
        ToolStripLabelProgress.visibility = if (workerBusy) View.VISIBLE else View.GONE
        toolBar.addView(ToolStripLabelProgress, weight())
        ToolStripBarProgress = ProgressBar(this@FormValidate, null,
            android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = pct
            visibility = if (workerBusy) View.VISIBLE else View.GONE
        }
        toolBar.addView(ToolStripBarProgress,
            LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT))
        // A zero-width spacer with weight 1 pushes the Close button to the right end of the tool
        // bar.
        toolBar.addView(View(this@FormValidate), LinearLayout.LayoutParams(0, 1, 1f))
        toolBar.addView(button("Close") { ToolStripButtonClose_Click() }, wrap())
        root.addView(toolBar, fill())

        setContentView(root)
        // Reapplies the saved enabled state, so a rebuild during a background check keeps the
        // buttons disabled.
        setChecks(checksEnabled)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds only if onCreate got as far as building the UI.
        if (::MapControl.isInitialized) buildUi()
    }

    // ==================== MAP / DRAWING ====================

    private fun refreshDrawing() {
        // The check buttons are re-enabled unconditionally. Messages returned by the logic are
        // shown together, separated by blank lines.
        val missed = logic.RefreshDrawing()
        setChecks(true)
        MapControl.ZoomToExtents()
        if (missed.isNotEmpty()) Dialog.Show(this, missed.joinToString("\n\n"))
    }

    private fun setChecks(on: Boolean) {
        checksEnabled = on
        ButtonCorners.isEnabled = on; ButtonArea.isEnabled = on; ButtonAdjacent.isEnabled = on
        ButtonBoundary.isEnabled = on; ButtonAlongLines.isEnabled = on; ButtonClosure.isEnabled = on
    }

    // ===================== CHECK BUTTONS =====================
    private fun ButtonAlongLines_Click() = runWorker(1)
    /**
     * Worker codes: 1 along lines, 2 corners, 3 resultant, 4 boundary. The corners check first
     * rounds coordinates on the UI thread, before the worker starts.
     */
    private fun ButtonCorners_Click() { logic.RoundCoordinates(); runWorker(2) }
    private fun ButtonAdjacent_Click() = runWorker(3)
    private fun ButtonBoundary_Click() = runWorker(4)

    /**
     * Shows progress on the tool bar, disables the check buttons and runs the
     * check on a background thread; the result is reported when it is done.
     */
    private fun runWorker(check: Int) {
        ToolStripBarProgress.visibility = View.VISIBLE
        ToolStripLabelProgress.visibility = View.VISIBLE
        ToolStripBarProgress.progress = 0
        setChecks(false)
        workerBusy = true
        App.busy = true
        // The progress callback posts to the UI thread because widgets may only be touched there.
        // It reads the fields when it runs, so after a rebuild it updates the new widgets.
        Thread {
            val missed = try {
                logic.Worker_DoWork(check) { value, text ->
                    runOnUiThread {
                        ToolStripLabelProgress.text = text
                        ToolStripBarProgress.progress = value
                    }
                }
            } catch (ex: Exception) { ex.message ?: ex.toString() }
            runOnUiThread { worker_RunWorkerCompleted(missed) }
        }.start()
    }

    /**
     * Runs on the UI thread. It clears both busy flags, shows the result, hides the progress
     * widgets, re-enables the checks and redraws the map.
     */
    private fun worker_RunWorkerCompleted(missed: String) {
        workerBusy = false
        App.busy = false
        Dialog.Show(this, missed)
        ToolStripBarProgress.visibility = View.GONE
        ToolStripLabelProgress.visibility = View.GONE
        setChecks(true)
        MapControl.invalidate()
    }

    // ===================== CLOSURE / AREA BUTTONS =====================
    // These checks run synchronously on the UI thread.

    /** True when the base is the boundary and the lot is the mother lot. */
    private fun getConsolidation(): Boolean {
        if (logic._baseParcel.xmlTableName == "Boundary") {
            return logic._lotParcel.xmlTableName == "MotherLot"
        }
        return false
    }

    /**
     * The closure check runs on the lot parcel, except when the base is "Boundary" and the lot is
     * "MotherLot"; then it runs on the base parcel.
     */
    private fun ButtonClosure_Click() {
        if (!getConsolidation()) FormCheckClosure(logic._lotParcel, logic._lotParcelCorner)
        else FormCheckClosure(logic._baseParcel, logic._baseParcelCorner)
    }

    /**
     * The checks stay disabled until the area dialog's dismiss listener re-enables them. The
     * closure dialog neither disables nor re-enables them.
     */
    private fun ButtonArea_Click() {
        setChecks(false)
        if (!getConsolidation())
            FormCheckArea(logic._lotParcel, logic._lotParcelCorner, logic._baseParcel)
        else
            FormCheckArea(logic._baseParcel, logic._baseParcelCorner, logic._lotParcel)
    }

    // ===================== FormCheckClosure =====================

    /** Fills the closure table with one row per lot. */
    private fun fillTable(table: TableLayout, p: ViewParcel) {
        // Clears and refills the table, so Start can show the values ComputeClosure writes into
        // the rows.
        table.removeAllViews()
        table.addView(row(true, "Lot Number", "Block Number", "Area",
            "Length", "RepFraction", "VerifyClosure"))
        for (r in p.rows) {
            val rep = r.int("RepFraction")
            table.addView(row(false,
                r.s("LotNumber"), r.s("BlockNumber"),
                fmt(r.dec("Area"), "#,##0.00"), fmt(r.dec("Length"), "#,##0.00"),
                if (rep == 0) "" else rep.toString(),  // 0 is shown empty
                if (r.bool("VerifyClosure")) "✓" else ""
            ))
        }
    }

    private fun FormCheckClosure(lotParcel: ViewParcel, lotParcelCorner: ViewParcelDetail) {
        val d = android.app.Dialog(this)
        d.setTitle(" Calculate Closure")
        val content = vbox(8)
        val table = TableLayout(this@FormValidate)
        fillTable(table, lotParcel)
        // The table sits in a two-way scrolling container fixed at 360dp high.
        content.addView(grid(table), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(360)))
        val buttons = hbox()
        buttons.addView(button("Start") {
            // Runs synchronously, refills the table, shows the messages, then calls UpdateChecks
            // with 5; the area dialog uses 6.
            val missed = CheckClosure.ComputeClosure(logic.biz, lotParcel, lotParcelCorner)
            fillTable(table, lotParcel)
            Dialog.Show(this@FormValidate, missed)
            logic.biz.UpdateChecks(5)
        }, weight())
        buttons.addView(button("Close") { d.dismiss() }, weight())
        content.addView(buttons, fill())
        d.setContentView(content)
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        d.show()
    }

    // ===================== FormCheckArea =====================

    /** Fills the lot area table with one row per lot. */
    private fun fillLots(table: TableLayout, p: ViewParcel) {
        table.removeAllViews()
        table.addView(row(true, "Lot Number", "Block Number", "Area",
            "Computed Area", "VerifyArea"))
        for (r in p.rows) {
            table.addView(row(false,
                r.s("LotNumber"), r.s("BlockNumber"),
                fmt(r.dec("Area"), "#,##0.00"),
                if (r.s("ComputedArea").isEmpty()) ""
                else fmt(r.dec("ComputedArea"), "#,##0.00"),
                if (r.bool("VerifyArea")) "✓" else ""))
        }
    }

    private fun FormCheckArea(
        lotParcel: ViewParcel, lotParcelCorner: ViewParcelDetail, baseParcel: ViewParcel
    ) {
        val d = android.app.Dialog(this)
        d.setTitle(" Compare Area")
        val content = vbox(8)
        // Base lots — simple table
        val baseTable = TableLayout(this@FormValidate)
        baseTable.addView(row(true, "Lot Number", "Block Number", "Area"))
        for (r in baseParcel.rows)
            baseTable.addView(row(false, r.s("LotNumber"),
                r.s("BlockNumber"), fmt(r.dec("Area"), "#,##0.00")))
        content.addView(grid(baseTable), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(130)))

        // Both totals are summed once, when the dialog opens.
        val baseTotal = CheckArea.Sum(baseParcel)
        val lotTotal = CheckArea.Sum(lotParcel)
        content.addView(label("Base Area: ${fmt(baseTotal, "#,##0.00")}", 13f, bold = true), fill())

        val lotTable = TableLayout(this@FormValidate)
        fillLots(lotTable, lotParcel)
        content.addView(grid(lotTable), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)))
        // The red colour is decided only here, when the dialog opens; Start later updates the text
        // but not the colour.
        val labelLotArea = label("Lot Area: ${fmt(lotTotal, "#,##0.00")}", 13f, bold = true).apply {
            // Red when the totals differ at two decimals.
            if (roundDec(baseTotal, 2).compareTo(roundDec(lotTotal, 2)) != 0)
                setTextColor(0xFFFF0000.toInt())
        }
        content.addView(labelLotArea, fill())

        val buttons = hbox()
        buttons.addView(button("Start") {
            val (missed, total) = CheckArea.Start(logic.biz, lotParcel, lotParcelCorner)
            fillLots(lotTable, lotParcel)
            labelLotArea.text = "Lot Area: ${fmt(total, "#,##0.00")}"
            Dialog.Show(this@FormValidate, missed)
            logic.biz.UpdateChecks(6)
        }, weight())
        buttons.addView(button("Close") { d.dismiss() }, weight())
        content.addView(buttons, fill())
        d.setContentView(content)
        // Pairs with the setChecks(false) in ButtonArea_Click, and redraws the map after the area
        // computation.
        d.setOnDismissListener { MapControl.invalidate(); setChecks(true) }
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        d.show()
    }

    /**
     * US symbols fix the separators (comma for grouping, period for decimals) whatever the device
     * locale. With HALF_UP and "#,##0.00", a BigDecimal of 1234.565 formats as "1,234.57".
     */
    private fun fmt(v: BigDecimal, pattern: String): String {
        val f = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
        f.roundingMode = RoundingMode.HALF_UP
        return f.format(v)
    }

    // ============================ TABLE HELPERS ============================

    private fun row(header: Boolean, vararg cells: String) = TableRow(this).apply {
        if (header) setBackgroundColor(0xFFE0E0E0.toInt())
        for (c in cells) addView(TextView(this@FormValidate).apply {
            text = c; textSize = 13f; setTextColor(0xFF000000.toInt())
            setPadding(dp(6), dp(3), dp(6), dp(3))
            if (header) setTypeface(typeface, Typeface.BOLD)
            if (!header && c.matches(Regex("^-?[\\d,]+(\\.\\d+)?\$")))
                gravity = Gravity.END
        })
    }

    /**
     * Wraps the table in a horizontal scroll inside a vertical scroll, so wide or long tables
     * scroll both ways.
     */
    private fun grid(table: TableLayout): View {
        val v = ScrollView(this)
        val h = HorizontalScrollView(this)
        h.addView(table)
        v.addView(h)
        return v
    }

    // ============== MapControl_MouseClick + refresh ==============

    private fun MapControl_MouseClick(x: Double, y: Double) {
        if (workerBusy) {
            Dialog.ShowWarning(this, "Not Allowed. System has still pending process.")
            return
        }
        // The hit radius is 16dp converted to world units, but never below 0.5 world units. For
        // example, at 0.01 world units per pixel and 32 pixels for 16dp, 0.32 is raised to 0.5.
        val px = MapControl.worldPerPixel * dp(16)
        // A tap near a plot label shows its lot number
        logic._mapDrawingPlot.featureDataTable.firstOrNull {
            // A labelPosX of 0.0 is treated as having no label. When several labels are in range,
            // the first in the table wins.
            it.labelPosX != 0.0 &&
                hypot(it.labelPosX - x, it.labelPosY - y) <= maxOf(px, 0.5)
        }?.let { Dialog.Show(this, it.lotNumber); return }
        // Otherwise show the points of the tapped parcel, or clear them
        val found = logic.ParcelAt(x, y)
        // A tap on empty map clears the shown parcel points.
        if (found != null) logic.ShowParcelPoints(found.blockNumber, found.lotNumber)
        else logic.ShowParcelPoints()
        MapControl.invalidate()
    }

    private fun ButtonRefresh_Click() {
        if (workerBusy) {
            Dialog.ShowWarning(this, "Not Allowed. System has still pending process.")
            return
        }
        refreshDrawing()
    }

    private fun ToolStripButtonClose_Click() {
        // Does nothing while a background check is running; otherwise it returns RESULT_OK and
        // closes.
        if (!workerBusy) { setResult(RESULT_OK); finish() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = ToolStripButtonClose_Click()

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While working, swallow every key but Back; Back does not close while busy.
        if (workerBusy && keyCode != KeyEvent.KEYCODE_BACK) return true
        return super.onKeyDown(keyCode, event)
    }
}
