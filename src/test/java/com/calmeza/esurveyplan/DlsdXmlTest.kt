/*
 * Checks that a document survives a DlsdXml write and read table by table, including XML-special
 * characters, empty values and CRLF, and that a document marked encode="yes" with
 * CipherLib-encrypted rows reads back the same tables.
 */
package com.calmeza.esurveyplan

import org.junit.Assert.assertEquals
import org.junit.Test

class DlsdXmlTest {
    @Test fun encryptedDocumentsReadBackTableByTableRowByRow() {
        val doc = DlsdDocument()
        doc.table("Survey").add(linkedMapOf("SurveyName" to "A & <B>", "SurveyDetails" to "", "Notes" to "one\r\ntwo"))
        doc.table("ResultantLot").add(linkedMapOf("LotNumber" to "1-A", "Area" to "1200.00"))
        doc.table("ResultantLot").add(linkedMapOf("LotNumber" to "1-B", "Area" to ""))
        val back = DlsdXml.read(DlsdXml.write(doc, BizSurvey.tableOrder))
        assertEquals(doc.tables, back.tables)

        val yes = "<DigitalLandSurveyData encode=\"yes\">" +
            CipherLib.Encrypt(doc.tables.flatMap { (t, rows) -> rows.map { "<$t>${DlsdXml.innerXml(it)}</$t>" } }.joinToString("")) +
            "</DigitalLandSurveyData>"
        assertEquals(doc.tables, DlsdXml.read(yes.toByteArray()).tables)
    }
}
