/*
 * Bound, mutable Kotlin property reference to one HomeworkViewActivity's alertDialog: get and set
 * go through the receiver, and name, owner and signature identify the property for reflection.
 */
package com.solrario.tutorvi.homework

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AlertDialogReference2(activity: HomeworkViewActivity) : MutablePropertyReference0(activity) {

    override fun get(): Any? {
        return (this.receiver as HomeworkViewActivity).alertDialog as Any?
    }

    /**
     * Any value that is not an AlertDialog, null included, fails the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeworkViewActivity).alertDialog = value as AlertDialog
    }


    override val name: String get() {
        return "alertDialog"
    }

    /**
     * The owner is the KClass of HomeworkViewActivity, which declares the property.
     */
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(HomeworkViewActivity::class.java)
    }

    override fun getSignature(): String {
        return "getAlertDialog()Landroidx/appcompat/app/AlertDialog;"
    }
}
