/*
 * Holds a survey document made of named tables of string rows and keeps its survey header and
 * parcel tables consistent with each other. Parcel tables are reached through views, each paired
 * with a detail view of corner rows. After a load, AfterLoad keeps a single survey row, builds
 * missing parcel polygons from corner rows, then numbers the parcels whose geometry parses.
 * ValidateRequiredInformation makes sure a survey row exists and checks its location and license
 * fields against the login values, while UpdateSurveyData copies edited header values down into
 * the parcel tables.
 */
package com.calmeza.esurveyplan

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class BizSurvey(val doc: DlsdDocument = DlsdDocument()) {

    companion object {
        /**
         * Names of the fifteen document tables in a fixed order.
         */
        val tableOrder = listOf(
            "Survey", "ResultantLot", "ResultantLotDetail", "MotherLot", "MotherLotDetail",
            "BlockLot", "BlockLotDetail", "Boundary", "BoundaryDetail", "TraverseLot",
            "TraversetLotDetail", "DrafLotDetail", "Label", "AdjacentParcel", "DbsControl"
        )

        /**
         * Default value for each known survey column, in the order rows are built; a null default
         * (SurveyDate) means the column is left out when the source lacks it, rather than written
         * empty.
         */
        val SurveyColumns: LinkedHashMap<String, String?> = linkedMapOf(
            "SurveyName" to "",
            "SurveyOwner" to "",
            "PlanPrefix" to "",
            "ProvinceId" to "",
            "MunicipalityId" to "",
            "BarangayId" to "",
            "SurveyDate" to null,
            "GeName" to "",
            "GeLicense" to "",
            "GeFirm" to "",
            "SurveyDetails" to "",
            "SurveyDescription" to "",
            "ProjectionTypeId" to "0",
            "TiePointId" to "0",
            "TiePointName" to "",
            "TieNorthing" to "0",
            "TieEasting" to "0",
            "LotCount" to "0",
            "RegionId" to "",
            "SubscriberGuid" to "",
            "IsSubdivision" to "false",
            "CheckFlag1" to "false",
            "CheckFlag2" to "false",
            "CheckFlag3" to "false",
            "CheckFlag4" to "false",
            "CheckFlag5" to "false",
            "CheckFlag6" to "false"
        )

        /**
         * Builds a new row with every known column first, in SurveyColumns order, taking the
         * source value or else the default, then appends any extra source columns after them. For
         * example, a source of {SurveyName=A, Extra=x} yields SurveyName=A, the other defaults, no
         * SurveyDate, then Extra=x. A null source yields only the non-null defaults.
         */
        fun NormalizeSurveyRow(src: LinkedHashMap<String, String>?): LinkedHashMap<String, String> {
            val r = LinkedHashMap<String, String>()
            for ((key, def) in SurveyColumns) {
                val value = src?.get(key) ?: def
                if (value != null) r[key] = value
            }
            if (src != null) {
                for ((key, value) in src) {
                    if (!r.containsKey(key)) r[key] = value
                }
            }
            return r
        }

        /**
         * Writes midnight of the given date with the system zone's offset at that moment, so a
         * date D in a zone at +08:00 becomes DT00:00:00+08:00.
         */
        fun DateToXml(d: LocalDate): String {
            // The offset is looked up for that date's start of day, so dates on either side of a
            // daylight-saving change get different offsets.
            val offset: ZoneOffset = ZoneId.systemDefault().rules.getOffset(d.atStartOfDay())
            val odt = OffsetDateTime.of(d, LocalTime.MIDNIGHT, offset)
            return odt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
        }

        /**
         * A timestamp with an offset is moved to the system zone before its date is taken, so text
         * written on a machine with a different offset can land on the neighbouring day. Text that
         * fails both parses, or is shorter than ten characters after trimming, yields null.
         */
        fun DateFromXml(s: String): LocalDate? {
            return try {
                val raw = s.trim()
                try {
                    OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
                } catch (_: Exception) {
                    // Fall back to the leading date part of the trimmed text
                    if (raw.length >= 10) LocalDate.parse(raw.substring(0, 10)) else null
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Each parcel view is paired with the detail view of its corner rows, and UpdateSurveyData
     * walks the pairs together.
     */
    val viewResultantLot = ViewParcel(this, "ResultantLot", ParcelType.ResultantLot)
    val viewResultantLotDetail = ViewParcelDetail(this, "ResultantLotDetail")

    val viewMotherLot = ViewParcel(this, "MotherLot", ParcelType.MotherLot)
    val viewMotherLotDetail = ViewParcelDetail(this, "MotherLotDetail")

    val viewBoundaryLot = ViewParcel(this, "Boundary", ParcelType.Boundary)
    val viewBoundaryLotDetail = ViewParcelDetail(this, "BoundaryDetail")

    val viewBlockLot = ViewParcel(this, "BlockLot", ParcelType.BlockLot)
    val viewBlockLotDetail = ViewParcelDetail(this, "BlockLotDetail")

    /**
     * Survey table as returned by the document; AfterLoad and ValidateRequiredInformation remove
     * and add rows through this property.
     */
    val viewSurvey: MutableList<LinkedHashMap<String, String>>
        get() = doc.table("Survey")

    /**
     * First Survey row, or null when the tables map has no Survey entry or that entry is empty.
     */
    val survey: LinkedHashMap<String, String>?
        get() = doc.tables["Survey"]?.firstOrNull()

    /**
     * Set by UpdateChecks, UpdateSurveyData and CheckArea.Start when they change data; nothing in
     * this class resets it.
     */
    var isDirty = false

    /**
     * Sets one of CheckFlag1 to CheckFlag6 to true; an index outside 1..6 or a missing survey row
     * changes nothing and leaves isDirty as it was.
     */
    fun UpdateChecks(i: Int) {
        val s = survey ?: return
        if (i in 1..6) {
            setBool(s, "CheckFlag$i", true)
            isDirty = true
        }
    }

    /**
     * Order matters: the survey table is reduced first, then polygons are built, so that
     * RefreshParcelIds can also number lots whose Parcel was empty before. Returns the messages
     * for parcels whose geometry fails to parse.
     */
    fun AfterLoad(): List<String> {
        // Removes rows from the front until one remains, so the last survey row loaded is the one
        // kept.
        while (viewSurvey.size > 1) viewSurvey.removeAt(0)
        CheckParcel()
        return RefreshParcelIds()
    }

    /**
     * For each resultant lot without a parseable Parcel, builds polygon text from its corner rows
     * in the order ofLot returns them. Index 0 is skipped, so the first row is not a vertex, and
     * the ring is closed by repeating corners[1] only when the last row's ToCorner is 1. With rows
     * 0..3 this gives POLYGON ((e1 n1,e2 n2,e3 n3,e1 n1)). A lot with one or no corner rows is
     * left unchanged.
     */
    fun CheckParcel() {
        for (row in viewResultantLot.rows) {
            if (s(row, "Parcel").trim().isNotEmpty()) {
                if (Wkt.tryParse(s(row, "Parcel")) != null) continue
            }
            val corners = viewResultantLotDetail.ofLot(s(row, "BlockNumber"), s(row, "LotNumber"))
            val sb = StringBuilder()
            for (i in 1 until corners.size) {
                sb.append("${num(corners[i], "Easting")} ${num(corners[i], "Northing")}")
                sb.append(",")
            }
            if (sb.isNotEmpty() && int(corners[corners.size - 1], "ToCorner") == 1) {
                sb.append("${num(corners[1], "Easting")} ${num(corners[1], "Northing")}))")
                sb.insert(0, "POLYGON ((")
                row["Parcel"] = sb.toString()
            }
        }
    }

    private fun num(row: LinkedHashMap<String, String>, col: String): String =
        decText(dec(row, col))

    /**
     * Numbers parcels from 1, separately within each of the four parcel tables, counting only rows
     * whose Parcel parses; for example, rows valid, bad, valid get 1, no number, 2. Rows with an
     * empty Parcel are skipped without a message, and a failing row keeps its old ParcelId and
     * adds a message naming its block, its lot and the parse error.
     */
    fun RefreshParcelIds(): List<String> {
        val invalid = ArrayList<String>()
        for (parcel in listOf(viewMotherLot, viewResultantLot, viewBoundaryLot, viewBlockLot)) {
            var num = 1
            for (row in parcel.rows) {
                if (s(row, "Parcel").isEmpty()) continue
                try {
                    Wkt.parse(s(row, "Parcel"))
                    row["ParcelId"] = (num++).toString()
                } catch (ex: Exception) {
                    invalid.add(
                        "BlockNumber = '${s(row, "BlockNumber")}' and LotNumber = '${s(
                            row,
                            "LotNumber"
                        )}'\r\n${ex.message ?: ""}"
                    )
                }
            }
        }
        return invalid
    }

    /**
     * Returns null when every check passes, otherwise the messages joined by CRLF and ending with
     * a request to update the survey. Before checking, it creates the survey row if none exists,
     * fills SubscriberGuid from the login when it is empty, and sets IsSubdivision from whether
     * any resultant lots exist, so these writes happen even when validation fails.
     */
    fun ValidateRequiredInformation(lookup: BizLookup?): String? {
        var surveyRow = survey
        if (surveyRow == null) {
            surveyRow = linkedMapOf()
            viewSurvey.add(surveyRow)
        }
        if (s(surveyRow, "SubscriberGuid").isEmpty()) {
            surveyRow["SubscriberGuid"] = Init._subscriberId
        }
        setBool(surveyRow, "IsSubdivision", viewResultantLot.count > 0)
        val sb = StringBuilder()
        var isValid = true
        // The lookup result must be non-null and the id non-empty, so a null lookup always reports
        // province, municipality and barangay as missing.
        if (lookup?.province(s(surveyRow, "ProvinceId")) == null || s(surveyRow, "ProvinceId").isEmpty()) {
            sb.append("Province is required.")
            isValid = false
        }
        if (lookup?.municipality(s(surveyRow, "MunicipalityId")) == null || s(surveyRow, "MunicipalityId").isEmpty()) {
            sb.append("\r\nMunicipality is required.")
            isValid = false
        }
        if (lookup?.barangay(s(surveyRow, "BarangayId")) == null || s(surveyRow, "BarangayId").isEmpty()) {
            sb.append("\r\nBarangay is required.")
            isValid = false
        }
        // License and region must both be present and equal to the values kept from login.
        if (s(surveyRow, "GeLicense").isNotEmpty()) {
            if (s(surveyRow, "GeLicense") != Init._geLicense) {
                sb.append("\r\nGE License is not the same with license code used in Login.")
                isValid = false
            }
        } else {
            sb.append("\r\nGE License is required")
            isValid = false
        }
        if (s(surveyRow, "RegionId").isEmpty()) {
            sb.append("\r\nRegion is required.")
            isValid = false
        } else if (s(surveyRow, "RegionId") != Init._region) {
            sb.append("\r\nRegion is not the same with license code used in Login.")
            isValid = false
        }
        if (!isValid) {
            sb.append("\r\nPlease update survey information.")
            return sb.toString()
        }
        return null
    }

    /**
     * Copies edited header values from lotSurvey into the parcel tables, with each flag selecting
     * one group of values; any set flag marks the survey dirty even when no rows exist.
     */
    fun UpdateSurveyData(
        lotSurvey: LinkedHashMap<String, String>,
        tiePointFlag: Boolean,
        barangayFlag: Boolean,
        surveyDateFlag: Boolean
    ) {
        if (tiePointFlag || barangayFlag || surveyDateFlag) isDirty = true
        if (tiePointFlag) {
            for ((parcel, detail) in listOf(
                viewResultantLot to viewResultantLotDetail,
                viewBlockLot to viewBlockLotDetail,
                viewBoundaryLot to viewBoundaryLotDetail,
                viewMotherLot to viewMotherLotDetail
            )) {
                for (row in parcel.rows) {
                    row["TiePointId"] = s(lotSurvey, "TiePointId")
                }
                for (detailRow in detail.rows) {
                    // Only the corner row running from corner 0 to corner 1 takes the tie point's
                    // coordinates.
                    if (int(detailRow, "FromCorner") == 0 && int(detailRow, "ToCorner") == 1) {
                        detailRow["Northing"] = s(lotSurvey, "TieNorthing")
                        detailRow["Easting"] = s(lotSurvey, "TieEasting")
                    }
                }
            }
        }
        if (barangayFlag) {
            for (parcel in listOf(viewResultantLot, viewBlockLot, viewBoundaryLot, viewMotherLot)) {
                for (row in parcel.rows) {
                    row["BarangayId"] = s(lotSurvey, "BarangayId")
                }
            }
        }
        if (surveyDateFlag) {
            // Survey dates go to three tables; mother lots are left out here, unlike in the tie
            // point and barangay updates.
            for (parcel in listOf(viewResultantLot, viewBlockLot, viewBoundaryLot)) {
                for (row in parcel.rows) {
                    row["SurveyDate"] = s(lotSurvey, "SurveyDate")
                }
            }
        }
    }
}
