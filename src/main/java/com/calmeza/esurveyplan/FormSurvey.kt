/*
 * Lets the user edit the survey's header row and writes it back into the shared BizSurvey when OK
 * is pressed. onCreate takes the current survey row, or for a new record an empty row stamped with
 * the GE name, licence, region and subscriber values held by Init. It keeps a second copy as a
 * baseline and then builds the screen. Each spinner pick copies the text boxes into the row,
 * applies the pick and rebuilds the whole screen, so the dependent lists are always derived from
 * the row. Submit compares the row with the baseline to tell UpdateSurveyData which of tie point,
 * barangay and date changed.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner

/**
 * Survey information screen: edits a copy of the survey row of [App.bizSurvey] (extra newRecord
 * true starts from an empty row) and puts it back on OK.
 */
class FormSurvey : Activity() {
    private lateinit var biz: BizSurvey
    private lateinit var row: LinkedHashMap<String, String>
    private lateinit var original: LinkedHashMap<String, String>
    private lateinit var BoxSurveyName: EditText
    private lateinit var BoxSurveyOwner: EditText
    private lateinit var BoxGeFirm: EditText
    private lateinit var BoxSurveyDetails: EditText
    private lateinit var BoxSurveyDescription: EditText
    private lateinit var BoxSurveyDate: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no survey loaded the screen closes at once, and the return stops onCreate before
        // any lateinit field is set; onConfigurationChanged checks isInitialized because of this.
        biz = App.bizSurvey ?: run { finish(); return }
        val newRecord = intent.getBooleanExtra("newRecord", false)
        title = "eSurveyPlan - Survey Information"
        row = BizSurvey.NormalizeSurveyRow(if (newRecord) null else biz.survey)
        if (newRecord) {
            row["GeName"] = Init._geName
            row["GeLicense"] = Init._geLicense
            row["RegionId"] = Init._region
            row["SubscriberGuid"] = Init._subscriberId
        }
        // Snapshot taken before any edit; FormSurvey_Submit compares three fields of row against
        // it to decide what UpdateSurveyData must carry over.
        original = LinkedHashMap(row)
        BuildUi()
    }

    /**
     * The screen is rebuilt from scratch on every call and every value is read back from row, so
     * any typed text must be copied into row by ReadBoxes first or it is lost.
     */
    private fun BuildUi() {
        val lk = App.bizLookUp
        val root = vbox(padDp = 16)
        BoxSurveyName = box(root, "Survey Name").apply { setText(s(row, "SurveyName")) }
        BoxSurveyOwner = box(root, "Surveyed For").apply { setText(s(row, "SurveyOwner")) }
        // With no lookup loaded (bizLookUp null) every spinner offers only its blank entry.
        val prefixes = lk?.viewPlanPrefix ?: emptyList()
        // indexOfFirst gives -1 when the row's prefix is not in the list, and spinner maps -1 to
        // the blank entry at position 0.
        spinner(root, "Plan Prefix", prefixes.map { "${it.planPrefix} - ${it.description}" },
            prefixes.indexOfFirst { it.planPrefix == s(row, "PlanPrefix") }) {
            row["PlanPrefix"] = prefixes.getOrNull(it)?.planPrefix ?: ""
        }

        val provinces = lk?.viewProvince ?: emptyList()
        spinner(root, "Province", provinces.map { it.provinceName },
            provinces.indexOfFirst { dtEq(it.provinceId, s(row, "ProvinceId")) }) {
            row["ProvinceId"] = provinces.getOrNull(it)?.provinceId ?: ""
            // A new province clears municipality and barangay, since the old ones belong to
            // another province; the rebuild then lists the new province's municipalities.
            row["MunicipalityId"] = ""
            row["BarangayId"] = ""
        }
        // Derived from the row's ProvinceId at build time, and the pick handler below closes over
        // this same list, so the index it receives matches the entries shown.
        val municipalities = lk?.municipalitiesOf(s(row, "ProvinceId")) ?: emptyList()
        spinner(root, "Municipality", municipalities.map { it.municipalityName },
            municipalities.indexOfFirst { dtEq(it.municipalityId, s(row, "MunicipalityId")) }) {
            row["MunicipalityId"] = municipalities.getOrNull(it)?.municipalityId ?: ""
            row["BarangayId"] = ""
        }
        val barangays = lk?.barangaysOf(s(row, "MunicipalityId")) ?: emptyList()
        spinner(root, "Barangay", barangays.map { it.barangayName },
            barangays.indexOfFirst { dtEq(it.barangayId, s(row, "BarangayId")) }) {
            row["BarangayId"] = barangays.getOrNull(it)?.barangayId ?: ""
        }

        BoxSurveyDate = box(root, "Date Surveyed (yyyy-MM-dd)").apply {
            // A stored date that DateFromXml cannot read shows as an empty box.
            setText(BizSurvey.DateFromXml(s(row, "SurveyDate"))?.toString() ?: "")
        }

        val tiePoints = lk?.viewTiePoint ?: emptyList()
        // Matched by identity (===) below, so the current tie point is preselected only when
        // tiePoint returns the same object that viewTiePoint holds.
        val current = lk?.tiePoint(int(row, "TiePointId"))
        spinner(root, "Tie Point", tiePoints.map { it.tiePointName }, tiePoints.indexOfFirst { it === current }) {
            // The picked entry is looked up again by name; the blank entry or a failed lookup
            // leaves the row unchanged, so unlike the other spinners a blank pick does not clear
            // the tie point.
            val tp = tiePoints.getOrNull(it)?.let { t -> lk?.tiePointByName(t.tiePointName) } ?: return@spinner
            row["TiePointId"] = tp.tiePointId.toString()
            row["TiePointName"] = tp.tiePointName
            row["ProjectionTypeId"] = tp.ProjectionTypeId.toString()
            // Projection type 2 takes the PTM pair, 3 the PRS pair and any other value the LPCS
            // pair; for example, type 3 stores PRSNorthing and PRSEasting as TieNorthing and
            // TieEasting.
            val (n, e) = when (tp.ProjectionTypeId) {
                2 -> tp.PTMNorthing to tp.PTMEasting
                3 -> tp.PRSNorthing to tp.PRSEasting
                else -> tp.LPCSNorthing to tp.LPCSEasting
            }
            row["TieNorthing"] = decText(n)
            row["TieEasting"] = decText(e)
        }
        // Read-only, because these values only change through the Tie Point spinner.
        box(root, "Tie Northing", readOnly = true).setText(s(row, "TieNorthing"))
        box(root, "Tie Easting", readOnly = true).setText(s(row, "TieEasting"))

        BoxGeFirm = box(root, "GE Firm").apply { setText(s(row, "GeFirm")) }
        BoxSurveyDetails = box(root, "Survey Details").apply { setText(s(row, "SurveyDetails")) }
        BoxSurveyDescription = box(root, "Survey Description").apply { setText(s(row, "SurveyDescription")) }
        // Licence values are shown but not editable here.
        box(root, "GE Name", readOnly = true).setText(s(row, "GeName"))
        box(root, "GE License", readOnly = true).setText(s(row, "GeLicense"))
        box(root, "Region", readOnly = true).setText(s(row, "RegionId"))

        val okRow = hbox()
        okRow.addView(button("OK") { FormSurvey_Submit() }, weight())
        okRow.addView(button("Cancel") { finish() }, weight())
        root.addView(okRow, fill().apply { topMargin = dp(16) })

        // Replaces the previous content view, so each rebuild discards the old views together with
        // their listeners.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Captioned spinner with a blank first entry; a pick stores through [onPick] (index into
     * [items], -1 for the blank) and rebuilds the screen so the spinners below follow.
     */
    private fun spinner(parent: LinearLayout, caption: String, items: List<String>, selected: Int, onPick: (Int) -> Unit) {
        parent.addView(label(caption, 12f, color = Color.DKGRAY), fill().apply { topMargin = dp(6) })
        val sp = Spinner(this)
        // The blank entry at position 0 shifts every item by one, so list index i sits at spinner
        // position i + 1.
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("") + items)
        // A selected value of -1 (no match) lands on position 0, the blank entry.
        sp.setSelection(selected + 1)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The first event only echoes the selection shown.
                if (pos == selected + 1) return
                // The boxes are read before the pick so that typed text survives the rebuild.
                ReadBoxes()
                // Position 0 becomes -1, which the handlers turn into an empty id through
                // getOrNull.
                onPick(pos - 1)
                // The new spinners are built with selected matching the row, so their own first
                // event is skipped by the check above.
                BuildUi()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        parent.addView(sp, fill())
    }

    /** Copies the text boxes into the row; a date that does not parse leaves SurveyDate as it was. */
    private fun ReadBoxes() {
        row["SurveyName"] = BoxSurveyName.text.toString()
        row["SurveyOwner"] = BoxSurveyOwner.text.toString()
        row["GeFirm"] = BoxGeFirm.text.toString()
        row["SurveyDetails"] = BoxSurveyDetails.text.toString()
        row["SurveyDescription"] = BoxSurveyDescription.text.toString()
        val date = BizSurvey.DateFromXml(BoxSurveyDate.text.toString())
        // Only a date that parses and differs from the stored one is written back. An unchanged
        // date keeps its stored text and does not count as a change on submit, and an unreadable
        // entry keeps the old SurveyDate.
        if (date != null && date != BizSurvey.DateFromXml(s(row, "SurveyDate"))) row["SurveyDate"] = BizSurvey.DateToXml(date)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before BuildUi has run, for example when onCreate finished early, there are no boxes to
        // read.
        if (!::BoxSurveyName.isInitialized) return
        ReadBoxes()
        BuildUi()
    }

    private fun FormSurvey_Submit() {
        ReadBoxes()
        // The edited row becomes the first row of viewSurvey, and is added when the table is
        // empty.
        if (biz.viewSurvey.isEmpty()) biz.viewSurvey.add(row) else biz.viewSurvey[0] = row
        // The three flags say whether tie point, barangay and survey date differ from their values
        // when the screen opened.
        biz.UpdateSurveyData(
            row,
            s(row, "TiePointId") != s(original, "TiePointId"),
            s(row, "BarangayId") != s(original, "BarangayId"),
            s(row, "SurveyDate") != s(original, "SurveyDate")
        )
        // Set even when nothing changed, so OK always marks the survey as unsaved.
        biz.isDirty = true
        setResult(RESULT_OK)
        finish()
    }
}
