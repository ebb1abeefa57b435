package com.calmeza.esurveyplan

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/**
 * A named drawing: a table of features that share one visual style.
 */
class MapDrawing(
    val DrawingName: String,
    /** Whether features get an outline; drawings without one are dashed. */
    val enableOutline: Boolean
) {

    companion object {
        /** Geometry factory shared by all drawings. */
        val factory = GeometryFactory()
    }

    /** Rows of this drawing; the visual style lives on the drawing so all rows share it. */
    val featureDataTable = ArrayList<Feature>()

    var fillColor = 0                      // no interior fill
    var outlineColor = if (enableOutline) 0xFFFFC0CB.toInt() else 0x00000000
    var dashed = !enableOutline
    var lineColor = 0xFFFF0000.toInt()
    var pointColor = 0xFFFF0000.toInt()
    var showLabels = true
    var labelColor = 0xFF000000.toInt()
    var pointRadius = 2.5f
    var strokeWidth = 1.5f
    var visible = true

    private var autoIncrement = 1

    fun Clear() {
        featureDataTable.clear()
    }

    private fun NewRow(geom: Geometry): Feature = Feature(autoIncrement++, geom)

    private fun AddRow(row: Feature): Int {
        if (row.parcelId >= autoIncrement) autoIncrement = row.parcelId + 1
        featureDataTable.add(row)
        return row.parcelId
    }

    fun Add(x1: Double, y1: Double, x2: Double, y2: Double): Feature {
        val geom = factory.createLineString(
            arrayOf(Coordinate(x1, y1), Coordinate(x2, y2))
        )
        return NewRow(geom).also { AddRow(it) }
    }

    fun Add(lotNumber: String, blockNumber: String, geometry: Geometry, parcelId: Int): Feature {
        val row = NewRow(geometry)
        row.lotNumber = lotNumber
        row.blockNumber = blockNumber
        row.parcelId = parcelId
        return row.also { AddRow(it) }
    }

    fun Add(lotNumber: String, geometry: Geometry, parcelId: Int): Feature {
        val row = NewRow(geometry)
        row.lotNumber = lotNumber
        // A parcel id of 0 keeps the running counter's id.
        if (parcelId != 0) row.parcelId = parcelId
        return row.also { AddRow(it) }
    }

    /** Adds a row labelled [lotNumber] and returns its parcel id. */
    fun Add(lotNumber: String, geometry: Geometry): Int {
        val row = NewRow(geometry)
        row.lotNumber = lotNumber
        return AddRow(row)
    }

    /** Adds a standalone labelled point feature; label placed at [x],[y]. */
    fun AddPoint(label: String, x: Double, y: Double): Feature {
        val pt = factory.createPoint(Coordinate(x, y))
        val row = NewRow(pt)
        row.lotNumber = label
        row.labelPosX = x
        row.labelPosY = y
        return row.also { AddRow(it) }
    }
}
