/*
 * Immutable record of one tie point: a projection type id, northing and easting pairs for three
 * grids as BigDecimal, and municipality and province ids and names.
 */
package com.calmeza.esurveyplan

import java.math.BigDecimal

class TiePoint(
    val tiePointId: Int,
    val tiePointName: String,
    val ProjectionTypeId: Int,
    val LPCSNorthing: BigDecimal,
    val LPCSEasting: BigDecimal,
    val PTMNorthing: BigDecimal,
    val PTMEasting: BigDecimal,
    val PRSNorthing: BigDecimal,
    val PRSEasting: BigDecimal,
    val MunicipalityId: String,
    val MunicipalityName: String,
    val ProvinceId: String,
    val ProvinceName: String,
)
