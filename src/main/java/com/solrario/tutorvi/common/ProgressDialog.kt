/*
 * Provides one shared, non-cancelable loading dialog with a transparent window and no title.
 * Before each show, the fragment is removed in a transaction, and any exception during showing is
 * printed instead of thrown. It can only be closed from code.
 */
package com.solrario.tutorvi.common

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.solrario.tutorvi.R

class ProgressDialog : DialogFragment() {
    companion object {
        /**
         * Created once with the companion object, so every getInstance caller gets the same
         * dialog.
         */
        val mInstance: ProgressDialog = ProgressDialog()
        @Synchronized
        fun getInstance(): ProgressDialog{
            return mInstance
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {

        try {
            val ft = manager.beginTransaction()
            // Removes the shared instance first, so showing it again does not fail because the
            // fragment is already added.
            ft.remove(this)
            ft.commit()
            super.show(manager, tag)
        }catch (e: Exception){
            e.printStackTrace()
            Log.d("jdoe", "ProgressBarFragment show ${Unit}")

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_progress, container)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog?.setContentView(R.layout.dialog_progress)
        // The dialog ignores taps outside it and the back key, so it must be dismissed in code.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)


    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }


}
