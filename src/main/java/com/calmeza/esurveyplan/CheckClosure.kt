/*
 * For every lot row, this gathers the lot's corner legs and turns each bearing and distance into
 * north and east components. It sums those components and measures how far the traverse fails to
 * return to its start. The misclosure and the total length give a representative fraction, which
 * is written back into the lot row. Lots whose fraction lies between 1 and 5000 are counted for
 * the status message.
 */
package com.calmeza.esurveyplan

import java.math.BigDecimal
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/// Lot closure calculation. Fills Length, RepFraction and VerifyClosure on each
/// ViewParcel row.
object CheckClosure {

    /// Returns a status message with the number of lots counted.
    fun ComputeClosure(biz: BizSurvey, lotParcel: ViewParcel, lotParcelCorner: ViewParcelDetail): String {
        // Both running sums start at this value, and it is subtracted again after the loop, so the
        // offset cancels and only the negated leg sums remain.
        val dtPnMultiplier = BigDecimal(10000)
        var closureCount = 0
        for (pn in lotParcel.rows) {
            var totSumNorth = dtPnMultiplier
            var totSumEast = dtPnMultiplier
            // Only legs with a positive FromCorner count; blank or unparsable values read as 0 and
            // are dropped.
            val cornerRows = lotParcelCorner.ofLot(
                pn.s("BlockNumber"),
                pn.s("LotNumber"))
                .filter { it.int("FromCorner") > 0 }
            var totLength = BigDecimal.ZERO
            for (cornerRow in cornerRows) {
                // Degrees plus minutes as a fraction, e.g. 45° 30' gives 45.5.
                val dec2Deg = decOf(cornerRow.int("Degree") +
                    cornerRow.int("Minute").toDouble() / 60.0)
                val distance = cornerRow.dec("Distance")
                val northVal: BigDecimal
                val eastVal: BigDecimal
                // A nonzero bearing is measured from the north-south axis: cosine gives the north
                // part and sine the east part, each rounded to 3 decimals and made negative for S
                // or W.
                if (dec2Deg.signum() != 0) {
                    val radians = dec2Deg.toDouble() * (Math.PI / 180.0)
                    northVal = roundDec(
                        distance.multiply(decOf(cos(radians)))
                            .multiply(BigDecimal(if (cornerRow.s("NS") == "S") -1 else 1)), 3)
                    eastVal = roundDec(
                        distance.multiply(decOf(sin(radians)))
                            .multiply(BigDecimal(if (cornerRow.s("EW") == "W") -1 else 1)), 3)
                } else {
                    // zero bearing: the whole distance runs along one axis
                    if (cornerRow.s("NS") == "N") {
                        eastVal = BigDecimal.ZERO
                        northVal = distance
                    } else if (cornerRow.s("NS") == "S") {
                        eastVal = BigDecimal.ZERO
                        northVal = distance.negate()
                    } else if (cornerRow.s("EW") == "E") {
                        northVal = BigDecimal.ZERO
                        eastVal = distance
                    } else if (cornerRow.s("EW") == "W") {
                        northVal = BigDecimal.ZERO
                        eastVal = distance.negate()
                    } else {
                        // With no direction set, the leg adds nothing to the sums, but its
                        // distance still adds to the length.
                        northVal = BigDecimal.ZERO
                        eastVal = BigDecimal.ZERO
                    }
                }
                totSumNorth = totSumNorth.add(northVal)
                totSumEast = totSumEast.add(eastVal)
                totLength = totLength.add(cornerRow.dec("Distance"))
            } // for each corner record
            val frNorth = dtPnMultiplier.subtract(totSumNorth)
            val frEast = dtPnMultiplier.subtract(totSumEast)
            // Misclosure is the length of the leftover north/east vector, rounded to 2 decimals;
            // e.g. legs N 0° 100 and S 0° 99.9 leave north 0.1, so error 0.1, length 199.9 and
            // fraction 1999.
            val totErrorClosure = roundDbl(
                sqrt(frEast.toDouble().pow(2.0) + frNorth.toDouble().pow(2.0)), 2)
            // A perfect closure (error 0) yields fraction 0, which the check below leaves
            // uncounted.
            val repFraction = if (totErrorClosure > 0) round(totLength.toDouble() / totErrorClosure).toInt() else 0
            pn["Length"] = decText(totLength)
            pn["RepFraction"] = repFraction.toString()
            // fractions from 1 to 5000 are counted; VerifyClosure is set on all others
            if (repFraction != 0 && repFraction <= 5000)
                { pn.setBool("VerifyClosure", false) ; ++closureCount }
            else pn.setBool("VerifyClosure", true)
        } // for each parcel
        // Every lot row was rewritten above, so the survey is marked changed.
        biz.isDirty = true
        return if (closureCount == 0) "No lot/s found below the allowable error of closure."
        else "Found $closureCount lot/s less than the allowed error of closure."
    }
}
