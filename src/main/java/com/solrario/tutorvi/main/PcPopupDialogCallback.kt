/*
 * Dialog callback in which both the yes and the no choice do nothing.
 */
package com.solrario.tutorvi.main

import com.solrario.tutorvi.util.view.CommonDialog

class PcPopupDialogCallback(): CommonDialog.DialogCallbackListener{
    override fun onSelectYes() {

    }

    override fun onSelectNo() {
        //아니오
    }
}
