/*
 * Forwards a tap on its view to the activity's install prompt.
 */
package unnamed

import android.view.View

import com.lanredex.container.MainActivity

class InstallClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) = activity.promptInstall()
}
