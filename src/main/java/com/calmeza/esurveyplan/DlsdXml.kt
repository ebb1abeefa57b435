/*
 * Converts DigitalLandSurveyData XML bytes to and from a DlsdDocument, where each table holds rows
 * as ordered maps from column tag to raw text. Reading checks the root tag, then picks a path from
 * the encode attribute: plain child rows, one decrypted block for the whole body ("yes"), or one
 * decrypted row per table element ("2.2"). Any decrypted text is parsed inside a synthetic root
 * before its columns are collected. Writing always produces the "2.2" form, encrypting each row's
 * innerXml, and returns UTF-8 bytes with a leading BOM.
 */
package com.calmeza.esurveyplan

import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/** Load/save DigitalLandSurveyData .xml, plain or encrypted (encode="yes" / encode="2.2"). */
object DlsdXml {

    /**
     * Builds a new parser on each call and is not namespace-aware, so tag names such as
     * "xs:schema" keep their prefix for isSchema. Coalescing merges CDATA sections into the
     * surrounding text, so textContent sees a single text value.
     */
    private fun builder(): DocumentBuilder {
        val f = DocumentBuilderFactory.newInstance()
        f.isNamespaceAware = false
        f.isCoalescing = true
        // Input files are untrusted: keep external entities and DTDs out where the parser supports it
        for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd")) {
            // If the parser rejects a feature, the exception is ignored and the builder is still
            // created.
            try { f.setFeature(feature, false) } catch (e: ParserConfigurationException) { }
        }
        return f.newDocumentBuilder()
    }

    fun read(bytes: ByteArray): DlsdDocument {
        val doc = builder().parse(bytes.inputStream())
        val root = doc.documentElement
        if (root.tagName != "DigitalLandSurveyData") throw InvalidDlsdException("root")
        val d = DlsdDocument()
        // hasAttribute separates a missing attribute, which means plaintext, from an attribute
        // that is present.
        val enc = if (root.hasAttribute("encode")) root.getAttribute("encode") else null
        when (enc) {
            null     -> readRows(root, d)                               // plaintext
            "yes"    -> readRows(parseFragment(CipherLib.Decryptv2(root.textContent)), d)
            "2.2"    -> for (tbl in childElements(root)) {           // one ciphertext row per element
                if (isSchema(tbl)) continue
                // The ciphertext of each table element decrypts to that row's column elements, so
                // the synthetic root returned by parseFragment serves directly as the row.
                val rows = parseFragment(CipherLib.Decryptv2(tbl.textContent))
                d.table(tbl.tagName).add(readColumns(rows))
            }
            else     -> throw InvalidDlsdException("encode")
        }
        return d
    }

    /**
     * Wrapping in <r> gives the decrypted text a single root, because it can hold several sibling
     * elements.
     */
    private fun parseFragment(innerXml: String): Element =
        builder().parse(InputSource(StringReader("<r>$innerXml</r>"))).documentElement

    private fun readRows(parent: Element, out: DlsdDocument) {
        for (rowEl in childElements(parent)) {
            if (isSchema(rowEl)) continue
            out.table(rowEl.tagName).add(readColumns(rowEl))
        }
    }

    private fun readColumns(rowEl: Element): LinkedHashMap<String, String> {
        val row = linkedMapOf<String, String>()
        // If a column tag appears twice, the later text replaces the earlier one but keeps the
        // first one's position in the map.
        for (col in childElements(rowEl)) row[col.tagName] = col.textContent  // raw, do not trim
        return row
    }

    /**
     * Schema elements are skipped on every read path, whether they carry a prefix or not.
     */
    private fun isSchema(e: Element) =
        e.tagName == "xs:schema" || e.tagName.endsWith(":schema") || e.tagName == "schema"

    private fun childElements(e: Element): List<Element> {
        val out = mutableListOf<Element>()
        var n = e.firstChild
        while (n != null) { if (n.nodeType == Node.ELEMENT_NODE) out.add(n as Element); n = n.nextSibling }
        return out
    }

    /** Serialise in export table order. */
    fun write(doc: DlsdDocument, tableOrder: List<String>): ByteArray {
        val s = StringBuilder("<?xml version=\"1.0\" standalone=\"yes\"?>\r\n")
        // Tables missing from tableOrder are not written; rows follow tableOrder first and then
        // their order within each table.
        val ordered = buildList {
            for (t in tableOrder) doc.tables[t]?.forEach { add(t to it) }
        }
        if (ordered.isEmpty()) {
            s.append("<DigitalLandSurveyData encode=\"2.2\" />")
        } else {
            s.append("<DigitalLandSurveyData encode=\"2.2\">\r\n")
            for ((tag, r) in ordered) {
                s.append("  <").append(tag).append('>')
                s.append(CipherLib.Encrypt(innerXml(r)))
                s.append("</").append(tag).append(">\r\n")
            }
            s.append("</DigitalLandSurveyData>")
        }
        // UTF-8 with BOM
        return "\uFEFF".toByteArray(Charsets.UTF_8) + s.toString().toByteArray(Charsets.UTF_8)
    }

    fun innerXml(r: LinkedHashMap<String, String>): String {
        val b = StringBuilder()
        for ((k, v) in r) {
            // An empty value becomes a self-closing element, which reads back as "". For example,
            // {A="x<y", B=""} becomes "<A>x&lt;y</A><B />".
            if (v.isEmpty()) b.append('<').append(k).append(" />")
            else b.append('<').append(k).append('>').append(escape(v)).append("</").append(k).append('>')
        }
        return b.toString()
    }

    private fun escape(s: String): String {
        val b = StringBuilder(s.length + 8)
        // '\r' is written as a character reference so the parser does not normalise it to '\n' on
        // read; quotes are left as they are because only element text is escaped.
        for (ch in s) when (ch) {
            '&' -> b.append("&amp;"); '<' -> b.append("&lt;"); '>' -> b.append("&gt;")
            '\r' -> b.append("&#xD;"); else -> b.append(ch)
        }
        return b.toString()
    }
}
