package com.calmeza.esurveyplan

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.io.ParseException
import org.locationtech.jts.io.WKTReader

/** Shared WKT helpers. */
object Wkt {
    private val factory = GeometryFactory()

    /** Parse WKT; after a parse failure, retries with unbalanced trailing `)`
     *  removed. Throws on irrecoverable input. */
    @Throws(ParseException::class)
    fun parse(text: String): Geometry {
        return try {
            WKTReader(factory).read(text)
        } catch (e: Exception) {
            // strip unbalanced trailing ')' characters, then retry
            var t = text.trimEnd()
            // "POINT (1 2))" has two ')' and one '(', so one ')' is dropped and the retry reads
            // "POINT (1 2)".
            while (t.endsWith(")") && (t.count { it == ')' } > t.count { it == '(' })) t = t.dropLast(1).trimEnd()
            // Nothing could be stripped, so the original parse error is thrown.
            if (t == text.trimEnd()) throw e
            WKTReader(factory).read(t)
        }
    }

    /**
     * Null when both the first parse and the retry fail.
     */
    fun tryParse(text: String): Geometry? = try { parse(text) } catch (_: Exception) { null }
}
