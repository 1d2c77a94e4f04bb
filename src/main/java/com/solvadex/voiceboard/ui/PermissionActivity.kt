/*
 * Asks the user for one runtime permission, chosen from the launching intent's extra, and then
 * closes itself. onCreate exits early when the notification permission does not apply or the
 * permission is already held; otherwise it starts the system request. The result callback shows a
 * toast and, when a denial can no longer be asked again, opens this app's system settings page.
 * Both steps call getPermission, so they act on the same permission read from the intent.
 */
package com.solvadex.voiceboard.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solvadex.voiceboard.R

class PermissionActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PERM = "perm"
        const val PERM_NOTIF = "notif"
        private const val REQ_CODE = 1
    }

    // Notification permission when the extra asks for it, microphone otherwise
    private fun getPermission(): String {
        return if (intent?.getStringExtra(EXTRA_PERM) == PERM_NOTIF) {
            Manifest.permission.POST_NOTIFICATIONS
        } else {
            Manifest.permission.RECORD_AUDIO
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val perm = getPermission()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions there is nothing to request, so the activity closes without a message.
        if (perm == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish()
            return
        }
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.perm_already, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The answer arrives in onRequestPermissionsResult, which does not compare the request
        // code against REQ_CODE.
        ActivityCompat.requestPermissions(this, arrayOf(perm), REQ_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val perm = getPermission()
        // Only one permission is requested, so index 0 holds its result; an empty array, as when
        // the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        if (granted) {
            val msg = if (perm == Manifest.permission.RECORD_AUDIO) R.string.perm_mic_granted else R.string.perm_notif_granted
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        } else {
            // After a denial, false here means the system will not show the dialog again, so the
            // settings screen is the only remaining way to grant it.
            val canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, perm)
            if (!canAskAgain) {
                Toast.makeText(this, R.string.perm_mic_open_settings, Toast.LENGTH_LONG).show()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
        // Runs on every path, granted or denied, so the activity never stays open after the
        // answer.
        finish()
    }
}
