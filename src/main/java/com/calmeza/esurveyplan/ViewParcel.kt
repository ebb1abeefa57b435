package com.calmeza.esurveyplan

import java.util.LinkedHashMap

/** Read‑only view over the rows of one table of the plan document. */
class ViewParcel(private val biz: BizSurvey, val XmlTableName: String, val ParcelType: ParcelType) {
    /**
     * Read from the document on every access; nothing is cached here.
     */
    val rows: List<LinkedHashMap<String, String>> get() = biz.doc.table(XmlTableName)
    val count: Int get() = rows.size
}
