/*
 * Shows the homework list for the acSeq passed in the intent extras, and lets the user delete
 * entries or open the create screen. onCreate reads acSeq, attaches a HomeworkListAdapter to the
 * RecyclerView and makes this activity the presenter's view. Each onResume asks the presenter for
 * the list, and the answer comes back through onHomeworkList or the error callbacks. A successful
 * delete triggers another fetch, so the list is always reloaded from the presenter rather than
 * edited in place.
 */
package com.solrario.tutorvi.homework

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.homework.adapter.HomeworkListAdapter
import com.solrario.tutorvi.homework.contract.HomeworkListContract
import com.solrario.tutorvi.homework.presenter.HomeworkListPresenter
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.util.view.NavigationBarView

class HomeworkListActivity : BaseActivity(), HomeworkListContract.View {

    override fun onResume() {

        // Fetching on every resume also refreshes the list after returning from
        // CreateHomeworkActivity.
        presenter.getHomeworkList(acSeq)
        super.onResume()
    }

    override fun onDestroy() {

        hideProgressBar()
        super.onDestroy()
    }

    /**
     * Stays 0 until onCreate reads it from the intent extras.
     */
    private var acSeq : Int = 0


    companion object {

        @JvmStatic private val EXTRA_AC_SEQ: String = "EXTRA_AC_SEQ"
        private const val READ_REQUEST_CODE = 420
        private const val REQUEST_CAPTURE = 402

        /**
         * Callers should build the intent here so the extra key matches the one onCreate checks.
         */
        fun getIntent(context: Context, acSeq: Int): Intent {
            val intent = Intent(context, HomeworkListActivity::class.java)
            intent.putExtra(EXTRA_AC_SEQ, acSeq)
            return intent
        }
    }

    /**
     * Assigned in onCreate, which runs before onResume makes the first request.
     */
    private lateinit var presenter : HomeworkListPresenter
    private var contentType="T"
    private var deadLineYn = false

    private var homeworkList = arrayListOf<homeworkData>()

    private val limitText : Int = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_list)

        findViewById<NavigationBarView>(R.id.navibar).apply{
            setLeftBtnListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    finish()
                }
            })
        }

        presenter = HomeworkListPresenter(this).also { it.view = this }

        // This checks that the key is present instead of relying on getIntExtra's default, so a
        // missing extra finishes the screen rather than loading the list for acSeq 0.
        if(intent.extras == null || intent.extras!!.get(EXTRA_AC_SEQ) == null)
            finish()
        else
            acSeq = intent.getIntExtra(EXTRA_AC_SEQ, 0)

        // The adapter starts with the empty list; fetched data arrives later through setAdapter.
        val adapter = HomeworkListAdapter(this, homeworkList)

        findViewById<RecyclerView>(R.id.homework_list_rv).apply{
            layoutManager = LinearLayoutManager(this@HomeworkListActivity, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }

        // Deletes are sent to the presenter, and the outcome comes back in onDeleteHomework or
        // onErrorDeleteHomework.
        adapter.setListener(object : HomeworkListAdapter.deleteHomeworkListener{
            override fun deleteHomework(ahSeq: Int, acSeq: Int) {
                presenter.deleteHomework(ahSeq, acSeq)
            }

        })

        findViewById<RelativeLayout>(R.id.create_homework_view).setOnClickListener(onClickListener)
    }

    override fun onHomeworkList(result: ArrayList<homeworkData>) {
        // The adapter was built with the old list, so it is handed the new one explicitly.
        homeworkList = result
        var adapter = findViewById<RecyclerView>(R.id.homework_list_rv).adapter as HomeworkListAdapter

        adapter.setAdapter(result)
    }

    override fun onErrorHomeworkList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@HomeworkListActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDeleteHomework(result: String) {
        // Only the literal string "true" counts as success; any other result leaves the shown list
        // unchanged.
        if(result.equals("true"))
            presenter.getHomeworkList(acSeq)
    }

    override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@HomeworkListActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }


    var onClickListener: View.OnClickListener = object: OnSingleClickListener(){
        override fun onSingleClick(v: View?) {
            // The clicked view is matched by equality against create_homework_view, the only view
            // registered with this listener; v!! throws if the view is null.
            when(v!!){
                findViewById<RelativeLayout>(R.id.create_homework_view) -> {startActivity(CreateHomeworkActivity.getIntent(this@HomeworkListActivity))}
            }
        }
    }

}
