/*
 * Robolectric tests of the FormUser licence screen, reached when FormMain starts without a
 * licence, with the "licenses" SharedPreferences serving as the licence store. Each test follows a
 * refusal path: no licence, files that are not licences, stored entries that do not decrypt, OK
 * with nothing loaded, and the one-time Delete License.
 */
package com.calmeza.esurveyplan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Spinner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Licence jobs, on their refusal paths: no licence that passes is made here. */
@RunWith(RobolectricTestRunner::class)
class FormUserTest {
    @Before fun setUp() = resetApp()

    /** The app's start: FormMain without a licence hands over to FormUser. */
    private fun start(): FormUser {
        // Without a licence, FormMain finishes at once, and the activity it started is FormUser.
        val main = Robolectric.buildActivity(FormMain::class.java).setup().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(FormUser::class.java, next).setup().get().also { idle() }
    }

    private fun prefs() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("licenses", Context.MODE_PRIVATE)

    @Test fun startWithoutLicenceAsksForALicenceFile() {
        val user = start()
        // With no stored licence, the licence spinner has no entries.
        assertEquals(0, views(user.window.decorView).filterIsInstance<Spinner>().single().count)
        assertEquals("No license found in Database. Please contact the system administrator.", lastMessage())
        answer(AlertDialog.BUTTON_POSITIVE)
        // Answering yes to the no-licence message opens the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(user).peekNextStartedActivityForResult().intent.action)
    }

    @Test fun addLicenseRefusesFilesThatAreNotLicences() {
        val user = start()
        answer(AlertDialog.BUTTON_POSITIVE)
        val fields = listOf("SubscriberId", "GeLicense", "GeName", "RemoteHost", "RemotePort", "Region")
        // Three inputs are tried: text that is not XML, a file with one field, and a file with all
        // six fields whose values still do not make a licence.
        for (text in listOf("not xml", "<eSurveyPlan><SubscriberId>QUJD</SubscriberId></eSurveyPlan>",
                "<eSurveyPlan>" + fields.joinToString("") { "<$it>QUJDRA==</$it>" } + "</eSurveyPlan>")) {
            pick(user, File.createTempFile("lic", ".xml").apply { writeText(text) })
            assertEquals("Invalid license file. Please contact the system administrator.", lastMessage())
            answer(AlertDialog.BUTTON_POSITIVE)
            // Add License reopens the picker for the next input.
            user.click("Add License")
        }
        val dialog = lastDialog()
        val started = shadowOf(user).nextStartedActivityForResult
        // Cancelling the picker shows no new dialog and stores nothing.
        shadowOf(user).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(dialog, lastDialog())
        assertTrue(LicenseStore(user).GetLicenses().isEmpty())
    }

    @Test fun storedEntriesThatDoNotDecryptAreAConfigurationFault() {
        // An entry placed directly in the preferences and listed under keys, whose value does not
        // decrypt.
        prefs().edit().putStringSet("keys", setOf("Image_X")).putString("Image_X|REG_VAL1", "QUJDRA==").commit()
        start()
        assertEquals("Invalid license configuration. Please contact the system administrator.", lastMessage())
        answer(AlertDialog.BUTTON_POSITIVE)
        // The configuration fault is followed by the no-licence message.
        assertEquals("No license found in Database. Please contact the system administrator.", lastMessage())
    }

    @Test fun okNeedsALoadedLicenceAndCancelFinishes() {
        val user = start()
        answer(AlertDialog.BUTTON_POSITIVE)
        user.click("OK")
        assertEquals("GE information is empty. Please make sure that the license is properly loaded.", lastMessage())
        assertFalse(user.isFinishing)
        answer(AlertDialog.BUTTON_POSITIVE)
        user.click("Cancel")
        assertTrue(user.isFinishing)
    }

    @Test fun deleteLicenseIsOneTimeOnly() {
        val user = start()
        answer(AlertDialog.BUTTON_POSITIVE)
        // Both a yes and a no answer to the delete prompt are tried.
        for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            user.click("Delete License")
            assertTrue(lastMessage().startsWith("Delete All License?"))
            answer(which)
        }
        assertTrue(LicenseStore(user).BeginDelete())
        // Once the Executed entry is set, Delete License refuses with the one-time message.
        prefs().edit().putString("BCD10000100|Executed", "1").commit()
        user.click("Delete License")
        assertEquals("This is only done one time and you already perform this before.", lastMessage())
    }
}
