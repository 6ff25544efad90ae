/*
 * Writes the label and percentage into the install button's text; for example, label Install with
 * 100 gives Install 100%.
 */
package unnamed

import com.lanredex.container.MainActivity

/** Shows the install step's percentage on the install button; run on the UI thread. */
class ProgressUpdater(val activity: MainActivity, val label: String, val percentage: Int) : Runnable {
    override fun run() {
        activity.views.installAppText.text = "$label $percentage%"
    }
}
