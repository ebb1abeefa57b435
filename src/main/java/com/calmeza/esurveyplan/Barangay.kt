package com.calmeza.esurveyplan

/** Barangay boundary record from a region lookup file. */
class Barangay(
    val barangayId: String,
    val barangayName: String,
    val municipalityId: String,
    val barangayCode: String
)
