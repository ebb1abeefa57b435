package com.calmeza.esurveyplan

import java.util.LinkedHashMap

/** Read‑only view over the rows of one table of the plan document. */
class ViewParcel(private val biz: BizSurvey, val xmlTableName: String, val parcelType: ParcelType) {
    /**
     * Read from the document on every access; nothing is cached here.
     */
    val rows: List<LinkedHashMap<String, String>> get() = biz.doc.table(xmlTableName)
    val count: Int get() = rows.size
}
