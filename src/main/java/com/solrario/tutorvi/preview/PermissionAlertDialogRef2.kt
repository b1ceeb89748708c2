/*
 * Binds a mutable property reference to one PreviewActivity's alertDialog and reads and writes it
 * directly. Unlike PermissionAlertDialogRef1, it keeps the base class's name and owner.
 */
package com.solrario.tutorvi.preview

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PermissionAlertDialogRef2(activity: PreviewActivity) : MutablePropertyReference0Impl(activity, PreviewActivity::class.java, "alertDialog", "getAlertDialog()Landroidx/appcompat/app/AlertDialog;", 0) {
    override fun get(): Any? = (this.receiver as PreviewActivity).alertDialog

    override fun set(value: Any?) {
        (this.receiver as PreviewActivity).alertDialog = value as AlertDialog
    }
}
