/*
 * Shows the install-path options passed in through the arguments as a vertical list, remembers the
 * tapped item in the shared selectItem and tells the registration screen through listener whether
 * it may move on. An item whose acc_cd is "199" needs extra text: with a non-empty deep-link code
 * in the Etc preferences, a fixed message is stored and next is enabled after 500 ms; otherwise an
 * input popup collects the text. When a deep-link code exists, onCreateView also stores "199" as
 * AU_REASON_CD and clicks the last list item itself. Because of that click, setCallback must be
 * called before the view is created.
 */
package com.solrario.tutorvi.register.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.register.RegisterActivity
import com.solrario.tutorvi.register.adapter.ClickCallback
import com.solrario.tutorvi.register.adapter.PathListAdapter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import java.util.Locale

class RegisterInstallPathFragment : Fragment() {

    /**
     * Replaced in onCreateView by the list that newInstance stored in the arguments.
     */
    var list = ArrayList<InstallPathCodeData>()
    /**
     * Handed to the adapter; it is "ko" only when the default locale's language is "ko", and "en"
     * in every other case.
     */
    var Language: String = "ko"
    /**
     * Read inside click handlers, including the automatic deep-link click in onCreateView, so it
     * must be set through setCallback first.
     */
    lateinit var listener: RegisterActivity.NextCallback

    companion object {
        private var EXTRA_PATH_LIST = "EXTRA_PATH_LIST"

        /**
         * Lives in the companion, so every instance shares it and it outlives a single fragment;
         * getItem returns it.
         */
        var selectItem: InstallPathCodeData? = null
        fun newInstance(param: ArrayList<InstallPathCodeData>): RegisterInstallPathFragment {
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_PATH_LIST, param)
            val fragment = RegisterInstallPathFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register_path, container, false)
        // Expects the arguments written by newInstance, with the list stored under the same key.
        list = arguments?.getSerializable(EXTRA_PATH_LIST) as ArrayList<InstallPathCodeData>

        val deepLinkCode = PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE)
        if (deepLinkCode != null && deepLinkCode.isNotEmpty())
            PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_REASON_CD, "199")

        Language = if (Locale.getDefault().language == "ko")
            "ko"
        else
            "en"

        val mRecyclerView = view.findViewById<RecyclerView>(R.id.path_rc)
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Every tap on a row, and the automatic deep-link click below, goes through this callback.
        mRecyclerView.adapter = PathListAdapter(requireContext(), list, Language, object : ClickCallback {
            override fun clickItem(item: InstallPathCodeData) {
                // Only this code asks for extra reason text; any other item is accepted as it
                // stands.
                if (item.acc_cd == "199") {
                    val deepLinkCode = PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE)
                    if (deepLinkCode != null && deepLinkCode.isNotEmpty()) {
                        selectItem = item
                        // The same fixed message is written to the item and to AU_REASON_ETC, so
                        // the user is not asked for text.
                        selectItem!!.acc_etc_message = "초대코드입장"
                        PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_REASON_ETC, "초대코드입장")

                        Handler().postDelayed({
                            listener.setNextStatus(true, true)
                        }, 500)
                    } else {
                        // Pre-fills the popup with the reason text saved earlier, if there is one.
                        var str = PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_REASON_ETC)

                        val dialog = CommonDialog(view.context)
                        dialog.showInputPopup(getString(R.string.install_path_hint), str, 20, object : CommonDialog.DialogInPutCallbackListener {
                            override fun onSelectYes(result: String) {
                                selectItem = item
                                selectItem!!.acc_etc_message = result
                                PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_REASON_ETC, result)

                                // A blank answer such as "   " is still saved and still selects
                                // the item, but does not enable next.
                                if (result.trim().isNotEmpty()) {
                                    listener.setNextStatus(true)
                                }
                            }

                            // Cancelling disables next but leaves selectItem as it was.
                            override fun onSelectNo() {
                                listener.setNextStatus(false)
                            }
                        }, true)
                    }
                } else {
                    selectItem = item
                    listener.setNextStatus(true)
                }
            }
        })

        val deepLinkCode1 = PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE)
        if (deepLinkCode1 != null && deepLinkCode1.isNotEmpty()) {
            // Picks the last row whatever its acc_cd; only a "199" row takes the fixed-message
            // branch. With an empty list this index is -1.
            val itemIdx = list.size-1
            (view.findViewById<RecyclerView>(R.id.path_rc).adapter as PathListAdapter).clickListener.clickItem(list[itemIdx])
        }

        return view
    }

    /**
     * Null until some item has been chosen in any instance.
     */
    fun getItem(): InstallPathCodeData? {
        return selectItem
    }

    fun setCallback(callback: RegisterActivity.NextCallback) {
        listener = callback
    }

}
