/*
 * Dismisses the dialog held in the shared reference on click; by then the reference's element must
 * be an AppCompatDialog.
 */
package com.solrario.tutorvi.preview

import android.view.View

import androidx.appcompat.app.AppCompatDialog

import kotlin.jvm.internal.Ref

internal class DismissDialogClickListener(private val mDialog: Ref.ObjectRef<*>): View.OnClickListener  {
    override fun onClick(view: View) {
        (mDialog.element as AppCompatDialog).dismiss()
    }
}
