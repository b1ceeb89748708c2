/*
 * Defines the contract for loading storage box entries: a Connection holds a View and is asked
 * through getStoreBox for one acr_seq, while View and Callback declare the same pair of result
 * methods.
 */
package com.solrario.tutorvi.record.select.contract

import com.solrario.tutorvi.record.select.data.StoreData

import java.util.ArrayList

interface SelectContentContract {
    interface View {
        /**
         * 보관함 정보 가져오기
         */
        fun onGetStoreBox(result: ArrayList<StoreData>)
        /**
         * Failure path of onGetStoreBox, carrying an error code and message in place of the list.
         */
        fun onErrorGetStoreBox(errorCode: Int, errorMsg: String)
    }

    interface Callback {
        /**
         * 보관함 정보 가져오기
         */
        fun onGetStoreBox(result: ArrayList<StoreData>)
        fun onErrorGetStoreBox(errorCode: Int, errorMsg: String)
    }

    interface Connection {

        var view: SelectContentContract.View

        /**
         * 보관함 정보 가져오기
         */
        fun getStoreBox(acr_seq: Int)
    }
}
