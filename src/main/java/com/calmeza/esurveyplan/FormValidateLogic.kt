/*
 * Runs geometric checks of sub-lots against their mother lots and shows the results on four
 * MapDrawing layers. RefreshDrawing parses each row's WKT into the Parcel (sub-lot) and Boundary
 * (mother-lot) layers and returns one error text for each row that failed. Worker_DoWork runs one
 * of four checks, chosen by number: line bearings and distances, corner matching, overlap between
 * lots, or gaps against the mother boundary. Each check leaves its problem geometry on the Scratch
 * layer and returns a summary text. Checks 3 and 4 clear the Parcel and Boundary layers when they
 * finish, so RefreshDrawing must run before another such check. CheckCorner compares the
 * NorthingRef and EastingRef columns that RoundCoordinates fills.
 */
package com.calmeza.esurveyplan

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * _baseParcel holds the mother lots and _lotParcel the sub-lots, each with a table of corner rows.
 * _distancePrecision sets the decimals used to compare distances and to label corners.
 */
class FormValidateLogic(
    val biz: BizSurvey,
    val _baseParcel: ViewParcel,  // Mother parcel
    val _baseParcelCorner: ViewParcelDetail,
    val _lotParcel: ViewParcel, // Sub-parcel/s
    val _lotParcelCorner: ViewParcelDetail,
    val _formText: String,
    val _distancePrecision: Int
) {
    /**
     * Parcel holds sub-lot polygons, Boundary holds mother-lot polygons, Scratch holds the output
     * of each check, and Plot holds corner markers.
     */
    val _mapDrawingParcel = MapDrawing("Parcel", true)
    val _mapDrawingBoundary = MapDrawing("Boundary", true)
    val _mapDrawingScratch = MapDrawing("Scratch", false)
    val _mapDrawingPlot = MapDrawing("Plot", false)

    /**
     * Filled by ShowCorner, one label for each corner marker on the Plot layer.
     */
    val _mapNewLabel = ArrayList<MapText>()

    private val geometryFactory = GeometryFactory()

    fun RefreshDrawing(): List<String> {
        // Clears every layer first, so repeated calls never draw duplicates.
        ClearDrawing()

        val errorLines = mutableListOf<String>()
        RefreshDrawingBase(errorLines)
        RefreshDrawingParcel(errorLines)

        return errorLines
    }

    private fun RefreshDrawingParcel(errorLines: MutableList<String>) {
        for (r in _lotParcel.rows) {
            addParcel(_mapDrawingParcel, r, errorLines)
        }
    }

    private fun RefreshDrawingBase(errorLines: MutableList<String>) {
        for (r in _baseParcel.rows) {
            addParcel(_mapDrawingBoundary, r, errorLines)
        }
    }

    private fun addParcel(d: MapDrawing, r: LinkedHashMap<String, String>, errorLines: MutableList<String>) {
        // Any exception from reading or parsing one row is caught, so a bad row is reported and
        // the rows after it are still drawn.
        try {
            d.Add(r.s("LotNumber"), r.s("BlockNumber"),
                Wkt.parse(r.s("Parcel")), r.int("ParcelId"))
        } catch (ex: Exception) {
            errorLines.add("BlockNumber = '" + r.s("BlockNumber") + "' and LotNumber = '" + r.s("LotNumber") + "'\n" + (ex.message ?: ""))
        }
    }

    fun ClearDrawing() {
        _mapDrawingParcel.Clear()
        _mapDrawingBoundary.Clear()
        _mapDrawingScratch.Clear()

        _mapDrawingPlot.Clear()
        _mapNewLabel.clear()
    }

    /**
     * Writes rounded copies into the Ref columns. The corner check compares only these copies, so
     * corners that differ beyond the rounding still count as equal.
     */
    fun RoundCoordinates() {
        for (r in _baseParcelCorner.rows) {
            r["NorthingRef"] = r.dec("Northing").roundDec(3).decText()
            r["EastingRef"] = r.dec("Easting").roundDec(3).decText()
        }

        for (r in _lotParcelCorner.rows) {
            r["NorthingRef"] = r.dec("Northing").roundDec(3).decText()
            r["EastingRef"] = r.dec("Easting").roundDec(3).decText()
        }

        biz.isDirty = true
    }

    fun Worker_DoWork(argument: Int, progress: (Int, String) -> Unit): String {
        // Clears the earlier output, so only this check's results stay on screen. An argument
        // outside 1–4 returns an empty message, and UpdateChecks is still called.
        _mapDrawingPlot.Clear()
        _mapDrawingScratch.Clear()
        _mapNewLabel.clear()

        var sMsg = ""
        when (argument) {
            1 -> {
                val nCount = ValidateBearingAndDistances(progress)
                sMsg = if (nCount > 0) nCount.toString() + " line mismatches found."
                else "No line mismatch found."
            }
            2 -> {
                val nCount = ValidateCorners(progress)
                sMsg = if (nCount > 0) nCount.toString() + " unmatched corners found."
                else "No unmatched corners found."
            }
            3 -> {
                val dbOverlap = ValidateResultant(progress)
                // Each overlap is counted once from each lot's side: if lots A and B overlap by 2,
                // testing A adds 2 and testing B adds 2, so the total of 4 is reported as 2.
                sMsg = "Gaps and overlapping area in lots: " + (dbOverlap/2.0).roundDblText(3)
            }
            4 -> {
                val decOverlap = ValidateBoundary(progress)
                sMsg = if (decOverlap.signum() == 0) "No gap and overlapping area found in boundary."
                else "Gaps and overlapping area in boundary : " + decOverlap.roundDec(3).decText()
            }
        }

        biz.UpdateChecks(argument)

        return sMsg
    }

    private fun DrawParcelLine(progressHandler: (Int, String) -> Unit) {
        val len = _lotParcel.count
        for (i in 0 until len) {
            val r = _lotParcel.rows[i]
            // For example, with 3 lots, progress after the first lot is round(33.3) = 33.
            progressHandler(Math.round(((i+1).toDouble() / len) * 100.0).toInt(),
                "Preparing resultant lots (${i+1} of $len)")
            DrawParcelLineCorner(_lotParcelCorner.ofLot(r.s("BlockNumber"), r.s("LotNumber")))
        }
    }

    /**
     * Draws one segment for each corner row with FromCorner > 0, from that corner to the row whose
     * FromCorner equals its ToCorner. The row 1→2 ends at the row numbered 2. No segment is drawn
     * when no such row exists. The loop starts at index 1, while the end-point search covers the
     * whole list. A list with one row or none draws nothing.
     */
    private fun DrawParcelLineCorner(corners: List<LinkedHashMap<String, String>>) {
        val len = corners.size - 1
        for (i in 1..len) {
            if (corners[i].int("FromCorner") > 0) {
                val intoCorner = corners[i].int("ToCorner")
                val idx = corners.indexOfFirst { it.int("FromCorner") == intoCorner }
                if (idx > -1) {
                    val feature = _mapDrawingScratch.Add(
                        corners[i].dbl("Easting"), corners[i].dbl("Northing"),
                        corners[idx].dbl("Easting"),
                        corners[idx].dbl("Northing")
                    )

                    // The bearing and distance travel with the segment so that CheckAlongLines can
                    // compare it with lines drawn for other parcels.
                    feature.fromCorner = corners[i].int("FromCorner")
                    feature.toCorner = corners[i].int("ToCorner")
                    feature.degree = corners[i].int("Degree")
                    feature.minute = corners[i].int("Minute")
                    feature.distance = corners[i].dbl("Distance")
                }
            }
        }
    }

    private fun DrawBaseLine(progressHandler: (Int, String) -> Unit) {
        val len = _baseParcel.count
        for (i in 0 until len) {
            val r = _baseParcel.rows[i]
            progressHandler(Math.round(((i+1).toDouble() / len) * 100.0).toInt(),
                "Preparing mother lot/s (${i+1} of $len)")
            DrawParcelLineCorner(_baseParcelCorner.ofLot(r.s("BlockNumber"), r.s("LotNumber")))
        }
    }

    /**
     * For each scratch segment, finds the segments of other parcelIds that lie wholly inside its
     * 0.1 buffer. A different degree or minute flags the segment, and so does a mismatch between
     * its distance and their summed distances. Example: a mother line of 50.00 covered by sub-lot
     * lines of 20.00 and 30.00 passes, while 20.00 plus 29.99 differs by 0.01 and is flagged.
     */
    private fun CheckAlongLines(progressHandler: (Int, String) -> Unit) {
        _lotParcel.rows.forEach {
            it.setBool("Verified", true)
        }
        _baseParcel.rows.forEach {
            it.setBool("Verified", true)
        }

        val arrFeature = _mapDrawingScratch.featureDataTable.toList()
        val len = arrFeature.size
        arrFeature.forEachIndexed { i, feature ->
            feature.errorFlag = false

            progressHandler(Math.round(((i+1).toDouble() / len)*100.0).toInt(),
                "Checking along lines (${i+1} of $len)")
            var dbUnder = 0.0
            // The envelope test is a cheap bounding-box filter that runs before the exact
            // intersects and contains tests.
            val bufferedGeom = feature.geometry.buffer(0.1)
            val env = bufferedGeom.envelopeInternal
            val distance = feature.distance.roundDbl(_distancePrecision)
            arrFeature.forEach {
                val lineGeom = it.geometry
                if (env.intersects(lineGeom.envelopeInternal)) {
                    if (lineGeom.intersects(bufferedGeom)) {
                        if (bufferedGeom.contains(lineGeom)) {
                            if (feature.parcelId != it.parcelId) {
                                if (feature.degree != it.degree || feature.minute != it.minute) {
                                    feature.errorFlag = true
                                    // Only sub-lot rows are looked up, so mother-lot rows stay
                                    // Verified even when their lines are flagged.
                                    val idx = _lotParcel.rows.indexOfFirst {
                                        it.int("ParcelId") == feature.parcelId
                                    }
                                    if (idx > -1) {
                                        _lotParcel.rows[idx].setBool("Verified", false)
                                    }
                                }

                                dbUnder += it.distance.roundDbl(_distancePrecision)
                            }
                        }
                    }
                }
            }

            // dbUnder stays 0 when no other parcel's line lies in the buffer, so a line without a
            // counterpart is never flagged on distance.
            if (dbUnder > 0.0) {
                if (Math.abs(distance - dbUnder) > 0.001) {
                    feature.errorFlag = true
                }
            }
        }

        biz.isDirty = true
    }

    private fun ValidateBearingAndDistances(progressHandler: (Int, String) -> Unit): Int {
        _mapDrawingPlot.Clear()
        _mapDrawingScratch.Clear()

        // Sub-lot lines and mother lines must both be on Scratch before the check, because it
        // compares every pair of segments there.
        DrawParcelLine(progressHandler)
        DrawBaseLine(progressHandler)
        CheckAlongLines(progressHandler)

        val arrNoError = _mapDrawingScratch.featureDataTable.filter {
            !it.errorFlag
        }

        // only the mismatching lines stay on the scratch drawing
        val nCount = _mapDrawingScratch.featureDataTable.size - arrNoError.size
        // Removing the lines that passed leaves only the flagged ones drawn, and their number is
        // returned.
        _mapDrawingScratch.featureDataTable.removeAll(
            arrNoError.toSet()
        )

        return nCount
    }

    private fun ValidateCorners(progressHandler: (Int, String) -> Unit): Int {
        return CheckCorner(progressHandler)
    }

    /**
     * Each mother corner needs a sub-lot corner with equal Ref coordinates. Each sub-lot corner
     * needs a mother corner, or a corner of a different block and lot. An unmatched corner is
     * marked on Scratch, its count is added, and its row's ParcelId is set to the marker's
     * parcelId, while every matched row keeps 0. An interior corner that lots 1 and 2 share is
     * matched through the other lot.
     */
    private fun CheckCorner(progressHandler: (Int, String) -> Unit): Int {
        val lotCorners = _baseParcelCorner.rows
        val subLotCorners = _lotParcelCorner.rows

        lotCorners.forEach {
            it["ParcelId"] = "0"
        }

        var nCount = 0
        lotCorners.forEachIndexed { i, r ->
            progressHandler(Math.round(((i+1).toDouble()/lotCorners.size)*100.0).toInt(),
                "Checking base corners (${i+1} of ${lotCorners.size})")
            val matchCorner = subLotCorners.firstOrNull {
                it.dec("NorthingRef").compareTo(r.dec("NorthingRef")) == 0
                        && it.dec("EastingRef").compareTo(r.dec("EastingRef")) == 0
            }

            if (matchCorner == null) {
                val parcelId = ShowCornerOnScratch(r.dbl("Northing"), r.dbl("Easting"))
                r["ParcelId"] = parcelId.toString()
                nCount++
            }
        }

        subLotCorners.forEach {
            it["ParcelId"] = "0"
        }

        subLotCorners.forEachIndexed { i, r ->
            progressHandler(Math.round(((i+1).toDouble()/subLotCorners.size)*100.0).toInt(),
                "Checking lot corners (${i+1} of ${subLotCorners.size})")
            val northingRef = r.dec("NorthingRef")
            val eastingRef = r.dec("EastingRef")
            val matchCorner = lotCorners.firstOrNull {
                it.dec("NorthingRef").compareTo(northingRef) == 0
                        && it.dec("EastingRef").compareTo(eastingRef) == 0
            }
            if (matchCorner == null) {
                // a corner shared with another lot also counts as matched
                val lotId = r.s("BlockNumber").trim() + r.s("LotNumber").trim()
                val otherLotCorner = subLotCorners.firstOrNull {
                    !(it.s("BlockNumber") + it.s("LotNumber")).dtEq(lotId) &&
                            it.dec("NorthingRef").compareTo(northingRef) == 0
                            && it.dec("EastingRef").compareTo(eastingRef) == 0
                }
                if (otherLotCorner == null) {
                    val parcelId = ShowCornerOnScratch(r.dbl("Northing"), r.dbl("Easting"))
                    r["ParcelId"] = parcelId.toString()
                    nCount++
                }
            }
        }

        biz.isDirty = true

        return nCount
    }

    private fun ShowCornerOnScratch(northing: Double, easting: Double): Int {
        // The blank lot number keeps the marker unlabelled; the returned parcelId ties the row to
        // its marker.
        val feature = _mapDrawingScratch.AddPoint("", easting, northing)
        feature.lotNumber = ""
        return feature.parcelId
    }

    /**
     * Intersects each sub-lot polygon with the collection of all polygons that have a different
     * trimmed block+lot key. Parts of the same lot therefore never count as overlapping each
     * other. Each positive area is added to the total and drawn on Scratch. After any exception,
     * the area found up to that point is returned and the layers are not cleared.
     */
    private fun ValidateResultant(progressHandler: (Int, String) -> Unit): Double {
        var dbGap = 0.0
        try {
            val parcels = _mapDrawingParcel.featureDataTable.toList()
            val len = parcels.size

            parcels.forEachIndexed { i, feature ->
                progressHandler(Math.round((i+1.0)/len*100.0).toInt(),
                    "Validating overlapping lots (${i+1} of $len)")
                val feaLotID = feature.blockNumber.trim() + feature.lotNumber.trim()
                val minuend = ArrayList<Geometry>()
                parcels.forEach {
                    val feaOtherID = it.blockNumber.trim() + it.lotNumber.trim()
                    if (feaOtherID != feaLotID) {
                        minuend.add(it.geometry)
                    }
                }

                val minuendGeom = geometryFactory
                    .createGeometryCollection(minuend.toTypedArray())

                val geomResult = minuendGeom.intersection(feature.geometry)

                if (geomResult.area > 0.0) {
                    dbGap += geomResult.area
                    _mapDrawingScratch.Add("", geomResult, 0)
                }
            }

            _mapDrawingParcel.Clear()
            _mapDrawingBoundary.Clear()
        } catch (ex: Exception) {
            // the area found so far is returned
        }
        return dbGap
    }

    /**
     * Takes the union of the mother polygons and the union of the sub-lot polygons. It then adds
     * the sub-lot area outside the mother lots to the mother area that no sub-lot covers. Example:
     * a mother of 100 with sub-lots covering 98 inside it and 1 outside gives 1 + 2 = 3. Any
     * exception yields zero.
     */
    private fun ValidateBoundary(progressHandler: (Int, String) -> Unit): BigDecimal {
        try {
            var dbGap = 0.0

            val geoms = ArrayList<Geometry>()
            val boundaryLen = _mapDrawingBoundary.featureDataTable.size
            _mapDrawingBoundary.featureDataTable.forEachIndexed { i, it ->
                progressHandler(Math.round((i+1.0)/boundaryLen*100.0).toInt(),
                    "Calculating overlapping lots against base lot/s (${i+1} of $boundaryLen)")
                geoms.add(it.geometry)
            }
            val geomPoly1 = geometryFactory
                .createGeometryCollection(geoms.toTypedArray()).union()

            // The same list is reused to collect the sub-lot polygons.
            geoms.clear()

            val parcelLen = _mapDrawingParcel.featureDataTable.size
            _mapDrawingParcel.featureDataTable.forEachIndexed { i, it ->
                progressHandler(Math.round((i+1.0)/parcelLen*100.0).toInt(),
                    "Calculating overlapping gaps on base lot/s.")
                geoms.add(it.geometry)
            }
            val geomPoly2 = geometryFactory
                .createGeometryCollection(geoms.toTypedArray()).union()

            val geomResult1 = geomPoly2.difference(geomPoly1)
            val geomResult2 = geomPoly1.difference(geomPoly2)

            _mapDrawingParcel.Clear()
            _mapDrawingBoundary.Clear()

            _mapDrawingScratch.Add("", geomResult1)
            _mapDrawingScratch.Add("", geomResult2)
            dbGap = geomResult1.area + geomResult2.area

            return dbGap.decOf()
        } catch (ex: Exception) {
            return 0.0.decOf()
        }
    }

    /**
     * Builds a label such as "3: 45° 30' 12.35m": precision 2 with a distance of 12.346 rounds
     * half up to 12.35. Any precision other than 1 or 2 uses three places. Locale.US keeps the
     * decimal point a dot on every device.
     */
    private fun cornerText(r: LinkedHashMap<String, String>): String {
        val decimalPlace =
            when(_distancePrecision) {
                1 -> "0.0"
                2 -> "0.00"
                else -> "0.000"
            }

        val formatter = DecimalFormat(decimalPlace,
            DecimalFormatSymbols(Locale.US))
        formatter.roundingMode = RoundingMode.HALF_UP

        val sDist = formatter.format(r.dec("Distance"))
        return r.int("FromCorner").toString() + ": " + r.int("Degree").toString() +
                "° " + r.int("Minute").toString() + "' " + sDist + "m"
    }

    private fun ShowCorner(northing: Double, easting: Double, corner: String, ptype: ParcelType) {
        // A disc of radius 0.5 around the corner, drawn as the Plot polygon that carries the label
        // text and position.
        val newCorner = geometryFactory.createPoint(Coordinate(easting, northing)).buffer(0.5)
        val feature = _mapDrawingPlot.Add(corner, "", newCorner, 0)
        feature.labelPosX = easting
        feature.labelPosY = northing
        feature.parcelType = ptype.ordinal

        _mapDrawingPlot.AddPoint("", easting, northing)
        _mapNewLabel.add(MapText(corner, easting, northing))
    }

    /**
     * Clears the earlier markers so only this lot's corners show. Rows with FromCorner 0 or below
     * get no marker.
     */
    fun ShowParcelPoints(blockNumber: String, lotNumber: String) {
        _mapNewLabel.clear()
        _mapDrawingPlot.Clear()

        val corners = _lotParcelCorner.ofLot(blockNumber, lotNumber)
        corners.forEach {
            if (it.int("FromCorner") > 0) {
                ShowCorner(it.dbl("Northing"), it.dbl("Easting"), cornerText(it), _lotParcel.parcelType)
            }
        }
    }

    /**
     * Shows every mother-lot corner, using the mother parcel type.
     */
    fun ShowParcelPoints() {
        _mapNewLabel.clear()
        _mapDrawingPlot.Clear()

        val corners = _baseParcelCorner.rows
        corners.forEach {
            if (it.int("FromCorner") > 0) {
                ShowCorner(it.dbl("Northing"), it.dbl("Easting"), cornerText(it), _baseParcel.parcelType)
            }
        }
    }

    /**
     * Returns the first sub-lot polygon that touches or contains the point. It returns null when
     * none does, which includes the time after check 3 or 4 has cleared the Parcel layer.
     */
    fun ParcelAt(x: Double, y: Double): Feature? {
        val point = geometryFactory.createPoint(Coordinate(x, y))
        return _mapDrawingParcel.featureDataTable.firstOrNull {
            it.geometry.intersects(point)
        }
    }

    /**
     * Removes only check output and corner markers; the polygons stay on their layers.
     */
    fun MapRefresh() {
        _mapDrawingScratch.Clear()
        _mapDrawingPlot.Clear()
    }
}
