/*
 * Main console screen: it redirects to FormUser when no one is logged in, otherwise builds two
 * rows of file and query buttons, a status line, a scrolling survey summary and a map, then loads
 * lookup data for the licensed region. Menu clicks check the shared App.busy flag, then launch a
 * survey form, a validation form or the system document picker. Results come back through
 * onActivityResult and are dispatched by request code. Open and save run on a worker thread that
 * posts back to the UI thread, clears App.busy and calls RefreshMap, which recomputes button
 * states, the summary text and the map layers from App and Init state.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

/**
 * The console (FormMain): file menu buttons, status line, survey summary and map.
 *
 *  - menu items are always-visible flat Buttons;
 *  - the survey summary is shown in a `TextView`;
 *  - rendering happens in the `MapView` Canvas control;
 *  - file IO goes through SAF (`OpenDocument` / `CreateDocument`) + `ContentResolver`;
 *  - long-running Read / Write run on a background `Thread` with UI posts, plus the `busy` gate.
 */
class FormMain : Activity() {

    /**
     * Request codes tell onActivityResult which launched activity returned; each code maps to
     * exactly one branch there.
     */
    companion object {
        // onActivityResult request codes
        const val REQ_NEW_SURVEY = 10
        const val REQ_OPEN = 11
        /**
         * Save As and a first Save of an unnamed survey both use this code, so the follow-up
         * action travels separately in afterSave.
         */
        const val REQ_SAVE_AS = 12
        const val REQ_VALIDATE = 13
        const val REQ_EDIT_SURVEY = 14
    }

    // ---- UI (members; panels are rebuilt on orientation change) ----
    private lateinit var NewToolStripMenuItem: Button
    /**
     * Every BuildUi call reassigns these fields, so handlers always reach the views that are
     * currently on screen.
     */
    private lateinit var OpenToolStripMenuItem: Button
    private lateinit var CloseToolStripMenuItem: Button
    private lateinit var SaveToolStripMenuItem: Button
    private lateinit var SaveAsToolStripMenuItem: Button
    private lateinit var SurveyInfoMenuItem: Button
    private lateinit var ValidateToolStripMenuItem: Button
    private lateinit var ToolStripStatusLabel: TextView
    private lateinit var info: TextView
    private lateinit var map: MapView

    /**
     * Holds the prefix that SetProgressSubStatus reuses, e.g. "Opening a.xml" plus a sub-step
     * gives "Opening a.xml - Reading .xml file".
     */
    private var _mainStatus = ""
    /**
     * Continuation kept across the document-picker round trip: SaveXml sets it when there is no
     * target file, and REQ_SAVE_AS takes it exactly once.
     */
    private var afterSave: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a login the activity finishes before BuildUi runs, so no lateinit view is ever
        // set; the later guards on info rely on this.
        if (!Init.isLoggedIn) {
            startActivity(Intent(this, FormUser::class.java))
            finish()
            return
        }
        // RefreshMap replaces this title with the file name once a named file is open.
        title = "LAMS eSurveyPlan 2.4 Licensed to ${Init._geName}"
        // BuildUi must run first, because FormMain_Load writes to the status label and RefreshMap
        // reads info and map.
        BuildUi()
        FormMain_Load()
    }

    // ---------------- UI construction ----------------

    private fun BuildUi() {
        // Rebuilds the entire view tree from scratch; it runs at creation and again on every
        // configuration change.
        val root = vbox()

        // row 1: the five file operations share the width equally (weight 1)
        val fileRow = hbox()
        NewToolStripMenuItem = menuButton("New") { NewToolStripMenuItem_Click() }
        OpenToolStripMenuItem = menuButton("Open..") { OpenToolStripMenuItem_Click() }
        CloseToolStripMenuItem = menuButton("Close") { CloseToolStripMenuItem_Click() }
        SaveToolStripMenuItem = menuButton("Save") { SaveToolStripMenuItem_Click() }
        SaveAsToolStripMenuItem = menuButton("Save As") { SaveAsToolStripMenuItem_Click() }
        for (b in listOf(NewToolStripMenuItem, OpenToolStripMenuItem,
                         CloseToolStripMenuItem, SaveToolStripMenuItem, SaveAsToolStripMenuItem)) {
            fileRow.addView(b, weight())
        }

        // row 2: Survey Information gets more weight; Validate opens a popup of modes; then Exit.
        val queryRow = hbox()
        SurveyInfoMenuItem = menuButton("Survey Information") { SurveyInfoMenuItem_Click() }
        // The Validate click receives the button itself, which anchors the popup menu under it.
        ValidateToolStripMenuItem = menuButton("Validate ") { anchor -> ValidateMenu(anchor) }
        // With weights 2 : 1.2 : 1, Survey Information takes 2/4.2, about 48%, of the row width.
        queryRow.addView(SurveyInfoMenuItem, weight(2f))
        queryRow.addView(ValidateToolStripMenuItem, weight(1.2f))
        val exitBtn = menuButton("Exit") { ExitToolStripMenuItem_Click() }
        queryRow.addView(exitBtn, weight(1f))

        root.addView(fileRow, fill())
        root.addView(queryRow, fill())

        // status line
        val status = if (::ToolStripStatusLabel.isInitialized) ToolStripStatusLabel.text else "Application Status"
        ToolStripStatusLabel = label("", 12f, color = Color.DKGRAY)
        ToolStripStatusLabel.text = status
        ToolStripStatusLabel.setPadding(dp(8), 0, dp(8), dp(4))
        root.addView(ToolStripStatusLabel, fill())

        // info panel + map; side-by-side in landscape, stacked in portrait
        info = label("", 13f)
        info.setPadding(dp(8), dp(4), dp(8), dp(4))
        val infoScroll = ScrollView(this).apply { addView(info) }
        map = MapView(this)

        // Orientation is read only at build time; both layouts split the space between info and
        // map in a 1 : 1.2 ratio, giving the map about 55%.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val body = hbox()
            body.addView(infoScroll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            body.addView(map, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.2f))
            root.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            root.addView(infoScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(map, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.2f))
        }
        setContentView(root)
    }

    // Single-line + small text so five buttons fit side by side in one row.
    private fun menuButton(text: String, onClick: (View) -> Unit): Button {
        // Zeroing both minimum widths lets weighted layout shrink buttons below the platform
        // default, and maxLines = 1 stops labels from wrapping.
        return button(text, onClick).apply {
            minWidth = 0; minimumWidth = 0
            textSize = 13f
            maxLines = 1
            setPadding(dp(4), paddingTop, dp(4), paddingBottom)
        }
    }

    /**
     * Android delivers this callback only for changes the manifest declares as handled; the new
     * views start empty, so RefreshMap repopulates them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // only after the main UI exists
        if (!::info.isInitialized) return
        BuildUi()
        RefreshMap()
    }

    // ---------------- lifecycle ----------------

    private fun FormMain_Load() {
        // reload lookup when the region changed (or not yet loaded)
        if (App.bizLookUp == null || App.lookupRegion != Init._region) {
            // The lookup is reloaded when it is missing or was loaded for another region; a failed
            // load leaves it null, so the next creation tries again.
            SetProgressBar(true, "Loading lookup data...")
            App.busy = true
            Thread {
                // Any exception during loading becomes a null lookup; the fault dialog below
                // reports it.
                val lk = try { BizLookup.load(this, Init._region) } catch (e: Exception) { null }
                runOnUiThread {
                    App.busy = false
                    App.bizLookUp = lk
                    App.lookupRegion = Init._region
                    SetProgressBar(false)
                    // trimStart('0') shows a region code such as "04" as "4".
                    if (lk == null) Dialog.ShowFault(this, "Region ${Init._region.trimStart('0')}'s Lookup File not found.")
                    RefreshMap()
                }
            }.start()
        } else {
            ToolStripStatusLabel.text = "Ready"
            RefreshMap()
        }
    }

    /**
     * Redraws after returning from FormSurvey or FormValidate; the guard covers the login
     * redirect, where no UI was built.
     */
    override fun onResume() {
        super.onResume()
        if (::info.isInitialized) RefreshMap()
    }

    // ---------------- enable / status ----------------

    private fun EnableMenu() {
        // Without a file open only New and Open are enabled; with one open, the five operations on
        // it are enabled. A busy state disables all seven. Exit is never disabled here, and its
        // handler checks the busy state instead.
        val open = App.consoleOpen
        val free = !App.busy
        NewToolStripMenuItem.isEnabled = free && !open
        OpenToolStripMenuItem.isEnabled = free && !open
        CloseToolStripMenuItem.isEnabled = free && open
        SaveAsToolStripMenuItem.isEnabled = free && open
        SaveToolStripMenuItem.isEnabled = free && open
        ValidateToolStripMenuItem.isEnabled = free && open
        SurveyInfoMenuItem.isEnabled = free && open
    }

    private fun SetProgressBar(isShow: Boolean, s: String = "") {
        // An empty message means "Ready"; menu states are refreshed only once the buttons exist.
        ToolStripStatusLabel.text = if (s == "") "Ready" else s
        if (::NewToolStripMenuItem.isInitialized) EnableMenu()
    }

    private fun SetProgressSubStatus(s: String) {
        ToolStripStatusLabel.text = "${_mainStatus} - $s"
    }

    private fun IsBusy() = App.busy

    // ---------------- New ----------------

    private fun NewToolStripMenuItem_Click() {
        App.xmlFile = null
        App.xmlFileName = ""
        App.bizSurvey = BizSurvey()
        startActivityForResult(Intent(this, FormSurvey::class.java).putExtra("newRecord", true), REQ_NEW_SURVEY)
    }

    private fun LoadFormConsole() {
        val b = App.bizSurvey ?: return
        if (!App.consoleOpen) {
            val surveyName = b.survey?.let { s(it, "SurveyName") } ?: ""
            if (surveyName.isNotEmpty()) App.consoleOpen = true
        }
        RefreshMap()
    }

    // ---------------- Open ----------------

    private fun OpenToolStripMenuItem_Click() {
        // Rejects the request while a background read or write holds App.busy.
        if (IsBusy()) { Dialog.ShowWarning(this, "Not Allowed. System has still pending process."); return }
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            // The persistable grant allows takePersistableUriPermission in OpenXml, so Save can
            // later overwrite the same document without asking again.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        startActivityForResult(i, REQ_OPEN)
    }

    private fun OpenXml(uri: Uri) {
        // The status forces an .xml suffix: "plan.XML" shows as "Opening plan.xml", and "plan"
        // with no dot also shows as "Opening plan.xml".
        val fileName = displayName(uri)
        _mainStatus = "Opening ${fileName.substringBeforeLast('.')}.xml"
        SetProgressBar(true, _mainStatus)
        App.busy = true; EnableMenu()
        Thread {
            var biz: BizSurvey? = null
            try {
                runOnUiThread { SetProgressSubStatus("Reading .xml file") }
                // A null stream throws at !!, and a parse error throws inside read; both end in
                // the "Invalid DLSD file." fault below.
                val bs = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                biz = BizSurvey(DlsdXml.read(bs))
            } catch (e: Exception) { biz = null }
            // A val snapshot of the captured var lets the UI lambda smart-cast it to non-null.
            val ok = biz
            runOnUiThread {
                App.busy = false
                if (ok == null) {
                    SetProgressBar(false)
                    Dialog.ShowFault(this, "Invalid DLSD file.")
                    return@runOnUiThread
                }
                SetProgressSubStatus("Writing to memory")
                val msgs = arrayListOf<String>()
                // AfterLoad and the region check run before the license values overwrite RegionId,
                // so the comparison uses the file's own region.
                val loadMessages = ok.AfterLoad()
                if (ok.survey?.let { s(it, "RegionId") } != Init._region)
                    // The leading "!" makes showChain display this message as a fault.
                    msgs.add("!The selected DLSD file is not in the region defined in the license file. \r\n" +
                        "Location and other information may not display correctly.")
                // Replace the file-meta values (GeLicense / GeName / RegionId) from the XML with the
                // current session's license values.
                ok.survey?.let {
                    it["GeLicense"] = Init._geLicense
                    it["GeName"] = Init._geName
                    it["RegionId"] = Init._region
                }
                msgs.addAll(loadMessages)
                App.bizSurvey = ok
                App.xmlFile = uri
                App.xmlFileName = fileName
                // If the permission cannot be kept, the open still succeeds for this session.
                try { contentResolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (e: Exception) {}
                SetProgressSubStatus("Finalizing")
                // The console opens only when the survey has a non-empty SurveyName; a file
                // without one loads but leaves the console closed.
                LoadFormConsole()
                SetProgressBar(false)
                showChain(msgs)
            }
        }.start()
    }

    /** Show the message chain sequentially; entries starting with "!" are shown as faults. */
    private fun showChain(messages: List<String>, then: (() -> Unit)? = null) {
        // Each dialog's dismissal callback shows the next one, so messages appear one at a time
        // and then runs after the last. For ["!A", "B"]: fault "A", then info "B", then then.
        if (messages.isEmpty()) { then?.invoke(); return }
        val m = messages[0]; val rest = messages.drop(1)
        if (m.startsWith("!")) Dialog.ShowFault(this, m.substring(1)) { showChain(rest, then) }
        else Dialog.Show(this, m) { showChain(rest, then) }
    }

    // ---------------- Close / Save / Save As ----------------

    private fun CloseToolStripMenuItem_Click() {
        if (IsBusy()) { Dialog.ShowWarning(this, "Not Allowed. System has still pending process."); return }
        // Closing clears the file target and the console flag but keeps App.bizSurvey.
        val proceed = {
            App.xmlFile = null; App.xmlFileName = ""
            App.consoleOpen = false
            RefreshMap()
            Unit
        }
        // Yes validates and then saves, closing only after a successful write; a validation error
        // keeps the survey open; No closes without saving.
        if (App.bizSurvey?.isDirty == true) {
            Dialog.ShowQuestion(this, "Save changes?", true, {
                val err = App.bizSurvey?.ValidateRequiredInformation(App.bizLookUp)
                if (err != null) Dialog.ShowFault(this, err) else SaveXml(proceed)
            }, proceed)
        } else proceed()
    }

    private fun SaveToolStripMenuItem_Click() {
        if (IsBusy()) { Dialog.ShowWarning(this, "Not Allowed. System has still pending process."); return }
        // If there is no survey, err is null and SaveXml proceeds; WriteXml then returns without
        // doing anything.
        val err = App.bizSurvey?.ValidateRequiredInformation(App.bizLookUp)
        if (err != null) Dialog.ShowFault(this, err) else SaveXml(null)
    }

    private fun SaveAsToolStripMenuItem_Click() {
        if (IsBusy()) { Dialog.ShowWarning(this, "Not Allowed. System has still pending process."); return }
        val err = App.bizSurvey?.ValidateRequiredInformation(App.bizLookUp)
        if (err != null) { Dialog.ShowFault(this, err); return }
        // Clears any continuation left by an earlier cancelled Save, so nothing unrelated runs
        // after this write.
        afterSave = null
        PickSaveFile()
    }

    private fun SaveXml(then: (() -> Unit)?) {
        val target = App.xmlFile
        // With no known file, the continuation waits in afterSave until the picker returns;
        // otherwise the survey is written in place.
        if (target == null) { afterSave = then; PickSaveFile() } else WriteXml(target, then)
    }

    private fun PickSaveFile() {
        val surveyName = App.bizSurvey?.survey?.let { s(it, "SurveyName") } ?: ""
        // Replaces file-name-reserved characters with "_": "Lot 1/2" suggests "Lot 1_2.xml", and
        // an empty name suggests "Dlsd.xml".
        val baseName = surveyName.ifEmpty { "Dlsd" }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "text/xml"
            putExtra(Intent.EXTRA_TITLE, "$baseName.xml")
        }
        startActivityForResult(i, REQ_SAVE_AS)
    }

    private fun WriteXml(uri: Uri, then: (() -> Unit)?) {
        // Serializes the survey on a worker thread under the busy gate. On success it clears the
        // dirty flag, retargets App.xmlFile so later Saves overwrite this document, and runs then.
        // On failure it keeps the survey dirty and skips then, so Close or Exit do not discard
        // unsaved work.
        val biz = App.bizSurvey ?: return
        val fileName = displayName(uri)
        _mainStatus = "Saving $fileName"
        SetProgressBar(true, _mainStatus)
        App.busy = true; EnableMenu()
        Thread {
            var error: String? = null
            try {
                runOnUiThread { SetProgressSubStatus("Writing to xml file") }
                val bytes = DlsdXml.write(biz.doc, BizSurvey.tableOrder)
                // "wt" truncates; fall back to "w" where the provider does not support it
                val stream = try {
                    contentResolver.openOutputStream(uri, "wt")
                } catch (e: Exception) {
                    contentResolver.openOutputStream(uri, "w")
                }
                // A null stream throws at !!, and the catch below reports it like any other write
                // error.
                stream!!.use { it.write(bytes) }
            } catch (e: Exception) { error = e.message ?: e.toString() }
            val err = error
            runOnUiThread {
                App.busy = false
                SetProgressBar(false)
                if (err != null) Dialog.ShowFault(this, err)
                else {
                    biz.isDirty = false
                    App.xmlFile = uri
                    App.xmlFileName = fileName
                    ToolStripStatusLabel.text = "Saved $fileName"
                    then?.invoke()
                }
                // Runs on both outcomes, re-enabling menus and updating the red "(not saved)"
                // marker.
                RefreshMap()
            }
        }.start()
    }

    // ---------------- Exit / back ----------------

    private fun ExitToolStripMenuItem_Click() {
        if (IsBusy()) { Dialog.ShowWarning(this, "Not Allowed. System has still pending process."); return }
        // finishAffinity closes every activity in this task after the shared survey state is
        // cleared.
        val quit = { App.consoleOpen = false; App.bizSurvey = null; App.xmlFile = null; finishAffinity() }
        // The save prompt appears only when a survey is open and dirty; otherwise the app quits at
        // once.
        if (App.consoleOpen && App.bizSurvey?.isDirty == true) {
            Dialog.ShowQuestion(this, "Save changes?", true, {
                val err = App.bizSurvey?.ValidateRequiredInformation(App.bizLookUp)
                if (err != null) Dialog.ShowFault(this, err) else SaveXml(quit)
            }, quit)
        } else quit()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = ExitToolStripMenuItem_Click()

    private fun SurveyInfoMenuItem_Click() {
        // Opens FormSurvey on the current survey; the result only triggers a redraw.
        startActivityForResult(Intent(this, FormSurvey::class.java).putExtra("newRecord", false), REQ_EDIT_SURVEY)
    }

    // ---------------- Validate submenu ----------------

    /**
     * The Validate submenu, dispatched by itemId:
     * 1 Resultant Lots · 2 Consolidation Boundary · 3 Block Lots · 4 Block – Resultant Lots.
     */
    private fun ValidateMenu(anchor: View) {
        // The fourth add argument fixes the display order; item ids 1 to 4 select the handler
        // below.
        val pm = PopupMenu(this, anchor)
        pm.menu.add(0, 1, 0, "Resultant Lots")
        pm.menu.add(0, 2, 1, "Consolidation Boundary")
        pm.menu.add(0, 3, 2, "Block Lots")
        pm.menu.add(0, 4, 3, "Block - Resulutant Lots")
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> ResultantLotsToolStripMenuItem_Click()
                2 -> ConsolidationBoundaryToolStripMenuItem_Click()
                3 -> BlocksToolStripMenuItem_Click()
                4 -> BlocksResulutantLotsToolStripMenuItem_Click()
            }
            true
        }
        pm.show()
    }

    private fun FormValidate(base: ViewParcel, baseCorner: ViewParcelDetail, lot: ViewParcel, lotCorner: ViewParcelDetail, text: String) {
        // Only the table names and a caption travel as string extras; REQ_VALIDATE leads only to a
        // redraw.
        startActivityForResult(
            Intent(this, FormValidate::class.java)
                .putExtra("base", base.xmlTableName).putExtra("baseCorner", baseCorner.xmlTableName)
                .putExtra("lot", lot.xmlTableName).putExtra("lotCorner", lotCorner.xmlTableName)
                .putExtra("text", text),
            REQ_VALIDATE
        )
    }

    private fun ResultantLotsToolStripMenuItem_Click() {
        val b = App.bizSurvey ?: return
        // The base is boundary lots when any exist, otherwise mother lots; with 0 boundary rows
        // the resultant lots are checked against mother lots.
        if (b.viewBoundaryLot.count <= 0)
            FormValidate(b.viewMotherLot, b.viewMotherLotDetail, b.viewResultantLot, b.viewResultantLotDetail, "Resultant Lot")
        else
            FormValidate(b.viewBoundaryLot, b.viewBoundaryLotDetail, b.viewResultantLot, b.viewResultantLotDetail, "Resultant Lot")
    }

    private fun ConsolidationBoundaryToolStripMenuItem_Click() {
        val b = App.bizSurvey ?: return
        // Checks the mother lots against the boundary; a survey without boundary lots gets a fault
        // instead.
        if (b.viewBoundaryLot.count > 0)
            FormValidate(b.viewBoundaryLot, b.viewBoundaryLotDetail, b.viewMotherLot, b.viewMotherLotDetail, "Consolidation Boundary")
        else Dialog.ShowFault(this, "No Consolidation Boudary Found.")
    }

    private fun BlocksToolStripMenuItem_Click() {
        val b = App.bizSurvey ?: return
        // Needs at least one block lot; the base is chosen the same way as for resultant lots.
        if (b.viewBlockLot.count > 0) {
            if (b.viewBoundaryLot.count > 0)
                FormValidate(b.viewBoundaryLot, b.viewBoundaryLotDetail, b.viewBlockLot, b.viewBlockLotDetail, "Blocks")
            else
                FormValidate(b.viewMotherLot, b.viewMotherLotDetail, b.viewBlockLot, b.viewBlockLotDetail, "Blocks")
        } else Dialog.ShowFault(this, "No Block Lots Found.")
    }

    private fun BlocksResulutantLotsToolStripMenuItem_Click() {
        val b = App.bizSurvey ?: return
        // Checks resultant lots against block lots, so at least one block lot must exist.
        if (b.viewBlockLot.count > 0)
            FormValidate(b.viewBlockLot, b.viewBlockLotDetail, b.viewResultantLot, b.viewResultantLotDetail, "Block - Resultant Lots")
        else Dialog.ShowFault(this, "No Block Lots Found.")
    }

    // ---------------- activity result dispatch ----------------

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The result code is ignored, so even a cancelled New passes through LoadFormConsole.
            REQ_NEW_SURVEY -> LoadFormConsole()
            REQ_OPEN -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) OpenXml(uri)
            }
            REQ_SAVE_AS -> {
                // afterSave is taken and cleared before the result check, so a cancelled picker
                // drops the continuation and a pending Close or Exit does not happen.
                val cb = afterSave; afterSave = null
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) WriteXml(uri, cb)
            }
            REQ_VALIDATE, REQ_EDIT_SURVEY -> RefreshMap()
        }
    }

    // ---------------- rendering ----------------

    private fun RefreshMap() {
        // Central redraw: it updates menu states, clears every layer and text, then shows either
        // the license summary or the survey summary plus its parcels.
        EnableMenu()
        val b = App.bizSurvey
        map.layers.clear()
        map.texts = emptyList()
        if (!App.consoleOpen || b == null) {
            val ge = Init._geName; val lic = Init._geLicense; val region = Init._region
            val lk = App.bizLookUp
            // Lookup counts are appended only when a lookup is loaded.
            val lookInfo = if (lk == null) "" else
                "\nLookup: ${lk.viewProvince.size} provinces, ${lk.viewMunicipality.size} municipalities, " +
                    "${lk.viewBarangay.size} barangays, ${lk.viewTiePoint.size} tie points"
            info.text = "No DLSD open.\n\nFile > New to start a survey, or Open.. to load a DLSD file (*.xml).\n\n" +
                "License: $ge ($lic), region $region$lookInfo"
            this.title = "LAMS eSurveyPlan 2.4 Licensed to $ge"
            map.invalidate()
            return
        }
        // The title shows the file name when known, otherwise the licensee.
        this.title = if (App.xmlFileName == "") "LAMS eSurveyPlan 2.4 Licensed to ${Init._geName}" else App.xmlFileName
        info.text = Summary(b)

        // Four layers are added in this order, each with its own color and stroke width;
        // ZoomToExtents then fits the view to them.
        addLayer("MotherLot", b.viewMotherLot, LotColors.Mother, LotColors.MotherWidth)
        addLayer("Boundary", b.viewBoundaryLot, LotColors.Mother, LotColors.MotherWidth)
        addLayer("BlockLot", b.viewBlockLot, LotColors.Block, 2.5f)
        addLayer("ResultantLot", b.viewResultantLot, LotColors.Sublot, LotColors.SublotWidth)
        map.ZoomToExtents()
    }

    private fun addLayer(name: String, t: ViewParcel, color: Int, width: Float) {
        // Rows whose Parcel text is not valid WKT are skipped silently; each added shape carries
        // its lot and block numbers and its ParcelId.
        val layer = MapDrawing(name, true)
        layer.outlineColor = color
        layer.labelColor = color
        layer.strokeWidth = width
        for (r in t.rows) {
            val g = Wkt.tryParse(s(r, "Parcel")) ?: continue
            layer.Add(s(r, "LotNumber"), s(r, "BlockNumber"), g, int(r, "ParcelId"))
        }
        map.layers.add(layer)
    }

    /** Rich survey summary (incl. the red "(not saved)"). */
    private fun Summary(biz: BizSurvey): CharSequence {
        // A missing survey map gives blank values for every field; without a lookup, names are
        // blank but codes still appear in brackets.
        val b = biz.survey ?: LinkedHashMap()
        val lk = App.bizLookUp
        val sb = SpannableStringBuilder()
        fun line(label: String, value: String) { appendLabeledLine(sb, label, value) }

        line("Survey Name", s(b, "SurveyName"))
        line("Surveyed For", s(b, "SurveyOwner"))
        val prov = lk?.province(s(b, "ProvinceId"))?.provinceName ?: ""
        line("Province", "$prov  [${s(b, "ProvinceId")}]")
        val mun = lk?.municipality(s(b, "MunicipalityId"))?.municipalityName ?: ""
        line("Municipality", "$mun  [${s(b, "MunicipalityId")}]")
        val bgy = lk?.barangay(s(b, "BarangayId"))?.barangayName ?: ""
        line("Barangay", "$bgy  [${s(b, "BarangayId")}]")
        line("Tie Point", "${s(b, "TiePointName")}  [${s(b, "TiePointId")}]  " +
            "N ${s(b, "TieNorthing")}  E ${s(b, "TieEasting")}")
        // An unparseable SurveyDate gives an empty value.
        line("Date Surveyed", BizSurvey.DateFromXml(s(b, "SurveyDate"))?.toString() ?: "")
        line("GE", "${s(b, "GeName")}  (${s(b, "GeLicense")}), region ${s(b, "RegionId")}")
        line("Lots", "MotherLot ${biz.viewMotherLot.count}, ResultantLot ${biz.viewResultantLot.count}, " +
            "Boundary ${biz.viewBoundaryLot.count}, BlockLot ${biz.viewBlockLot.count}")
        // The red marker is shown only while the survey has unsaved changes.
        if (biz.isDirty) appendColored(sb, "(not saved)\n", 0xFFFF0000.toInt())

        sb.append('\n'); appendBold(sb, "Pre-validation (six steps)\n")
        // Step numbers do not match flag numbers: step 1 reads CheckFlag2, and step 4 "Check Along
        // Lines" reads CheckFlag1.
        val checks = listOf(
            "1. Check Corners" to 2, "2. Check Closure" to 5, "3. Check Area" to 6,
            "4. Check Along Lines" to 1, "5. Check Resultant" to 3, "6. Check Boundary" to 4)
        var checkedCount = 0
        for ((text, flag) in checks) {
            val passed = bool(b, "CheckFlag$flag")
            if (passed) checkedCount++
            appendColored(sb, if (passed) "  ✓ " else "  ✗ ", if (passed) 0xFF2E7D32.toInt() else 0xFFFF0000.toInt())
            sb.append(text).append('\n')
        }
        // Any failed step shows the red reminder; for example, 5 of 6 passed still shows it.
        if (checkedCount < 6)
            appendColored(sb, "Please use the six (6) steps of the pre-validation process in the latest version of eSurveyPlan\n" +
                "to ensure the correctness of the prepared survey returns before submission.\n", 0xFFFF0000.toInt())
        return sb
    }

    private fun appendBold(sb: SpannableStringBuilder, text: String) {
        // The span covers exactly the appended text; EXCLUSIVE_EXCLUSIVE keeps later appends from
        // inheriting the style.
        val s = sb.length; sb.append(text); sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    private fun appendColored(sb: SpannableStringBuilder, text: String, color: Int) {
        val s = sb.length; sb.append(text); sb.setSpan(ForegroundColorSpan(color), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    private fun appendLabeledLine(sb: SpannableStringBuilder, label: String, value: String) {
        appendBold(sb, "$label: "); sb.append(value).append('\n')
    }
}
