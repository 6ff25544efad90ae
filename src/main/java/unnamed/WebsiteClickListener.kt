/*
 * Starts a view intent for the website URL taken from resources; when no app can open it, the
 * ActivityNotFoundException is swallowed and the tap does nothing.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

import com.dressup.avatar.yoyo.doll.modyolo.R
import com.lanredex.container.MainActivity

/** Opens the website in a browser. */
class WebsiteClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))))
        } catch (ignored: ActivityNotFoundException) {}
    }
}
