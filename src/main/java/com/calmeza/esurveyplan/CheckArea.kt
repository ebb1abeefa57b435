/*
 * Checks the recorded area of each lot in a parcel view against an area computed from its corner
 * coordinates. Start writes ComputedArea, a rounded Area and a VerifyArea flag back into each row,
 * marks the survey dirty, and returns a summary with the total recorded area; Sum totals Area with
 * no checks.
 */
package com.calmeza.esurveyplan

import java.math.BigDecimal
import kotlin.math.abs

object CheckArea {
    fun Sum(v: ViewParcel): BigDecimal {
        var sum = BigDecimal.ZERO
        for (r in v.rows) {
            sum = sum.add(dec(r, "Area"))
        }
        return sum
    }

    fun Start(
        biz: BizSurvey,
        lotParcel: ViewParcel,
        lotParcelCorner: ViewParcelDetail
    ): Pair<String, BigDecimal> {
        var total = BigDecimal.ZERO
        var unmatch = 0

        for (rsLot in lotParcel.rows) {
            var accar = 0.0
            // Rows with a FromCorner of 0 or less are dropped, which excludes the row from corner
            // 0 that holds the tie point.
            val rsCorner = lotParcelCorner.ofLot(s(rsLot, "BlockNumber"), s(rsLot, "LotNumber"))
                .filter { int(it, "FromCorner") > 0 }

            // Shoelace formula over the lot's corners
            for (i in rsCorner.indices) {
                val tocor = int(rsCorner[i], "ToCorner")
                // Each edge joins a corner to the row whose FromCorner equals its ToCorner; an
                // edge with no such row adds nothing, so a ring with a gap gives a different area.
                val f = rsCorner.indexOfFirst { int(it, "FromCorner") == tocor }
                if (f > -1) {
                    accar += dec(rsCorner[i], "Easting")
                        .multiply(dec(rsCorner[f], "Northing"))
                        .subtract(dec(rsCorner[f], "Easting").multiply(dec(rsCorner[i], "Northing")))
                        .toDouble()
                }
            }

            // Taking half the absolute sum gives the same area for clockwise and counterclockwise
            // rings.
            val trueArea = decOf(abs(accar / 2.0))
            rsLot["ComputedArea"] = decText(trueArea)
            val area = roundDec(dec(rsLot, "Area"), 2)
            rsLot["Area"] = decText(area)

            // A whole-number recorded area such as 250 is compared with the computed area rounded
            // to units, while one such as 250.25 is compared at two decimals; compareTo ignores
            // scale, so 250 equals 250.00.
            val valid = if (area.stripTrailingZeros().scale() <= 0) {
                area.compareTo(roundDec(trueArea, 0)) == 0
            } else {
                area.compareTo(roundDec(trueArea, 2)) == 0
            }
            setBool(rsLot, "VerifyArea", valid)
            if (!valid) unmatch++
            total = total.add(area)
        }

        biz.isDirty = true
        // The total includes the rounded recorded areas of lots that did not match.
        return (if (unmatch > 0) "$unmatch unmatched area were found." else "No unmatched area found.") to total
    }
}
