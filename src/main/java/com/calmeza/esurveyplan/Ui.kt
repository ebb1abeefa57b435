/*
 * Builds Android views in code instead of XML, through Activity extensions that size things in
 * density-independent pixels via dp. The layout-param helpers go with addView calls, while box
 * adds its caption and field to the given parent itself. displayName asks the content resolver for
 * a URI's display name.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Small programmatic‑UI helpers (no XML). */

fun Activity.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

fun Activity.vbox(padDp: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Positive padding is converted by dp and applied equally to all four sides; zero or negative
    // keeps the default.
    if (padDp > 0) setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
}

fun Activity.hbox() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun Activity.label(text: String, dp: Float = 14f, bold: Boolean = false, color: Int = Color.BLACK) =
    TextView(this).apply {
        // textSize takes scaled pixels, so the dp parameter is passed through without dp()
        // conversion.
        this.text = text; textSize = dp; setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

fun Activity.button(text: String, onClick: (View) -> Unit) = Button(this).apply {
    this.text = text; isAllCaps = false; setOnClickListener { onClick(it) }
}

fun wrap() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
fun fill() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
/**
 * Zero width plus a weight shares leftover space, so two weight(1f) children get half each.
 */
fun weight(w: Float = 1f) = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w)

/** Labelled single-line text input. */
fun Activity.box(parent: LinearLayout, caption: String, maxLength: Int = 0,
                 readOnly: Boolean = false, inputType: Int = InputType.TYPE_CLASS_TEXT,
                 upperCase: Boolean = false): EditText {
    parent.addView(label(caption, 12f, color = Color.DKGRAY), fill().apply { topMargin = dp(6) })
    val et = EditText(this).apply {
        this.inputType = inputType
        val f = ArrayList<android.text.InputFilter>()
        if (maxLength > 0) f.add(android.text.InputFilter.LengthFilter(maxLength))
        if (upperCase) f.add(android.text.InputFilter.AllCaps())
        // The filter array is replaced outright, so with neither option set the field has no
        // filters.
        filters = f.toTypedArray()
        isSingleLine = true
        // Without a key listener or focus the user cannot type, yet setText still updates the
        // field.
        if (readOnly) { isFocusable = false; isCursorVisible = false; keyListener = null; setTextColor(Color.DKGRAY); setBackgroundColor(0xFFEEEEEE.toInt()); setPadding(dp(8),dp(8),dp(8),dp(8)) }
    }
    parent.addView(et, fill())
    return et
}

fun Activity.displayName(uri: android.net.Uri): String {
    var name: String? = null
    try {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) name = c.getString(0) }
    } catch (_: Exception) {}
    // Uses the last path segment, then the whole URI string, when the query throws, finds no row
    // or returns an empty name.
    return name?.takeIf { it.isNotEmpty() } ?: (uri.lastPathSegment ?: uri.toString())
}
