/*
 * Builds a license-picking screen in code and fills a spinner from LicenseStore's subscriber list.
 * Choosing an entry and pressing Load copies that subscriber's fields into the shared Init object,
 * and the read-only boxes always show what Init holds. Moving the spinner to a different entry
 * clears Init's license fields until Load is pressed again. Add License opens the system document
 * picker, and onActivityResult hands the file bytes to the store before the list is reloaded. OK
 * moves on to FormMain only once Init holds a license, a subscriber id and a region.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner

/** License selection screen, backed by [LicenseStore]. */
class FormUser : Activity() {
    private lateinit var store: LicenseStore
    private lateinit var BoxSubscriber: Spinner
    private lateinit var BoxGeLicense: EditText
    private lateinit var BoxGeName: EditText
    private lateinit var BoxRegion: EditText
    private lateinit var BoxHost: EditText
    private lateinit var BoxPort: EditText
    private lateinit var ButtonDelete: Button
    /**
     * Positions in this list match spinner positions, so it is replaced together with the adapter
     * in GetLicenses and afterDelete.
     */
    private var licenses: List<Subscriber> = emptyList()

    /** Subscriber index whose fields are currently loaded; -1 = none. */
    private var loadedPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "eSurveyPlan - License"
        // The store must exist before GetLicenses, and BuildUi must run first because GetLicenses
        // sets the adapter on the spinner BuildUi creates.
        store = LicenseStore(this)
        BuildUi()
        GetLicenses()
    }

    // -------------------------------------------------------------------------
    // Screen construction
    // -------------------------------------------------------------------------

    private fun BuildUi() {
        // Every call builds a fresh view tree and reassigns the lateinit view fields, which lets
        // onConfigurationChanged call it again to replace the whole screen.
        val root = vbox(padDp = 16)
        root.addView(label("LAMS e-SurveyPlan 2.4", dp = 20f, bold = true, color = 0xFF1B5E20.toInt()))
        root.addView(label("License", dp = 12f, color = 0xFF444444.toInt()), fill().apply { topMargin = dp(12) })

        // Subscriber row: [ Spinner ] [ Load ]
        val subRow = hbox()
        BoxSubscriber = Spinner(this)
        subRow.addView(BoxSubscriber, weight())
        // Only Load copies the selection into Init; picking an entry alone does not.
        subRow.addView(button("Load") { SetLicense() }, wrap())
        root.addView(subRow, fill())

        // These boxes display Init's values; DisplayLicense is the only place their text is set.
        BoxGeLicense = box(root, "GE License", readOnly = true)
        BoxGeName = box(root, "GE Name", readOnly = true)
        BoxRegion = box(root, "Region", readOnly = true)
        BoxHost = box(root, "Host", readOnly = true)
        BoxPort = box(root, "Port", readOnly = true)

        val btnRow = hbox()
        btnRow.addView(button("Add License") { LoadLicense() }, weight())
        // Kept in a field because its enabled state is set from the store after every list load or
        // delete.
        ButtonDelete = button("Delete License") { DeleteLicense() }
        btnRow.addView(ButtonDelete, weight())
        root.addView(btnRow, fill().apply { topMargin = dp(12) })

        root.addView(
            label(
                "Note: The Delete License offers the Geodetic Engineers to delete pre-loaded license. This  is one time deletion only and cannot be undone. ",
                dp = 12f,
                color = 0xFF444444.toInt(),
            ),
        )

        val okRow = hbox()
        okRow.addView(button("OK") { FormUser_Submit() }, weight())
        okRow.addView(button("Cancel") { finish() }, weight())
        root.addView(okRow, fill().apply { topMargin = dp(16) })

        setContentView(ScrollView(this).apply { addView(root) })

        // Switching subscriber clears the previously loaded fields.
        BoxSubscriber.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Keeps the fields when the spinner settles on the entry already loaded, such as
                // position 0 right after GetLicenses. Any other position clears Init, so a user
                // who picks entry 2 sees empty boxes until Load.
                if (pos != loadedPos) ClearLicense()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Nothing to rebuild until the UI exists.
        if (!::BoxSubscriber.isInitialized) return
        // Read before BuildUi, because BuildUi replaces the spinner with a new, empty one.
        val pos = BoxSubscriber.selectedItemPosition
        BuildUi()
        BoxSubscriber.adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, licenses.map { it.display })
        if (pos in licenses.indices) BoxSubscriber.setSelection(pos)
        ButtonDelete.isEnabled = !store.IsDeletedLicense
        // The rebuilt boxes start empty, so they are refilled from Init.
        DisplayLicense()
    }

    // -------------------------------------------------------------------------
    // Subscriber list
    // -------------------------------------------------------------------------

    private fun GetLicenses() {
        // Holds the error text when reading the store throws; null means the read worked.
        var config: String? = null
        licenses =
            try {
                store.GetLicenses()
            } catch (e: Exception) {
                config = "Invalid license configuration. Please contact the system administrator."
                emptyList()
            }

        BoxSubscriber.adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, licenses.map { it.display })
        // After a new adapter is set, the spinner selects the first entry of a non-empty list, so
        // that subscriber loads at once. With an empty list nothing is loaded and the old Init
        // values stay on screen.
        SetLicense()
        ButtonDelete.isEnabled = !store.IsDeletedLicense

        // Passed as the first fault's callback, so the empty-list fault follows the configuration
        // fault instead of both showing at once. Its own callback opens the file picker.
        val emptyCheck = {
            if (licenses.isEmpty())
                Dialog.ShowFault(this, "No license found in Database. Please contact the system administrator.") {
                    LoadLicense()
                }
        }
        if (config != null) Dialog.ShowFault(this, config) { emptyCheck() }
        else emptyCheck()
    }

    private fun SetLicense() {
        val pos = BoxSubscriber.selectedItemPosition
        if (pos in licenses.indices) {
            val s = licenses[pos]
            Init._subscriberId = s.subscriberGuid
            Init._geLicense = s.geLicense
            Init._geName = s.geName
            Init._region = s.regionId
            Init._remotePort = s.remotePort
            Init._remoteHost = s.remotehost
            loadedPos = pos
        }
        // An out-of-range selection leaves whatever was loaded before.
        DisplayLicense()
    }

    private fun DisplayLicense() {
        BoxGeLicense.setText(Init._geLicense)
        BoxGeName.setText(Init._geName)
        BoxRegion.setText(Init._region)
        // The port box is left blank only in the cleared state, where the port is 0 and the region
        // is empty. A loaded subscriber whose port is 0 shows "0".
        BoxPort.setText(if (Init._remotePort == 0 && Init._region.isEmpty()) "" else Init._remotePort.toString())
        BoxHost.setText(Init._remoteHost)
    }

    /**
     * Leaves _subscriberId as it is; afterDelete resets it separately.
     */
    private fun ClearLicense() {
        Init._geLicense = ""
        Init._geName = ""
        Init._region = ""
        Init._remotePort = 0
        Init._remoteHost = ""
        loadedPos = -1
        DisplayLicense()
    }

    // -------------------------------------------------------------------------
    // OK / license import
    // -------------------------------------------------------------------------

    private fun FormUser_Submit() {
        // These are the same three fields that Init.isLoggedIn checks.
        if (Init._geLicense == "" || Init._subscriberId == "" || Init._region == "") {
            Dialog.ShowFault(this, "GE information is empty. Please make sure that the license is properly loaded.")
            return
        }
        startActivity(Intent(this, FormMain::class.java))
        finish()
    }

    private fun LoadLicense() {
        val open =
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any file type is offered; the store alone decides whether the contents are
                // accepted.
                type = "*/*"
                putExtra(Intent.EXTRA_TITLE, "Open eSurveyPlan license file")
            }
        startActivityForResult(open, REQ_LICENSE)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_LICENSE) return
        if (resultCode != RESULT_OK) return
        // The dialog was cancelled, or it returned no document.
        val uri = data?.data ?: return

        val bytes =
            try {
                // If openInputStream returns null, the !! throws and that case is reported the
                // same way as a failed read. The use block closes the stream.
                contentResolver.openInputStream(uri).use { it!!.readBytes() }
            } catch (e: Exception) {
                Dialog.ShowFault(this, "Invalid license file. Please contact the system administrator.")
                return
            }

        // A non-null result is the reason the import was refused.
        store.LoadLicense(bytes)?.let { deny ->
            Dialog.ShowFault(this, deny)
            return
        }
        // A successful import reloads the list, and the first entry loads into Init again.
        GetLicenses()
    }

    private fun DeleteLicense() {
        if (!store.BeginDelete()) {
            Dialog.ShowFault(this, "This is only done one time and you already perform this before.")
            return
        }

        // YES removes every license. NO removes only the subscriber now selected in the spinner.
        // afterDelete runs only when the store reports success.
        Dialog.ShowQuestionCancel(
            this,
            "Delete All License?\r\nNote:\r\nThis is one time deletion only and cannot be undone.\r\n\r\n[YES] Delete All\r\n[NO] Delete Selected License",
            { if (store.DeleteAll()) afterDelete() },
            {
                val pos = BoxSubscriber.selectedItemPosition
                if (pos in licenses.indices && store.DeleteSelected(licenses[pos].subscriberGuid)) afterDelete()
            },
        )
    }

    /**
     * Resets the session and reloads the list without calling SetLicense, so nothing is
     * auto-loaded. A failed reload yields an empty list. Delete stays disabled here whatever the
     * store flag says.
     */
    private fun afterDelete() {
        Init._subscriberId = ""
        ClearLicense()
        licenses =
            try {
                store.GetLicenses()
            } catch (e: Exception) {
                emptyList()
            }
        BoxSubscriber.adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, licenses.map { it.display })
        ButtonDelete.isEnabled = false
    }

    companion object {
        /**
         * Request code that onActivityResult uses to recognise the license-file picker result.
         */
        private const val REQ_LICENSE = 1
    }
}
