/*
 * Exposes the alertDialog property of one HomeworkViewActivity as a bound, mutable Kotlin property
 * reference. The activity given to the constructor is the receiver, which get and set cast back to
 * read or write the property, while name, owner and signature describe that property to Kotlin
 * reflection.
 */
package com.solrario.tutorvi.homework

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AlertDialogReference1(activity: HomeworkViewActivity) : MutablePropertyReference0(activity) {

    override fun get(): Any? {
        return (this.receiver as HomeworkViewActivity).alertDialog as Any?
    }

    /**
     * A value that is not an AlertDialog fails the cast; null too, as the property is lateinit.
     */
    override fun set(value: Any?) {
        (this.receiver as HomeworkViewActivity).alertDialog = value as AlertDialog
    }


    override val name: String get() {
        return "alertDialog"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(HomeworkViewActivity::class.java)
    }

    /**
     * JVM descriptor of the getter: no arguments, returning an AlertDialog.
     */
    override fun getSignature(): String {
        return "getAlertDialog()Landroidx/appcompat/app/AlertDialog;"
    }


}
