/*
 * Holds one parcel id and its JTS geometry together with mutable text, number and flag attributes,
 * which start empty, zero or false.
 */
package com.calmeza.esurveyplan

import org.locationtech.jts.geom.Geometry

class Feature(var parcelId: Int, var geometry: Geometry) {
    var lotNumber = ""
    var blockNumber = ""
    var degree = 0
    var minute = 0
    var distance = 0.0
    var errorFlag = false
    var parcelType = 0
    var fromCorner = 0
    var toCorner = 0
    var labelPosX = 0.0
    var labelPosY = 0.0
}
