package com.calmeza.esurveyplan

/** Kind of parcel table a view reads; FormValidateLogic stores the ordinal on plotted corners. */
enum class ParcelType { ResultantLot, MotherLot, Boundary, BlockLot }
