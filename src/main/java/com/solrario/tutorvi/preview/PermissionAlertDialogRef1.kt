/*
 * Exposes PreviewActivity's alertDialog as a mutable property reference bound to one activity, and
 * reads and writes the property directly on that receiver.
 */
package com.solrario.tutorvi.preview

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PermissionAlertDialogRef1(activity: PreviewActivity) : MutablePropertyReference0Impl(activity,
    PreviewActivity::class.java, "alertDialog", "getAlertDialog()Landroidx/appcompat/app/AlertDialog;",
    0) {
    /**
     * Returns the property name and owning class explicitly rather than through the base class.
     */
    override val name: String
        get() {
            return "alertDialog"
        }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PreviewActivity::class.java)
    }

    override fun get(): Any? {
         return (receiver as PreviewActivity).alertDialog
    }

    /**
     * Accepts only an AlertDialog; any other value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as PreviewActivity).alertDialog = value as AlertDialog
    }

}
