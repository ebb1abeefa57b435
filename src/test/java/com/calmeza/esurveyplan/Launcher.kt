package com.calmeza.esurveyplan

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its host does (`mvn test -Dtest=Launcher`): the manifest's MAIN/LAUNCHER
 * activity under Robolectric, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        ShadowLooper.idleMainLooper()
        // A hand-over to another screen (FormMain without a licence opens FormUser) is followed.
        shadowOf(activity).nextStartedActivity?.let { next: Intent ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        println("== ${activity.title}")
        texts(activity.window.decorView).forEach { println(it) }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("[dialog] " + shadowOf(it).message) }
    }
}
