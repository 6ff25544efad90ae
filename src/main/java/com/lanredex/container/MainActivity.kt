/*
 * Drives a one-screen installer that refreshes its status each time the activity is created or
 * resumed, then installs or updates a bundled target package on demand. refreshStatus compares the
 * installed version with a configured code, shows whether storage permission is held and whether
 * free space covers a configured size, and sets installMode for the button label. promptInstall
 * checks, in order, storage permission, space and the platform's install-packages permission, then
 * starts InstallRunnable on a worker thread. copyApkWithProgress and extractAssetFiles turn assets
 * into files and report whole percentages through a callback. The results of the permission
 * request, the system installer and app settings come back through the request codes in the
 * companion and resume the flow.
 */
package com.lanredex.container

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.JsonReader
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.dressup.avatar.yoyo.doll.modyolo.R

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.system.exitProcess

import unnamed.WebsiteClickListener
import unnamed.InstallRunnable
import unnamed.InstallClickListener
import unnamed.ProgressUpdater
import unnamed.SettingsLauncher
import unnamed.AssetFileEntry
import unnamed.ActivityViews
import unnamed.BaseActivity
import unnamed.AlertDialogBuilder

/**
 * Holds the install flow's state between callbacks: pendingAction remembers a request interrupted
 * by the permission dialog, and installMode picks the button label.
 */
class MainActivity : BaseActivity() {
    lateinit var views: ActivityViews

    /**
     * True only when the assets hold obb/info.json; together with hasExternalData this decides
     * whether storage permission matters at all.
     */
    val hasObbData get() =
        assets.list("obb")?.contains("info.json") == true

    val hasExternalData get() =
        assets.list("external_data")?.contains("info.json") == true

    // internal cache on api 24+, external cache otherwise
    val tempFolder get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) File(cacheDir, "target_app") else File(externalCacheDir!!, ".temp")

    /**
     * Set to ACTION_INSTALL by promptInstall before any check, so a permission grant that arrives
     * later can resume the install.
     */
    var pendingAction: Int = 0

    /**
     * Written only by refreshStatus and read by promptInstall to pick the progress label; any
     * other value makes promptInstall throw.
     */
    var installMode: Int = INSTALL_MODE_INSTALL

    /**
     * The request codes route results back into onRequestPermissionsResult and onActivityResult;
     * the action and mode values fill pendingAction and installMode.
     */
    companion object {
        const val REQUEST_CODE_PERMISSION = 1
        const val REQUEST_CODE_INSTALLATION_STEP = 2
        const val REQUEST_CODE_APP_INFO = 3

        const val ACTION_NONE = 0
        const val ACTION_INSTALL = 1

        const val INSTALL_MODE_INSTALL = 0
        const val INSTALL_MODE_UPDATE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        views = ActivityViews.inflate(layoutInflater)
        setContentView(views.root)

        // light navigation bar on api 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        views.targetAppName.text = getString(R.string.target_app_name)
        views.installAppLayout.setOnClickListener(InstallClickListener(this))
        views.websiteImage.setOnClickListener(WebsiteClickListener(this))

        // app icon
        try {
            // A missing icon asset raises FileNotFoundException and leaves the layout's default
            // image in place; other IO errors still propagate.
            views.appIcon.setImageDrawable(assets.open("target_app_icon.png").use { Drawable.createFromStream(it, null) })
        } catch (ignored: FileNotFoundException) {}

        // website icon
        try {
            views.websiteImage.setImageDrawable(assets.open("website_icon.png").use { Drawable.createFromStream(it, null) })
        } catch (ignored: FileNotFoundException) {}

        // open the permission popup on touch
        views.sdCardPermissionsCheckbox.setOnTouchListener(DownTouchListener {
            // The checkbox only opens the permission request; its checked state is always set by
            // refreshStatus, never by the touch.
            if (!hasStoragePermission())
                requestStoragePermission()
        })

        // render the help text as html
        views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8")

        // Runs before the automatic click below, so installMode and the capacity checkbox are
        // current when promptInstall reads them.
        refreshStatus()

        // The restart from onActivityResult on API 31+ sets this extra so the install resumes
        // without another tap.
        if (intent.getBooleanExtra("install_app", false))
            views.installAppLayout.performClick()
    }

    /**
     * Refreshes on every return to the screen, for example after installing the package, freeing
     * space or changing permissions in settings.
     */
    override fun onResume() {
        super.onResume()

        refreshStatus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            REQUEST_CODE_PERMISSION -> {
                // after user get back to the app, refresh status
                refreshStatus()

                if (!hasStoragePermission()) {
                    // if user previously rejected permission, ask it again
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Rationale is shown when the user denied before but can still be asked,
                        // so the positive button simply asks again.
                        AlertDialogBuilder(this)
                            .setTitle(R.string.permission_disabled_title)
                            .setMessage(R.string.permission_not_granted_message)
                            .setNegativeButton(R.string.permission_disabled_negative_button)
                            .setPositiveButton(R.string.permission_disabled_positive_button) {
                                requestStoragePermission()
                            }.show()
                    }

                    // if user disabled permission popup, ask it via settings
                    else {
                        // With no rationale after a denial, the dialog is assumed to be
                        // suppressed, so the only route left is this app's details page in system
                        // settings.
                        AlertDialogBuilder(this)
                            .setTitle(R.string.permission_disabled_title)
                            .setMessage(R.string.permission_disabled_message)
                            .setNegativeButton(R.string.permission_disabled_negative_button)
                            .setPositiveButton(R.string.permission_disabled_positive_button) {
                                startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")), REQUEST_CODE_APP_INFO)
                            }.show()

                        // The pending install is dropped here; coming back from settings with
                        // RESULT_OK calls promptInstall directly instead.
                        pendingAction = ACTION_NONE
                    }
                } else {
                    // after permission granted, perform pending action
                    when (pendingAction) {
                        // Only ACTION_INSTALL is resumed; ACTION_NONE does nothing after a grant.
                        ACTION_INSTALL -> {
                            promptInstall()
                        }
                    }
                }

            }
        }
    }

    /**
     * Updates the label, install mode, permission checkbox and capacity checkbox from current
     * system state; promptInstall relies on the capacity checkbox it sets.
     */
    fun refreshStatus() {
        // get version code of installed app
        val targetAppPackageName = getString(R.string.target_app_package_name)
        try {
            val packageInfo = packageManager.getPackageInfo(targetAppPackageName, 0)
            val targetVersionCode = getString(R.string.target_app_version_code).toInt()

            // Example: configured code 50 and installed 49 gives update mode; installed 50 or
            // higher gives install mode, as does the package being absent.
            if (targetVersionCode <= packageInfo.versionCode) {
                views.installAppText.text = getString(R.string.install_app)
                installMode = INSTALL_MODE_INSTALL
            } else {
                views.installAppText.text = getString(R.string.update_app)
                installMode = INSTALL_MODE_UPDATE
            }
        } catch (e: PackageManager.NameNotFoundException) {
            views.installAppText.text = getString(R.string.install_app)
            installMode = INSTALL_MODE_INSTALL
        }

        // update permissions status
        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.isChecked = true
            views.sdPermissionsStatus.text = getString(R.string.permission_granted)
        } else {
            views.sdCardPermissionsCheckbox.isChecked = false
            views.sdPermissionsStatus.text = getString(R.string.permission_not_granted)
        }

        // The configured size is in bytes; it is compared raw against free space but shown in
        // units of 1024 × 1024 below.
        val targetSize = getString(R.string.target_size).toLong()
        // Without an external files directory the free space counts as 0, so the capacity check
        // fails unless the configured size is 0 or less.
        val freeSpace = getExternalFilesDir(null)?.usableSpace ?: 0L

        views.targetAppAdditionalInfo.text = getString(R.string.target_app_additional_info, getString(R.string.target_app_version_name), targetSize / (1024.0 * 1024))
        views.remainingCapacity.text = freeSpace.sizeFormat()
        // This checkbox is the only capacity state promptInstall reads, so it must be refreshed
        // before an install is attempted.
        views.remainingCapacityCheckbox.isChecked = targetSize <= freeSpace
    }

    // decimal (SI) size with one fraction digit
    private fun Long.sizeFormat(): String {
        // Works on the magnitude and adds the sign back, so negative values format like positive
        // ones.
        val sign = if (this < 0L) "-" else ""
        // abs(Long.MIN_VALUE) overflows back to a negative number, so that one value is clamped to
        // Long.MAX_VALUE.
        var absolute = if (this == Long.MIN_VALUE) Long.MAX_VALUE else abs(this)

        // Below 1000 the original value, sign included, is printed in bytes, e.g. 512 gives "512
        // B".
        if (absolute < 1000L) return "$this B"
        // The 999950 limit keeps rounding from showing 1000.0: 999949 gives "999.9 kB", while
        // 999950 falls through and gives "1.0 MB".
        if (absolute < 999950L) return String.format("%s%.1f kB", sign, absolute / 1000.0)

        // Each division moves absolute up one unit, so the next line divides by 1000.0 to show the
        // unit after that; 1,234,567 becomes 1234 here and prints "1.2 MB".
        absolute /= 1000L
        if (absolute < 999950L) return String.format("%s%.1f MB", sign, absolute / 1000.0)

        absolute /= 1000L
        if (absolute < 999950L) return String.format("%s%.1f GB", sign, absolute / 1000.0)

        absolute /= 1000L
        if (absolute < 999950L) return String.format("%s%.1f TB", sign, absolute / 1000.0)

        absolute /= 1000L
        if (absolute < 999950L) return String.format("%s%.1f PB", sign, absolute / 1000.0)

        // Here absolute is in terabytes, so dividing by 1E06 gives exabytes; Long.MAX_VALUE prints
        // "9.2 EB".
        return String.format("%s%.1f EB", sign, absolute / 1E06)
    }

    /**
     * Runs checks in order and returns at the first that fails, leaving a dialog or permission
     * request; only when all pass is the background install started.
     */
    fun promptInstall() {
        pendingAction = ACTION_INSTALL

        val label = when (installMode) {
            INSTALL_MODE_INSTALL -> getString(R.string.install_app)
            INSTALL_MODE_UPDATE -> getString(R.string.update_app)
            else -> throw IllegalArgumentException("Unknown mode: $installMode")
        }

        // The callback may run off the main thread, so each update is posted to the UI thread with
        // the label chosen above.
        val progressCallback = { percentage: Int ->
            runOnUiThread(ProgressUpdater(this, label, percentage))
        }

        // check permission first
        if (!hasStoragePermission()) {
           // The result arrives in onRequestPermissionsResult, which calls this method again if
           // pendingAction is still ACTION_INSTALL.
           requestStoragePermission()
            return
        }

        // check storage capacity
        if (!views.remainingCapacityCheckbox.isChecked) {
            // Reads the checkbox that refreshStatus set instead of measuring space again here.
            AlertDialogBuilder(this)
                .setTitle(R.string.need_space_on_device_title)
                .setMessage(R.string.need_space_on_device_message)
                .setPositiveButton(R.string.need_space_on_device_positive_button)
                .setCancelable(false)
                .show()

            return
        }

        // check for installing permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // On API 26+ installing packages needs a per-app permission; SettingsLauncher handles
            // the positive button, and onResume refreshes state when the user returns.
            AlertDialogBuilder(this)
                .setTitle(R.string.manage_package_installation_title)
                .setMessage(R.string.manage_package_installation_message)
                .setNegativeButton(R.string.manage_package_installation_negative_button)
                .setPositiveButton(R.string.manage_package_installation_positive_button, null, SettingsLauncher(this))
                .setCancelable(false)
                .show()

            return
        }

        // Disabling the layout stops a second tap from starting a second install while the first
        // runs.
        views.installAppLayout.isEnabled = false

        // A single-thread executor runs the one task; shutdown still lets that queued task finish.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(InstallRunnable(this, progressCallback))
        // lets the worker thread end once the install has run
        executor.shutdown()
    }

    fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_PERMISSION)
        } else {
            // Below API 23 storage permission is granted at install time, so no runtime request is
            // made.
            Log.e("Container", "calling `requestPermissions` from lower api")
        }
    }

    /**
     * Reports true when neither data asset has an info.json, so packages without extra data never
     * need the permission.
     */
    fun hasStoragePermission() =
        (!hasExternalData && !hasObbData) || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

    /**
     * Copies the asset byte for byte into a fresh temp file with an .apk suffix, then hands that
     * file to the system installer.
     */
    fun copyApkWithProgress(progressCallback: (Int) -> Unit) {
        tempFolder.mkdirs()

        // createTempFile makes a unique name each call, so repeated installs never overwrite one
        // another; onActivityResult removes the whole folder.
        val file = File.createTempFile("app", ".apk", tempFolder)
        // openFd works only for assets stored uncompressed, so this asset must be packed that way
        // for its length to be read.
        val totalSize = assets.openFd("app.png").use { it.length }

        assets.open("app.png").use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copiedSize = 0L
                var lastPercentage = 0

                var bytesRead: Int = input.read(buffer)
                while (bytesRead > 0) {
                    copiedSize += bytesRead
                    output.write(buffer, 0, bytesRead)

                    // Whole percentages in 0..100; the callback fires only when the value changes,
                    // so each percent is reported at most once.
                    val currentPercentage = (100 * copiedSize / totalSize).toInt()

                    if (currentPercentage != lastPercentage) {
                        progressCallback(currentPercentage)

                        lastPercentage = currentPercentage
                    }

                    bytesRead = input.read(buffer)
                }
            }
        }

        // The installer's answer comes back to onActivityResult with
        // REQUEST_CODE_INSTALLATION_STEP.
        startActivityForResult(Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 a plain file URI can't be passed to another app, so a content URI is
                // built; the authority must match this package's declared FileProvider.
                FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", file)
            } else {
                Uri.fromFile(file)
            }

            // Lets the installer read the content URI without holding any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Asks the installer to return RESULT_OK or a failure code, which onActivityResult
            // uses to decide whether to launch the target.
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }, REQUEST_CODE_INSTALLATION_STEP)
    }


    /**
     * Rebuilds files from one byte stream split across assets named assetDirectory/1,
     * assetDirectory/2 and so on, using the JSON list's order and sizes to cut it into files.
     */
    fun extractAssetFiles(assetDirectory: String, jsonPath: String, outputDirectory: File, progressCallback: (Int) -> Unit) {
        // read json
        val files = mutableListOf<AssetFileEntry>()
        assets.open(jsonPath).use { assetStream ->
            val json = JsonReader(InputStreamReader(assetStream, Charsets.UTF_8))
            // The JSON is an array of objects with "name" and "size"; an entry missing either
            // keeps the default empty name or size 0.
            json.beginArray()
            while (json.hasNext()) {
                json.beginObject()
                var name = ""
                var size: Long = 0
                while (json.hasNext()) {
                    when (json.nextName()) {
                        "name" -> name = json.nextString()
                        "size" -> size = json.nextLong()
                    }
                }
                // List order matters: files are cut from the stream in exactly this order.
                files.add(AssetFileEntry(name, size))
                json.endObject()
            }
            json.endArray()
        }

        // calculate total size
        val totalSize = files.sumOf { it.size }
        var readSize = 0L
        // Starting at -1 makes the first check below report 0 before any byte is copied.
        var lastPercentage = -1L

        // report the starting progress
        val startPercentage = (100 * readSize) / totalSize
        if (startPercentage > lastPercentage) {
            progressCallback(startPercentage.toInt())

            lastPercentage = startPercentage
        }

        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // The parts are numbered from 1; this counter always names the next part to open.
        var fileNumber = 1
        // Kept outside the loop so a part that still has bytes carries over into the next file,
        // and closed in finally if extraction fails.
        var input: InputStream? = null
        try {
            // extract files
            for (entry in files) {
                // Names are resolved relative to outputDirectory and may contain subfolders, which
                // are created first.
                val file = File(outputDirectory, entry.name)
                file.parentFile?.mkdirs()

                file.outputStream().use { output ->
                    var remaining = entry.size
                    while (remaining > 0) {
                        // chunk size, at most the buffer size
                        val toRead = remaining.coerceAtMost(buffer.size.toLong()).toInt()
                        // Chunks are at most DEFAULT_BUFFER_SIZE (8192): a 10000-byte entry is
                        // written as 8192, then 1808.
                        require(toRead <= buffer.size)

                        // read until the chunk is filled, across asset parts
                        var offset = 0
                        var pending = toRead // bytes left to fill the buffer
                        while (pending > 0) {
                            // open the first part
                            if (input == null) {
                                // Opens part 1 on the first read only; later parts are opened when
                                // the current one runs dry.
                                input = assets.open("$assetDirectory/$fileNumber")
                                fileNumber++
                            }

                            // fill the rest of the chunk
                            val bytesRead = input!!.read(buffer, offset, pending)

                            // part exhausted: continue with the next one
                            if (bytesRead < 0) {
                                input.close()
                                // A read of -1 means this part is used up; the chunk continues
                                // from the next part at the same offset, so a chunk can span two
                                // parts.
                                input = assets.open("$assetDirectory/$fileNumber")
                                fileNumber++
                            }

                            // Only positive reads move the offset; after -1 the loop tries again
                            // with the newly opened part.
                            if (bytesRead > 0) {
                                offset += bytesRead
                                pending -= bytesRead
                            }
                        }

                        // write to output
                        output.write(buffer, 0, toRead)

                        remaining -= toRead
                        readSize += toRead

                        // report progress
                        val currentPercentage = (100 * readSize) / totalSize
                        // Example: with 20000 bytes in total, the first 8192-byte chunk gives 40,
                        // so 40 is reported; repeated values are skipped.
                        if (currentPercentage > lastPercentage) {
                            progressCallback(currentPercentage.toInt())

                            lastPercentage = currentPercentage
                        }
                    }
                }
            }
        } finally {
            input?.close()
        }
    }

    /**
     * Runs the action on the initial press of any touch.
     */
    class DownTouchListener(val onTouchDown: () -> Unit) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if(event.action == MotionEvent.ACTION_DOWN) {
                onTouchDown()
                // Returning true consumes the down event before the view's own touch handling, so
                // the checkbox never processes the press itself.
                return true
            }
            return false
        }
    }

    /**
     * Handles results from the system installer and from the app details screen opened for storage
     * permission.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            // deleting apk after installer returns result
            REQUEST_CODE_INSTALLATION_STEP -> {
                // The temp APK folder is deleted whatever the installer returned.
                if (tempFolder.exists())
                    tempFolder.deleteRecursively()

                // Only success launches the target and closes this screen; a cancel or failure
                // leaves the user here to retry.
                if (resultCode == RESULT_OK) {
                    val intent = packageManager.getLaunchIntentForPackage(getString(R.string.target_app_package_name))

                    if (intent != null) {
                        try {
                            startActivity(intent)
                        } catch (ignored: ActivityNotFoundException) {}
                    }
                    // Finishes even when the target has no launch intent or can't be started.
                    finish()
                }
            }

            // back from the app settings
            REQUEST_CODE_APP_INFO -> {
                // On API 31+ a fresh instance is started instead of continuing in this one.
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // on api 31+ restart the app with an install request
                        applicationContext.apply {
                            // A new, cleared task holds the new instance, whose onCreate sees
                            // install_app and clicks the install layout.
                            startActivity(Intent(this, MainActivity::class.java).apply {
                                putExtra("install_app", true)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                        }
                        // Ends this process right after scheduling the restart.
                        exitProcess(0)
                    } else {
                        // On older versions the install resumes in the current instance.
                        promptInstall()
                    }
                }
            }
        }
    }
}
