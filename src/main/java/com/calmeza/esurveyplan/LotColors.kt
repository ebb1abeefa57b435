package com.calmeza.esurveyplan

/**
 * Shared colour constants and stroke widths for drawing lots.
 */
object LotColors {
    const val Mother = 0xFF1565C0.toInt()     // strong blue
    const val Sublot = 0xFF2E7D32.toInt()     // green
    const val Corner = 0xFF424242.toInt()     // dark grey
    const val Block = 0xFF6A1B9A.toInt()      // purple

    const val MotherWidth = 4.0f
    const val SublotWidth = 1.5f
}
