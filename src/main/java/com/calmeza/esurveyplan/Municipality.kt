package com.calmeza.esurveyplan

/** Municipality record from a region lookup file. */
class Municipality(
    val municipalityId: String,
    val municipalityName: String,
    val provinceId: String,
    val municipalityCode: String
)
