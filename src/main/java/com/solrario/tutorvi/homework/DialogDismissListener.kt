/*
 * Dismisses whatever dialog the shared Ref.ObjectRef holds at click time, so the dialog can be
 * stored in the ref after this listener is built.
 */
package com.solrario.tutorvi.homework

import android.view.View
import androidx.appcompat.app.AppCompatDialog
import kotlin.jvm.internal.Ref

/**
 * Click listener that dismisses the referenced dialog
 */
internal class DialogDismissListener constructor(private val mDialog: Ref.ObjectRef<AppCompatDialog>) : View.OnClickListener {

    override fun onClick(v: View?) { (this.mDialog.element).dismiss()
    }
}
