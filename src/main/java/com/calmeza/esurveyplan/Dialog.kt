/*
 * Shows modal alert dialogs under one shared title, with CRLF line breaks turned into LF before
 * display. Every dialog is non-cancelable, so it closes only through its buttons, and each button
 * runs its matching callback after it is pressed. Every entry point first checks the activity and
 * does nothing when it is finishing or destroyed, and in that case no callback ever runs.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.app.AlertDialog

/// App-wide dialogs.
/// Show/ShowWarning/ShowFault show an info/warning/error message;
/// ShowQuestion adds Yes/No buttons.
/// Returns immediately; ShowQuestion's answer comes back through the callbacks.
object Dialog {
    private const val Title = "eSurveyPlan"
    // Normalises Windows line breaks to "\n".
    private fun text(message: String) = message.replace("\r\n", "\n")

    private fun box(activity: Activity, message: String, icon: Int, onOk: (() -> Unit)?) {
        // A dialog cannot be shown on a finishing or destroyed activity, so it is skipped, and
        // onOk is then never invoked.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(Title)
            .setIcon(icon)
            .setMessage(text(message))
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> onOk?.invoke() }
            .show()
    }

    /**
     * The three message variants differ only in icon; onOk defaults to null, so OK just closes the
     * dialog.
     */
    fun Show(a: Activity, message: String, onOk: (() -> Unit)? = null) =
        box(a, message, android.R.drawable.ic_dialog_info, onOk)

    fun ShowWarning(a: Activity, message: String, onOk: (() -> Unit)? = null) =
        box(a, message, android.R.drawable.ic_dialog_alert, onOk)

    fun ShowFault(a: Activity, message: String, onOk: (() -> Unit)? = null) =
        box(a, message, android.R.drawable.ic_delete, onOk)

    /**
     * onNo defaults to a no-op, so the caller only has to handle Yes.
     */
    fun ShowQuestion(a: Activity, message: String, defaultIsYes: Boolean,
                     onYes: () -> Unit, onNo: () -> Unit = {}) {
        if (a.isFinishing || a.isDestroyed) return
        AlertDialog.Builder(a)
            .setTitle(Title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(text(message))
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ -> onYes() }
            .setNegativeButton("No") { _, _ -> onNo() }
            .show()
    }

    // Yes/No plus a Cancel button.
    // Answers come back through the callbacks, asynchronously.
    fun ShowQuestionCancel(a: Activity, message: String,
                           onYes: () -> Unit, onNo: () -> Unit, onCancel: () -> Unit = {}) {
        if (a.isFinishing || a.isDestroyed) return
        AlertDialog.Builder(a)
            .setTitle(Title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(text(message))
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ -> onYes() }
            .setNegativeButton("No") { _, _ -> onNo() }
            .setNeutralButton("Cancel") { _, _ -> onCancel() }
            .show()
    }
}
