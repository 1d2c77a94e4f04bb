/*
 * Launches SettingsActivity and PermissionActivity under Robolectric, and reruns the application's
 * onCreate. Each test checks visible results: the model rows and about block, the extras that
 * change the test field and fetch an ink model, the toasts and finishing after a microphone
 * permission result, and a logged failure that does not crash the app. Log checks read the
 * "Voiceboard" tag through ShadowLog.
 */
package com.solvadex.voiceboard.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solvadex.voiceboard.R
import com.solvadex.voiceboard.VoiceboardApp
import com.solvadex.voiceboard.asr.AsrSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun settingsShowsARowPerModelAndTheAboutBlock() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val models = a.findViewById<LinearLayout>(R.id.modelsBox)
        // There must be one row for each entry in AsrSpec.all.
        assertEquals(AsrSpec.all.size, models.childCount)
        val box = models.parent as LinearLayout
        // Collects the texts of the TextViews that sit beside modelsBox in its parent.
        val texts = (0 until box.childCount).mapNotNull { (box.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.contains(a.getString(R.string.about_title)))
    }

    @Test
    fun settingsExtrasSetTheTestFieldAndFetchInkModels() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SettingsActivity::class.java)
            .putExtra("field", "password").putExtra("hwdownload", "es")
        val a = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val type = a.findViewById<EditText>(R.id.editTest).inputType
        // Only the variation bits are compared, not the class bits.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, type and InputType.TYPE_MASK_VARIATION)
        // Runs the work posted to the main looper so the fetch result is logged before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("Voiceboard").any { it.msg.startsWith("hw model es: READY") })
    }

    @Test
    fun permissionAlreadyGrantedToastsAndFinishes() {
        // The permission is granted before launch, so the activity toasts and finishes without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.perm_already), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun permissionOutcomeIsToastedAndALastingDenialOpensTheAppSettings() {
        val app = RuntimeEnvironment.getApplication()
        fun answer(result: Int) = Robolectric.buildActivity(PermissionActivity::class.java).setup().get().apply {
            // The result handler is called directly with request code 1, as if the system had
            // answered.
            onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(result))
            assertTrue(isFinishing)
        }
        // Drains every recorded started-activity intent. Each call consumes them, so the second
        // call sees only the ones from the second answer.
        fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(app.getString(R.string.perm_mic_granted), ShadowToast.getTextOfLatestToast())
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS !in opened())
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.perm_mic_open_settings), ShadowToast.getTextOfLatestToast())
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in opened())
    }

    @Test
    fun appOnOnyxSurvivesAFailingExemption() {
        // The manufacturer is set and the log cleared, then onCreate runs again; it must log the
        // failure rather than throw.
        ShadowBuild.setManufacturer("ONYX")
        ShadowLog.clear()
        (RuntimeEnvironment.getApplication() as VoiceboardApp).onCreate()
        assertTrue(ShadowLog.getLogsForTag("Voiceboard").any { it.msg == "hidden api exemptions failed" })
    }
}
