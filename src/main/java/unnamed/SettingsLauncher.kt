/*
 * Starts the unknown-sources settings screen for this package with a request code, so the result
 * comes back to the activity's onActivityResult under REQUEST_CODE_APP_INFO.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.lanredex.container.MainActivity

/** Opens the system's "install unknown apps" screen for this app; MainActivity handles the return. */
class SettingsLauncher(val activity: MainActivity) : Runnable {
    override fun run() {
        activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")), MainActivity.REQUEST_CODE_APP_INFO)
    }
}
