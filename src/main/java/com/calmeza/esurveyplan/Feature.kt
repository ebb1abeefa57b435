package com.calmeza.esurveyplan

import org.locationtech.jts.geom.Geometry

/**
 * Everything but ParcelId and Geometry starts empty, zero or false.
 */
class Feature(var ParcelId: Int, var Geometry: Geometry) {
    var LotNumber = ""
    var BlockNumber = ""
    var Degree = 0
    var Minute = 0
    var Distance = 0.0
    var ErrorFlag = false
    var ParcelType = 0
    var FromCorner = 0
    var ToCorner = 0
    var LabelPosX = 0.0
    var LabelPosY = 0.0
}
