package com.calmeza.esurveyplan

import java.util.LinkedHashMap

/** Read‑only view over the rows of one table of the plan document, filterable
 *  by the parcel's BlockNumber + LotNumber pair. */
class ViewParcelDetail(private val biz: BizSurvey, val xmlTableName: String) {
    val rows: List<LinkedHashMap<String, String>> get() = biz.doc.table(xmlTableName)
    /**
     * A row is kept only when both BlockNumber and LotNumber match under dtEq. Row order is
     * preserved.
     */
    fun ofLot(blockNumber: String, lotNumber: String): List<LinkedHashMap<String, String>> =
        rows.filter { s(it, "BlockNumber").dtEq(blockNumber) && s(it, "LotNumber").dtEq(lotNumber) }
}
