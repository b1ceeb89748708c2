/*
 * Asks SelectContentModel for the store list and routes the result to the view, except that
 * session-ending error codes open a logout dialog on the context instead of reaching the view.
 */
package com.solrario.tutorvi.record.select.presenter

import android.content.Context
import com.solrario.tutorvi.record.select.contract.SelectContentContract
import com.solrario.tutorvi.record.select.data.StoreData
import com.solrario.tutorvi.record.select.model.SelectContentModel
import com.solrario.tutorvi.util.view.CommonDialog

class SelectContentPresenter(
    var context : Context,
    override var view: SelectContentContract.View
) : SelectContentContract.Connection {

    private lateinit var selectContentModel : SelectContentModel

    override fun getStoreBox(acr_seq: Int) {
        // A fresh model is created on every call, so the lateinit field is only initialised after
        // getStoreBox has run.
        selectContentModel = SelectContentModel()
        selectContentModel.getStoreData(
            acr_seq,
            object : SelectContentContract.Callback {
                override fun onGetStoreBox(result: ArrayList<StoreData>) {
                    view.onGetStoreBox(result)
                }

                override fun onErrorGetStoreBox(
                    errorCode: Int,
                    errorMsg: String
                ) {
                    // these error codes end the session, so the user is logged out
                    if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                        // For example, 412, 110 or 703 end up here and the view is never told; 409
                        // or 706 fall through to view.onErrorGetStoreBox.
                        CommonDialog(context)
                            .showLogOutDialog(errorMsg)
                    } else {
                        view.onErrorGetStoreBox(
                            errorCode,
                            errorMsg
                        )
                    }
                }
            }
        )
    }
}
