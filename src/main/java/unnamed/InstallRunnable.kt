/*
 * Runs the install steps in a fixed order and, whether they succeed or throw, re-enables the
 * install button on the UI thread so the screen can try again.
 */
package unnamed

import android.os.Environment
import android.util.Log

import com.dressup.avatar.yoyo.doll.modyolo.R
import com.lanredex.container.MainActivity

import java.io.File

/**
 * The install, off the main thread: the obb and external data go to the target app's folders on
 * shared storage, then the apk is handed to the system installer.
 */
class InstallRunnable(val activity: MainActivity, val progressCallback: (Int) -> Unit) : Runnable {
    override fun run() {
        try {
            val targetAppPackageName = activity.getString(R.string.target_app_package_name)
            @Suppress("DEPRECATION")
            val storage = Environment.getExternalStorageDirectory()

            // Each data set goes under the shared-storage folder named after the target package,
            // and a set is skipped when the activity reports none.
            if (activity.hasObbData)
                activity.extractAssetFiles("obb", "obb/info.json", File(storage, "Android/obb/$targetAppPackageName"), progressCallback)

            if (activity.hasExternalData)
                activity.extractAssetFiles("external_data", "external_data/info.json", File(storage, "Android/data/$targetAppPackageName"), progressCallback)

            activity.copyApkWithProgress(progressCallback)
        } catch (e: Exception) {
            // Any failure is logged and ends the run, so the later steps are skipped.
            Log.e("Container", "install failed", e)
        } finally {
            activity.runOnUiThread { activity.views.installAppLayout.isEnabled = true }
        }
    }
}
