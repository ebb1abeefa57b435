package com.calmeza.esurveyplan

/**
 * Process-wide session state for the loaded license.
 */
object Init {
    /** Id of the active subscriber. */
    var _subscriberId: String = ""
    var _geLicense: String = ""
    var _geName: String = ""

    /**
     * 0 means unset. FormUser shows it blank when the region is also empty.
     */
    var _remotePort: Int = 0
    var _remoteHost: String = ""

    /** Region id of the active subscriber; empty until a license is loaded. */
    var _region: String = ""

    /**
     * All three must be non-empty. FormUser_Submit checks the same fields before continuing.
     */
    val isLoggedIn: Boolean
        get() = _geLicense.isNotEmpty() && _subscriberId.isNotEmpty() && _region.isNotEmpty()
}
