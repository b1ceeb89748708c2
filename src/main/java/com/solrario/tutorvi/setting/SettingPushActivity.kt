/*
 * Keeps a switch in step with whether notifications are enabled for the app and, on Android O and
 * later, for the channel whose id is the app name, and sends the user to the system settings when
 * they flip it. The switch never changes notification state itself: onResume re-reads the real
 * state every time the screen returns from settings. The isTouched flag ties the two listeners
 * together so only user toggles open settings.
 */
package com.solrario.tutorvi.setting

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.util.view.NavigationBarView

class SettingPushActivity : BaseActivity() {
    /**
     * Assigned in onCreate, which runs before the first onResume read of it.
     */
    lateinit var channelId: String
    var isTouched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting_push)

        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener {
            finish()
        }

        channelId = getString(R.string.app_name)

        // Only react to changes made by the user, not to setChecked() in onResume
        findViewById<SwitchCompat>(R.id.chat_push_switch).setOnTouchListener { _, _ ->
            isTouched = true
            // Returning false leaves the touch unconsumed, so the switch still toggles and fires
            // the checked-change listener below.
            false
        }
        findViewById<SwitchCompat>(R.id.chat_push_switch).setOnCheckedChangeListener { _, _ ->
            if (isTouched) {
                // Cleared here so that the later isChecked assignment in onResume does not open
                // settings again.
                isTouched = false
                // The new checked value is ignored; the real state is applied in onResume once the
                // user comes back.
                openNotificationSettings()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The helper reports whether notifications are blocked (on O and later, the channel), so
        // negating it checks the switch only when the channel exists and app notifications are on.
        val enable = !isNotificationChannelEnabled(channelId)
        findViewById<SwitchCompat>(R.id.chat_push_switch).isChecked = enable
    }

    /**
     * Despite the name, this returns true when notifications are off; below O only the app-wide
     * setting is consulted.
     */
    private fun isNotificationChannelEnabled(channelId: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(channelId)) {
                false
            } else isChannelBlocked(channelId)
        } else !NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    private fun openNotificationSettings() {
        // On O and later this opens the app's notification page by package extra; earlier versions
        // open the app details page from a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(intent)
        } else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /**
     * Returns true when no channel with this id exists; if it exists, the result depends only on
     * the app-wide notification setting.
     */
    private fun isChannelBlocked(channelId: String): Boolean {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService can return null, in which case this throws.
            manager!!.getNotificationChannel(channelId)
        } else Unit

        return if (channel != null) {
            !NotificationManagerCompat.from(this).areNotificationsEnabled()
        } else true

    }
}
