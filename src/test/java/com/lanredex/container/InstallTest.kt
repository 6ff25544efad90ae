/*
 * Runs the install end to end on a fresh MainActivity per test: it taps install, waits until the
 * background run re-enables the button, then checks the files on shared storage, the installer
 * intent and what the activity does with the installer's answer. Other tests withhold space or the
 * install right and check that the install stops at a dialog.
 */
package com.lanredex.container

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

/** The install run, the installer's result and the start that clicks install. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    /**
     * Must match the target package in the app's resources, since the data folders and the
     * launcher lookup use it.
     */
    private val target = "com.example.sampleapp"
    private val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @Before
    fun allowEverything() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Every test starts with both rights, and a test that needs one missing turns it off
        // itself.
        packageManager.setCanRequestPackageInstalls(true)
        // FileProvider keeps the roots of the first test's cache folder; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * setup runs create, start and resume, so the views exist and the start intent has been
     * handled by the time it returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Taps install and waits for the run to end; returns the installer request. */
    private fun install(activity: MainActivity): ShadowActivity.IntentForResult {
        activity.views.installAppLayout.performClick()
        // The tap disables the button before the background run starts, and the run's finally
        // block turns it back on.
        assertFalse(activity.views.installAppLayout.isEnabled)
        val deadline = System.currentTimeMillis() + 20_000
        // Idling the main looper runs the posted progress updates and the final re-enable; the 20
        // second deadline ends the wait if the run never finishes, leaving whatever state it
        // reached.
        while (!activity.views.installAppLayout.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Pops the oldest unread start-for-result request, which after a finished run is the
        // installer.
        return shadowOf(activity).nextStartedActivityForResult
    }

    @Test
    fun installPutsTheDataInPlaceAndStartsTheInstaller() {
        val activity = start()
        val request = install(activity)

        val storage = Environment.getExternalStorageDirectory()
        // The expected texts come from the test assets; the obb files keep their main.2 and
        // patch.2 names, and the external data keeps its files subfolder.
        assertEquals("MAIN FILE DATA\n", File(storage, "Android/obb/$target/main.2.$target.obb").readText())
        assertEquals("PATCH FILE DATA\n", File(storage, "Android/obb/$target/patch.2.$target.obb").readText())
        assertEquals("volume=7\n", File(storage, "Android/data/$target/files/settings.txt").readText())

        assertEquals(MainActivity.REQUEST_CODE_INSTALLATION_STEP, request.requestCode)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, request.intent.action)
        // The apk is shared through this app's FileProvider, which is why the provider cache is
        // cleared before each test.
        assertEquals("${activity.packageName}.fileprovider", request.intent.data!!.authority)
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false))
        val apk = activity.contentResolver.openInputStream(request.intent.data!!)!!.use { it.readBytes() }
        assertArrayEquals(activity.assets.open("app.png").use { it.readBytes() }, apk)
        // By the time the button is enabled again, the last progress update, 100%, is on the
        // button.
        assertEquals("Install 100%", activity.views.installAppText.text.toString())
    }

    @Test
    fun installerOkDeletesTheApkLaunchesTheTargetAndCloses() {
        // Gives the target a launcher entry so the activity can start it after a successful
        // install.
        packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(target),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = target; name = "$target.Main" } })
        val activity = start()
        val request = install(activity)
        assertTrue(activity.tempFolder.list()!!.isNotEmpty())

        // RESULT_OK deletes the whole temp folder, launches the target and finishes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse(activity.tempFolder.exists())
        assertEquals(target, shadowOf(activity).nextStartedActivity.component!!.packageName)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installerCancelOnlyDeletesTheApk() {
        val activity = start()
        shadowOf(activity).receiveResult(install(activity).intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.tempFolder.exists())
        // the installer stays the last activity started: the target is not launched
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun startWithInstallAppExtraClicksInstall() {
        packageManager.setCanRequestPackageInstalls(false)
        start(Intent().putExtra("install_app", true))
        assertEquals("Allow installs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun installStopsWithoutSpaceOrWithoutTheRightToInstall() {
        val activity = start()
        // An unchecked capacity box means too little space; that check comes first and leaves the
        // button enabled.
        activity.views.remainingCapacityCheckbox.isChecked = false
        activity.views.installAppLayout.performClick()
        assertEquals("Not enough space", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(activity.views.installAppLayout.isEnabled)

        activity.views.remainingCapacityCheckbox.isChecked = true
        packageManager.setCanRequestPackageInstalls(false)
        activity.views.installAppLayout.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Allow installs", shadowOf(dialog).title)
        assertTrue(activity.views.installAppLayout.isEnabled)
        // OK on this dialog asks for the unknown-sources settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_APP_INFO, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:${activity.packageName}", settings.intent.dataString)
    }
}
