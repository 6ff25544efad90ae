/*
 * Checks the main screen of a started MainActivity: what it shows, the Install or Update label
 * after a resume, the free-space format, the storage-permission flow from the checkbox and from
 * the install button, and the website tap. The system permission dialog is answered by hand from
 * the pending request.
 */
package com.lanredex.container

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent

import com.dressup.avatar.yoyo.doll.modyolo.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The screen, install or update, the storage permission and the website. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already resumed.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val views = activity.views

    /**
     * Taps OK on the latest dialog and runs what the tap posted, then returns the dialog so its
     * message can be checked.
     */
    private fun clickPositive(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun screenShowsTheTargetAppFromResourcesAndAssets() {
        assertEquals("Sample App", views.targetAppName.text.toString())
        // The size is in binary MiB with one decimal, unlike the free-space line, which uses
        // decimal units.
        assertEquals("Version 1.1, 0.1 MiB", views.targetAppAdditionalInfo.text.toString())
        assertEquals(activity.getString(R.string.help_text), shadowOf(views.helpTextWeb).lastLoadData.data)
        assertEquals(96, views.appIcon.drawable.intrinsicWidth)
        assertEquals(120, views.websiteImage.drawable.intrinsicWidth)
        assertEquals("Install", views.installAppText.text.toString())
        assertFalse(views.sdCardPermissionsCheckbox.isChecked)
        assertEquals("Storage permission not granted", views.sdPermissionsStatus.text.toString())
        assertTrue(views.remainingCapacityCheckbox.isChecked)
        // Free space depends on the host, so only its form is checked.
        assertTrue(views.remainingCapacity.text.matches(Regex("\\d+\\.\\d [kMGTPE]B")))
    }

    @Test
    fun labelSaysUpdateOnlyWhenTheInstalledTargetIsOlder() {
        // Installs a fake target of that version code, then pauses and resumes, since the label is
        // refreshed there.
        fun resumeWithInstalled(versionCode: Int): String {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.sampleapp"
                @Suppress("DEPRECATION")
                this.versionCode = versionCode
            })
            controller.pause().resume()
            return views.installAppText.text.toString()
        }
        // An installed code 1 reads Update and 2 reads Install, so the packaged target's code is
        // above 1 and not above 2.
        assertEquals("Update", resumeWithInstalled(1))
        assertEquals("Install", resumeWithInstalled(2))
        resumeWithInstalled(1)
        shadowOf(activity.packageManager).deletePackage("com.example.sampleapp")
        controller.pause().resume()
        assertEquals("Install", views.installAppText.text.toString())
    }

    @Test
    fun freeSpaceIsShownInDecimalUnitsWithOneFractionDigit() {
        // sizeFormat is private, so it is reached by reflection and called on the live activity.
        val sizeFormat = MainActivity::class.java.getDeclaredMethod("sizeFormat", Long::class.javaPrimitiveType)
        sizeFormat.isAccessible = true
        fun format(bytes: Long) = sizeFormat.invoke(activity, bytes) as String
        assertEquals("999 B", format(999))
        assertEquals("1.0 kB", format(1000))
        // Rounding happens before the unit is picked: 999 949 B is 999.949 kB and is shown as
        // 999.9 kB, while 999 950 B rounds to 1000.0 kB and so is shown as 1.0 MB.
        assertEquals("999.9 kB", format(999_949))
        assertEquals("1.0 MB", format(999_950))
        assertEquals("1.0 GB", format(999_950_000))
        // The sign is kept even at the extremes: Long.MIN_VALUE, whose absolute value does not fit
        // in a Long, still gives -9.2 EB.
        assertEquals("-1.5 kB", format(-1500))
        assertEquals("9.2 EB", format(Long.MAX_VALUE))
        assertEquals("-9.2 EB", format(Long.MIN_VALUE))
    }

    /** Answers the pending permission request as the system's dialog does. */
    private fun answer(result: Int) {
        // The permission request appears as an activity started for a result; the checks confirm
        // its request code and that only the storage permission was asked for.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_PERMISSION, request.requestCode)
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Granting in the shadow application first makes later permission checks agree with the
        // answer.
        if (result == PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(WRITE_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /**
     * A touch down, not a click, starts the permission request from the checkbox.
     */
    private fun touchCheckbox() =
        views.sdCardPermissionsCheckbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))

    @Test
    fun grantAfterInstallTapRefreshesAndResumesTheInstall() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        views.installAppLayout.performClick()
        answer(PERMISSION_GRANTED)

        assertTrue(views.sdCardPermissionsCheckbox.isChecked)
        assertEquals("Storage permission granted", views.sdPermissionsStatus.text.toString())
        // the install went on to its next check: the right to install packages
        assertEquals("Allow installs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun touchAsksAndRefusalAsksAgainAndRefusalForGoodOpensTheAppSettings() {
        // With the rationale flag set, a refusal shows the not-granted message, and its OK asks
        // for the permission again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        touchCheckbox()
        answer(PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.permission_not_granted_message), shadowOf(clickPositive()).message)

        // With the flag cleared, a refusal counts as final: the box stays unchecked and OK opens
        // this app's details settings.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        answer(PERMISSION_DENIED)
        assertFalse(views.sdCardPermissionsCheckbox.isChecked)
        assertEquals(activity.getString(R.string.permission_disabled_message), shadowOf(clickPositive()).message)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_APP_INFO, settings.requestCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:com.dressup.avatar.yoyo.doll.modyolo", settings.intent.dataString)
    }

    @Test
    fun websiteIconOpensTheWebsite() {
        views.websiteImage.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.website_url), intent.dataString)
    }
}
