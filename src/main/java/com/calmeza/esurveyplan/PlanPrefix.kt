package com.calmeza.esurveyplan

/** Plan prefix record (X line) from a region lookup file. */
class PlanPrefix(
    val planPrefix: String,
    val description: String,
    val isSubdivision: Boolean
)
