/*
 * Shows one homework's detail screen: a status badge, the title, submission progress, an optional
 * expiry date, and two tabs listing students who did and did not submit. onCreate reads either a
 * homework or a quiz from the launching Intent. On each resume with a homework, the presenter is
 * asked for fresh data. Its onHomeworkInfo callback stores the result, fills the header through
 * initView, and rebuilds the ViewPager2 and TabLayoutMediator. One shared click listener routes
 * the content, edit, delete and forward buttons to other screens or to the presenter, and a
 * successful delete finishes with RESULT_OK. item must be set before initView or any click handler
 * runs.
 */
package com.solrario.tutorvi.homework

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.CreateGroupChatActivity
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.homework.contract.HomeworkDetailContract
import com.solrario.tutorvi.homework.fragment.ViewPagerFragment
import com.solrario.tutorvi.homework.presenter.HomeworkDetailPresenter
import com.solrario.tutorvi.network.data.ClassQuizData
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.data.homeworkUserData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView
import java.text.DateFormat
import java.text.SimpleDateFormat

//퀴즈 / 숙제 통합해서 사용
class HomeworkDetailActivity : BaseActivity(), HomeworkDetailContract.View {
    private lateinit var presenter : HomeworkDetailPresenter
    /**
     * Set from the Intent in onCreate and replaced by each onHomeworkInfo response; reading it
     * before either happens throws UninitializedPropertyAccessException.
     */
    private lateinit var item : homeworkData

    private var quizItem: ClassQuizData? = null
    private val limitText: Int = 15

    private var contentType = "T"
    /**
     * Student list from the latest response, read both by getCount for the tab labels and by the
     * pager adapter.
     */
    private var userList : ArrayList<homeworkUserData> = ArrayList()
    companion object {

        private const val EXTRA_HOMEWORK = "EXTRA_HOMEWORK"
        private const val EXTRA_QUIZ = "EXTRA_QUIZ"
        private const val READ_REQUEST_CODE = 420
        private const val RESULT_RESEND_HW = 1010
        // The homework travels as the EXTRA_HOMEWORK extra, which onCreate reads back; the quiz
        // overload below uses EXTRA_QUIZ instead.
        fun getIntent(context: Context, item : homeworkData): Intent {
            val intent =
                Intent(context, HomeworkDetailActivity::class.java).apply {
                    putExtra(EXTRA_HOMEWORK, item)
                }
            return intent
        }
        fun getIntent(context: Context, item : ClassQuizData): Intent {
            val intent =
                Intent(context, HomeworkDetailActivity::class.java).apply {
                    putExtra(EXTRA_QUIZ, item)
                }
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_homework)

        val navi = findViewById<NavigationBarView>(R.id.navibar)
        navi.setLeftBtnListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                finish()
            }
        })


        presenter = HomeworkDetailPresenter(this)
        presenter.view = this


        // The homework extra is checked first, so if both extras are present the homework wins;
        // with neither, execution falls through to finish().
        val bundle = intent.extras
        if(bundle != null && bundle.get(EXTRA_HOMEWORK) != null)
        {
            item = bundle.get(EXTRA_HOMEWORK) as homeworkData
            // Returning here skips the finish() call at the end of onCreate.
            return
        }
        if(bundle != null && bundle.get(EXTRA_QUIZ) != null)
        {
            quizItem = bundle.get(EXTRA_QUIZ) as ClassQuizData
            return
        }

        finish()
    }

    fun initView()
    {
        // Only the exact value "START" gets the in-progress style and the visible forward button;
        // any other status, including null, gets the completed style.
        if(item.ah_status == "START")
        {
            findViewById<TextView>(R.id.homework_status_tv).text = getString(R.string.homework_ing)
            findViewById<TextView>(R.id.homework_status_tv).background = getDrawable(R.drawable.radius_ing)
            findViewById<TextView>(R.id.homework_status_tv).setTextColor(getColor(R.color.ImportantColor))
            findViewById<ImageView>(R.id.forward_hw_tv).visibility = View.VISIBLE

        }
        else{
            findViewById<TextView>(R.id.homework_status_tv).text = getString(R.string.homework_compelete)
            findViewById<TextView>(R.id.homework_status_tv).background = getDrawable(R.drawable.radius_compelete)
            findViewById<TextView>(R.id.homework_status_tv).setTextColor(getColor(R.color.TextSubColor))
            findViewById<ImageView>(R.id.forward_hw_tv).visibility = View.GONE
        }

        findViewById<TextView>(R.id.homwowrk_title_tv).text = item.ah_title
        // The guard avoids dividing by zero. For example, 3 submitted of 8 students gives 3/8 =
        // 0.375, times 100 = 37.5, truncated by toInt to 37; with 0 students the bar keeps its
        // previous value.
        if(item.total_cnt_stu > 0) {
            findViewById<ProgressBar>(R.id.homework_pb).progress = ((item.total_cnt_submit.toFloat() / item.total_cnt_stu) * 100).toInt()
        }
        // The expiry line appears only when expire_at is non-null, formatted as yyyy.MM.dd from
        // the value Utils.convertUtctoSec returns.
        if(item.expire_at != null) {
            findViewById<TextView>(R.id.homeowrk_expire_tv).visibility = View.VISIBLE
            val df: DateFormat = SimpleDateFormat("yyyy.MM.dd")
            val updatedOn2 = df.format(Utils.convertUtctoSec(item!!.expire_at!!))
            findViewById<TextView>(R.id.homeowrk_expire_tv).text = updatedOn2  + " " + getString(R.string.homework_compelete)
        }else{
            findViewById<TextView>(R.id.homeowrk_expire_tv).visibility = View.GONE
        }
        // The label reads "submitted/total", such as "3/8", and the submitted count is passed to
        // Utils.highLightText as the part to colour with MainColor.
        findViewById<TextView>(R.id.homwowrk_percent_tv).text = Utils.highLightText(this, item.total_cnt_submit.toString() +"/" + item.total_cnt_stu, item.total_cnt_submit.toString(), R.color.MainColor)

        // initView runs on every response, so these calls rebind the same listener instance each
        // time rather than stacking new ones.
        findViewById<TextView>(R.id.homework_content_view_tv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.homework_edit_iv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.homework_delete_iv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.forward_hw_tv).setOnClickListener(onClickListener)

    }

    override fun onResume() {
        super.onResume()
        // Running on every resume reloads the data after returning from the edit or forward
        // screens; a quiz-only launch never sets item, so nothing is requested.
        if (::item.isInitialized) item.let {
            presenter.getHomeworkInfo(it!!.ah_seq)
        }
    }

    override fun onDestroy() {
        // Any progress indicator shown through BaseActivity is hidden before the activity is torn
        // down.
        hideProgressBar()
        super.onDestroy()
    }

    private var deadLineYn = false
    /**
     * The mediator is kept so the next response can detach the previous one before a new mediator
     * is attached to the same TabLayout and pager.
     */
    private var tabMediator: TabLayoutMediator? = null
    override fun onHomeworkInfo(result: homeworkData) {
        item = result
        // The !! throws a NullPointerException if the response has no student list.
        userList = result.ah_stu_list!!
        var submitted = false
        // The scan stops at the first student whose submit_yn is "Y"; the result only decides
        // which tab opens below.
        for(item in result.ah_stu_list!!)
        {
            if(item.submit_yn == "Y")
            {
                submitted = true
                break
            }
        }

        initView()

        // A new adapter is built for each response from the freshly stored userList.
        var adapter = MyAdapter(this.supportFragmentManager, this.lifecycle, userList)

        findViewById<ViewPager2>(R.id.view_pager).adapter = adapter

        // Tab labels are computed through getCount when the mediator attaches, so they reflect the
        // list from this response.
        val tabCallback = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            when (position) {
                0 -> {
                    tab.text = getString(R.string.homework_submit) + " " + getString(R.string.class_count_member, getCount(true))
                }
                1 -> {
                    tab.text = getString(R.string.homework_not_submit) + " " + getString(R.string.class_count_member, getCount(false))
                }


            }

        }

        tabMediator?.detach()
        tabMediator = TabLayoutMediator(findViewById(R.id.tabs), findViewById(R.id.view_pager), tabCallback)
        tabMediator?.attach()

        // Nobody has submitted yet: open the "not submitted" tab
        if(!submitted){
            // Position 1 is the not-submitted tab, matching the second page of MyAdapter.
            findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1)
        }

    }

    /**
     * Only exact "Y" or "N" values are counted. For the list Y, N, N, null, true gives 1 and false
     * gives 2, and the null student appears in neither count.
     */
    fun getCount(isSubmit : Boolean) : Int
    {
        var count = 0
        for(item in userList)
        {
            if(item.submit_yn == if(isSubmit)"Y" else "N")
            {
                count ++
            }
        }

        return count
    }

    override fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg.toString(), Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the literal string "true" closes the screen; any other result leaves it open with no
     * message.
     */
    override fun onDeleteHomework(result: String) {
        if(result == "true")
        {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg.toString(), Toast.LENGTH_SHORT).show()
    }

    /**
     * The when compares the clicked view with views looked up by id, so each branch matches only
     * its own button.
     */
    var onClickListener: View.OnClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {

            when(v!!)
            {
                findViewById<TextView>(R.id.homework_content_view_tv) -> {

                    var intent = HomeworkViewActivity.getIntent(this@HomeworkDetailActivity, item)
                    startActivity(intent)
                }
                findViewById<ImageView>(R.id.homework_edit_iv) -> {
                    var intent = CreateHomeworkActivity.getIntent(this@HomeworkDetailActivity, item)
                    startActivity(intent)
                }
                findViewById<ImageView>(R.id.homework_delete_iv) -> {
                    val dialog = CommonDialog(this@HomeworkDetailActivity)
                    dialog.showYesNoDialog (getString(R.string.homework_delete_title), getString(R.string.homework_delete_msg), getString(R.string.common_cancel),
                        getString(R.string.homework_delete), object : CommonDialog.DialogCallbackListener
                        {
                            override fun onSelectYes() {
                                // The delete request carries both ah_seq and ac_seq; its outcome
                                // arrives in onDeleteHomework or onErrorDeleteHomework.
                                presenter.deleteHomework(item.ah_seq, item.ac_seq)
                            }

                            override fun onSelectNo() {
                            }
                        })
                }
                findViewById<ImageView>(R.id.forward_hw_tv) -> {
                    // Opens group chat creation with the class and homework sequence numbers and
                    // the flag true, under request code RESULT_RESEND_HW.
                    val intent = CreateGroupChatActivity.getIntent(this@HomeworkDetailActivity,
                        item.ac_seq, item.ah_seq,
                        true)
                    startActivityForResult(intent, RESULT_RESEND_HW)

                }

            }
        }
    }

    /**
     * The result from the forward screen is passed only to super; refreshed data comes from the
     * request in onResume instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onQuizInfo(result: ClassQuizData) {

    }

    override fun onErrorQuizInfo(errorCode: Int, errorMsg: String) {

    }

    /**
     * MyAdapter backs exactly two pages, both ViewPagerFragment over the same userList: position 0
     * uses the constructor's default third argument and position 1 passes false.
     */
    private inner class MyAdapter internal constructor(fm: FragmentManager?,
                                                       lifecycle: Lifecycle,
                                                       userList : ArrayList<homeworkUserData>) : FragmentStateAdapter(
        fm!!, lifecycle) {

        private val int_items = 2
        override fun createFragment(position: Int) : Fragment {
            var fragment: Fragment? = null
            when (position) {
                0 -> fragment = ViewPagerFragment(this@HomeworkDetailActivity, userList)
                1 -> fragment = ViewPagerFragment(this@HomeworkDetailActivity, userList, false)
            }
            // Any position other than 0 or 1 would leave fragment null and throw here, but
            // getItemCount keeps ViewPager2 within those two.
            return fragment!!
        }


        override fun getItemCount(): Int {
            return int_items
        }
    }
}
