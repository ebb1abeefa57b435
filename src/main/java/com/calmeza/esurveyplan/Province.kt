package com.calmeza.esurveyplan

/** Province record from a region lookup file. */
class Province(
    val provinceId: String,
    val provinceName: String,
    val regionId: String,
    val provinceCode: String
)
