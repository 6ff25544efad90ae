/*
 * Inflates the main layout without a parent and looks up each of its views once, so the screen's
 * code reads fields instead of searching the tree again. The private constructor leaves inflate as
 * the only way in, and a missing id throws at construction rather than later.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.dressup.avatar.yoyo.doll.modyolo.R

/** The views of activity_main, looked up once after inflating it. */
class ActivityViews private constructor(val root: View) {
    val appIcon: ImageView = root.findViewById(R.id.app_icon)!!
    val targetAppName: TextView = root.findViewById(R.id.target_app_name)!!
    val targetAppAdditionalInfo: TextView = root.findViewById(R.id.target_app_additional_info)!!
    val websiteImage: ImageView = root.findViewById(R.id.website_image)!!
    val helpTextWeb: WebView = root.findViewById(R.id.help_text_web)!!
    val sdCardPermissionsCheckbox: CheckBox = root.findViewById(R.id.sd_card_permissions_checkbox)!!
    val sdPermissionsStatus: TextView = root.findViewById(R.id.sd_permissions_status)!!
    val remainingCapacityCheckbox: CheckBox = root.findViewById(R.id.remaining_capacity_checkbox)!!
    val remainingCapacity: TextView = root.findViewById(R.id.remaining_capacity)!!
    val installAppLayout: View = root.findViewById(R.id.install_app_layout)!!
    val installAppText: TextView = root.findViewById(R.id.install_app_text)!!

    companion object {
        /**
         * Passing null as parent returns the layout's root itself, not attached to anything, which
         * the caller must place on screen.
         */
        fun inflate(inflater: LayoutInflater) = ActivityViews(inflater.inflate(R.layout.activity_main, null))
    }
}
