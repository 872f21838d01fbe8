/*
 * A single click listener that closes whichever dialog it is attached to.
 */
package com.prilavik.one.actions

import android.content.DialogInterface

private object DismissDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
