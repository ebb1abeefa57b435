package com.calmeza.esurveyplan

import android.net.Uri

/** Application-wide runtime state. */
object App {
    /** Loaded boundary tables for the selected region.  Null until one is loaded. */
    var bizLookUp: BizLookup? = null

    /** Region name (lookup file base name) of [bizLookUp]. */
    var lookupRegion: String = ""

    /** The current survey, null if none. */
    var bizSurvey: BizSurvey? = null

    /** console open/closed state */
    var consoleOpen: Boolean = false

    /** Uri of the current xml file, null if none */
    var xmlFile: Uri? = null

    /** display name of the current xml file */
    var xmlFileName: String = ""

    /** decimal places used to report distances */
    var distancePrecision: Int = 2

    /** Set while a background task is running. */
    @Volatile
    var busy: Boolean = false
}
