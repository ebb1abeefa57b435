/*
 * Holds one region's boundary tables in memory and answers lookups over them. The companion load
 * reads a gzipped, tab-separated asset line by line, sorts each line into one of five lists by its
 * first field, and builds the lookup from those lists. The finders scan the lists in order:
 * single-record finders return the first match or null, while the ...Of methods return every
 * match, possibly an empty list. The three string-id finders return null for a blank id instead of
 * searching.
 */
package com.calmeza.esurveyplan

import android.content.Context
import java.math.BigDecimal
import java.util.zip.GZIPInputStream

/**
 * In-memory boundary tables for one region, loaded from its gzipped tab-delimited
 * lookup file (assets/lookup/<Region>.lkp).
 *
 * Line kinds (first field):
 *   P  province
 *   M  municipality
 *   B  barangay: B<TAB>brgyId<TAB>name<TAB>munId<TAB>code
 *   T  tie point
 *   X  plan prefix
 */
class BizLookup(
    val viewProvince: List<Province>,
    val viewMunicipality: List<Municipality>,
    val viewBarangay: List<Barangay>,
    val viewTiePoint: List<TiePoint>,
    val viewPlanPrefix: List<PlanPrefix>
) {

    /**
     * A blank id returns null at once; otherwise the first province whose id passes dtEq wins, so
     * a duplicate id in the file resolves to the earliest line.
     */
    fun province(id: String): Province? =
        if (id.isBlank()) null else viewProvince.firstOrNull { dtEq(it.provinceId, id) }

    fun municipality(id: String): Municipality? =
        if (id.isBlank()) null else viewMunicipality.firstOrNull { dtEq(it.municipalityId, id) }

    fun barangay(id: String): Barangay? =
        if (id.isBlank()) null else viewBarangay.firstOrNull { dtEq(it.barangayId, id) }

    /**
     * Plain integer equality; a T line whose id field was blank or malformed was loaded with id 0,
     * so tiePoint(0) can return it.
     */
    fun tiePoint(id: Int): TiePoint? =
        viewTiePoint.firstOrNull { it.tiePointId == id }

    fun tiePointByName(name: String): TiePoint? =
        viewTiePoint.firstOrNull { dtEq(it.tiePointName, name) }

    /**
     * Unlike the single-record finders, there is no blank check here, so a blank provinceId goes
     * straight to dtEq.
     */
    fun municipalitiesOf(provinceId: String): List<Municipality> =
        viewMunicipality.filter { dtEq(it.provinceId, provinceId) }

    fun barangaysOf(municipalityId: String): List<Barangay> =
        viewBarangay.filter { dtEq(it.municipalityId, municipalityId) }

    companion object {
        /**
         * Loads <assets>/lookup/<region>.lkp, returning null when no such file is
         * bundled for the region.  The file is gzipped, hence
         * GZIPInputStream; its lines are read as tab-separated text.
         */
        fun load(context: Context, region: String): BizLookup? {
            // A missing asset listing and a region with no bundled file both return null, which
            // callers can tell apart from a file that loads with empty lists.
            val files = context.assets.list("lookup") ?: return null
            // The name is matched case-insensitively, so region "Cebu" finds "CEBU.lkp"; the real
            // file name is then used to open it.
            val fileName = files.firstOrNull { it.equals("$region.lkp", ignoreCase = true) }
                ?: return null
            val provinces = ArrayList<Province>()
            val municipalities = ArrayList<Municipality>()
            val barangays = ArrayList<Barangay>()
            val tiePoints = ArrayList<TiePoint>()
            val plans = ArrayList<PlanPrefix>()
            // use closes the reader, and through it the gzip and asset streams, even when parsing
            // throws.
            GZIPInputStream(context.assets.open("lookup/$fileName"))
                .bufferedReader().use { br ->
                    br.lineSequence().forEach { line ->
                        if (line.isEmpty()) return@forEach
                        val f = line.split('\t')
                        // Lines with any other first field are skipped. For X lines the third
                        // field counts as true only when it reads "true" in any case; anything
                        // else is false.
                        when (f[0]) {
                            "P" -> provinces.add(Province(f.field(1), f.field(2), f.field(3), f.field(4)))
                            "M" -> municipalities.add(Municipality(f.field(1), f.field(2), f.field(3), f.field(4)))
                            "B" -> barangays.add(Barangay(f.field(1), f.field(2), f.field(3), f.field(4)))
                            "T" -> tiePoints.add(
                                TiePoint(
                                    f.field(1).toIntOrZero(),
                                    f.field(2),
                                    f.field(3).toIntOrZero(),
                                    f.field(4).toDecimal(),
                                    f.field(5).toDecimal(),
                                    f.field(6).toDecimal(),
                                    f.field(7).toDecimal(),
                                    f.field(8).toDecimal(),
                                    f.field(9).toDecimal(),
                                    f.field(10),
                                    f.field(11),
                                    f.field(12),
                                    f.field(13)
                                )
                            )
                            "X" -> plans.add(
                                PlanPrefix(
                                    f.field(1), f.field(2),
                                    f.field(3).trim().equals("true", ignoreCase = true)
                                )
                            )
                        }
                    }
                }
            return BizLookup(provinces, municipalities, barangays, tiePoints, plans)
        }

        /**
         * An index past the end gives an empty string, so a T line with only 5 fields still loads,
         * with "" for fields 5 to 13 and 0 for its decimal fields.
         */
        private fun List<String>.field(index: Int): String =
            if (index < size) this[index] else ""

        /** Decimal field; blank or malformed gives 0. */
        private fun String.toDecimal(): BigDecimal =
            try {
                BigDecimal(trim())
            } catch (_: Exception) {
                BigDecimal.ZERO
            }

        /** Integer field; blank or malformed gives 0. */
        private fun String.toIntOrZero(): Int =
            trim().toIntOrNull() ?: 0
    }
}
