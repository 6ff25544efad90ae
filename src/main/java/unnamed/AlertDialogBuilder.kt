/*
 * Wraps AlertDialog.Builder in a chain whose setters return this wrapper and take string resource
 * ids only; show builds and displays the dialog in one step.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** Builds and shows an AlertDialog; a button without an action only closes the dialog. */
class AlertDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun setTitle(titleId: Int) = apply { builder.setTitle(titleId) }

    fun setMessage(messageId: Int) = apply { builder.setMessage(messageId) }

    fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    fun setNegativeButton(textId: Int) = apply { builder.setNegativeButton(textId, null) }

    fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener? = null, action: Runnable? = null) = apply {
        // The listener runs before the action, so a caller can pass either or both; with neither,
        // the click only dismisses the dialog.
        builder.setPositiveButton(textId) { dialog, which ->
            listener?.onClick(dialog, which)
            action?.run()
        }
    }

    fun show(): AlertDialog = builder.show()
}
