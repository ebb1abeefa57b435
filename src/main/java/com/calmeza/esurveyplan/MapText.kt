package com.calmeza.esurveyplan

/** A text drawn by [MapView] at world coordinates x (Easting), y (Northing). */
class MapText(val text: String, val x: Double, val y: Double)
