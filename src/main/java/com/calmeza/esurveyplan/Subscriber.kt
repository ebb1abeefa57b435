/*
 * Exposes one licence's fields under readable names, taken from the REG_VAL constructor
 * parameters, plus a display string: GE name N with licence L shows as "N (L)".
 */
package com.calmeza.esurveyplan

/** One stored license, its REG_VAL fields decrypted. */
class Subscriber(
    val serialNo: String,
    REG_VAL1_SUBSCRIBER: String,
    REG_VAL2_GE_LICENSE: String,
    REG_VAL3_GE_NAME: String,
    REG_VAL4_HOST: String,
    REG_VAL5_PORT: Int,
    REG_VAL6_REGION: String
) {
    val subscriberGuid = REG_VAL1_SUBSCRIBER
    val geLicense = REG_VAL2_GE_LICENSE
    val geName = REG_VAL3_GE_NAME
    val remotehost = REG_VAL4_HOST
    val remotePort = REG_VAL5_PORT
    val regionId = REG_VAL6_REGION

    /** Spinner text. */
    val display: String get() = "$geName ($geLicense)"
}
