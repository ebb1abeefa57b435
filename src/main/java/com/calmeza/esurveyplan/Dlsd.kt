package com.calmeza.esurveyplan

import java.math.BigDecimal

/// Typed, null-safe reads/writes on the string row cells. Blank or unconvertible
/// text reads as 0 instead of throwing.
fun LinkedHashMap<String, String>.s(col: String) = this[col] ?: ""
@JvmName("sOf") fun s(row: LinkedHashMap<String, String>, col: String) = row.s(col)
fun LinkedHashMap<String, String>.dec(col: String): BigDecimal =
    try {
        this[col]?.trim()?.takeIf { it.isNotEmpty() }?.let { BigDecimal(it) } ?: BigDecimal.ZERO
    } catch (e: NumberFormatException) { BigDecimal.ZERO }
@JvmName("decOfRow") fun dec(row: LinkedHashMap<String, String>, col: String) = row.dec(col)
fun LinkedHashMap<String, String>.dbl(col: String) = dec(col).toDouble()
/// Decodes via BigDecimal so whole-number decimal text (e.g. "1121.00") is read as an integer.
fun LinkedHashMap<String, String>.int(col: String): Int =
    try {
        this[col]?.trim()?.takeIf { it.isNotEmpty() }?.let { BigDecimal(it).toInt() } ?: 0
    } catch (e: NumberFormatException) { 0 }
@JvmName("intOfRow") fun int(row: LinkedHashMap<String, String>, col: String) = row.int(col)
fun LinkedHashMap<String, String>.bool(col: String) =
    this[col]?.trim()?.equals("true", ignoreCase = true) == true
@JvmName("boolOf") fun bool(row: LinkedHashMap<String, String>, col: String) = row.bool(col)
fun LinkedHashMap<String, String>.setBool(col: String, v: Boolean) {
    this[col] = if (v) "true" else "false"
}
@JvmName("setBoolOf") fun setBool(row: LinkedHashMap<String, String>, col: String, v: Boolean) = row.setBool(col, v)
/// case-insensitive text comparison
fun dtEq(a: String, b: String) = a.trimEnd(*charArrayOf()) .equals(b.trimEnd(*charArrayOf()), true)
@JvmName("dtEqOf") fun String.dtEq(other: String) = dtEq(this, other)

/// Plain-decimal text, never in scientific notation.
fun decText(d: BigDecimal): String = d.toPlainString()
@JvmName("decTextOf") fun BigDecimal.decText() = decText(this)

/// Rounds half-even to n decimal places, only when the scale exceeds n.
fun roundDec(d: BigDecimal, n: Int): BigDecimal {
    return if (d.scale() <= n) d
    else d.setScale(n, java.math.RoundingMode.HALF_EVEN)
}
@JvmName("roundDecOf") fun BigDecimal.roundDec(n: Int) = roundDec(this, n)

/// Converts a Double to BigDecimal at 15 significant digits with trailing zeros
/// stripped (scale kept >= 0); zero, NaN and infinity give zero.
fun decOf(x: Double): BigDecimal {
    if (x == 0.0 || x.isNaN() || x.isInfinite()) return BigDecimal.ZERO
    var d = BigDecimal(x).round(java.math.MathContext(15)).stripTrailingZeros()
    if (d.scale() < 0) d = d.setScale(0)
    return d
}
@JvmName("decOfDouble") fun Double.decOf() = decOf(this)

/// Round-half-to-even to n decimal places, rendered as plain-decimal text
/// without trailing zeros.
fun roundDblText(x: Double, n: Int): String =
    BigDecimal.valueOf(x)
        .setScale(n, java.math.RoundingMode.HALF_EVEN)
        .stripTrailingZeros()
        .let { if (it.scale() < 0) it.setScale(0) else it }
        .toPlainString()
@JvmName("roundDblTextOf") fun Double.roundDblText(n: Int) = roundDblText(this, n)

/// Round-half-to-even to n decimal places, as a Double.
fun roundDbl(x: Double, n: Int): Double =
    BigDecimal.valueOf(x).setScale(n, java.math.RoundingMode.HALF_EVEN).toDouble()
@JvmName("roundDblOf") fun Double.roundDbl(n: Int) = roundDbl(this, n)
