/*
 * Shows the attachments stored for one sequence number as a vertical, divided list whose entries
 * the user can select. The number goes into the arguments in getInstance, and onViewCreated passes
 * it to the presenter's getStoreBox. The presenter answers through onGetStoreBox, which builds the
 * RecyclerView and adapter and turns each StoreData into a LineItem. It then seeds the adapter
 * with the selection the host SelectContentActivity already holds. The adapter exists only after
 * that callback, so deSelectData depends on it having run.
 */
package com.solrario.tutorvi.record.select.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookSdk
import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.adapter.StoreBoxAdapter
import com.solrario.tutorvi.record.select.contract.SelectContentContract
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.record.select.data.StoreData
import com.solrario.tutorvi.record.select.presenter.SelectContentPresenter
import com.solrario.tutorvi.util.Constants

class StoreBoxFragment : BaseFragment(), SelectContentContract.View {
    /**
     * Built with the application context and this fragment as the view, so results come back
     * through onGetStoreBox or onErrorGetStoreBox.
     */
    private val presenter = SelectContentPresenter(FacebookSdk.getApplicationContext(), this)
    private lateinit var storeboxAdapter : StoreBoxAdapter

    companion object{
        const val ARG_ACR_SEQ = "ARG_ACR_SEQ"

        /**
         * The sequence number rides in the arguments Bundle, which Android restores when it
         * recreates the fragment.
         */
        fun getInstance(acr_seq: Int): StoreBoxFragment{
            return StoreBoxFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ACR_SEQ, acr_seq)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments no request is sent; a Bundle without the key makes getInt return 0.
        arguments?.let{
            presenter.getStoreBox(
                    it.getInt(ARG_ACR_SEQ)
            )
        }
    }

    /**
     * storeboxAdapter is lateinit and only set in onGetStoreBox, so a call before that throws
     * UninitializedPropertyAccessException.
     */
    override fun deSelectData(lineItem: LineItem) {
        storeboxAdapter.deselect(lineItem)
    }

    /**
     * Ordering numbers play no part in this list.
     */
    override fun setOrderNum(orderList: java.util.ArrayList<LineItem>) {}

    override fun onGetStoreBox(result : ArrayList<StoreData>) {
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setLayoutManager(layoutManager)
        }

        storeboxAdapter = StoreBoxAdapter(context, activity as SelectContentActivity)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setAdapter(storeboxAdapter)
        }
        // A new LinearLayoutManager defaults to VERTICAL, so the dividers fall between rows.
        val dividerItemDecoration = DividerItemDecoration(FacebookSdk.getApplicationContext(),
                LinearLayoutManager(context).orientation)
        requireView().findViewById<RecyclerView>(R.id.recycler)
                .addItemDecoration(dividerItemDecoration)

        var array = ArrayList<LineItem>()
        for(data in result){
            // The display name is the text after the last slash, so "a/b/clip.mp4" gives
            // "clip.mp4"; a URL with no slash is kept whole.
            var vidName = data.acrm_attach_url.substringAfterLast("/")
            val uri = Uri.parse(data.acrm_attach_url)
            // media type code picked from the extension found in the attachment URL
            val mtype = data.acrm_attach_url.let {
                when{
                    // The checks run in order, so a URL containing both "jpg" and "mp4" gets 112.
                    // The checks ignore case, so "photo.JPG" is also treated as an image.
                    it.contains("jpg", ignoreCase = true)-> Constants.CONTENT_TYPE_IMAGE
                    // The match looks anywhere in the URL, so "notes.pdf" falls to
                    // CONTENT_TYPE_FILE while "movie.png" contains "mov" and counts as video.
                    it.contains("mp4", ignoreCase = true)||it.contains("mov", ignoreCase = true)->Constants.CONTENT_TYPE_VIDEO
                    else->Constants.CONTENT_TYPE_FILE
                }
            }
            array.add(LineItem(false, -1, 0, vidName, "0", "",uri, null, mtype, null))
        }

        storeboxAdapter.setData(array)
        // Marks the items that the host activity's getSelected() already reports as chosen.
        storeboxAdapter.setSelected((activity as SelectContentActivity).getSelected())
    }

    /**
     * Nothing is shown on failure; the recycler keeps no adapter, and deSelectData would then hit
     * the unset lateinit.
     */
    override fun onErrorGetStoreBox(errorCode : Int, errorMsg : String) {

    }
}
