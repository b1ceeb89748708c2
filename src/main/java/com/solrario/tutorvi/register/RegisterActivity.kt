/*
 * Runs a four-page sign-up flow in a ViewPager that cannot be swiped: install path, name, email
 * and a completion page. onCreate saves the launch extras into the Register preferences and asks
 * the presenter for install-path codes. The pager adapter, page indicator, separator line and
 * next-button handler are built only when onGetInstallPathCode delivers that list. Each page
 * writes its input into the Register preferences when next is pressed, and createUser reads all of
 * them back on the email page. A successful create stores the user and moves to page 3, where next
 * or back clears the register data and opens MainActivity.
 */
package com.solrario.tutorvi.register

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.group.InputClassCodeActivity
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.register.adapter.ViewPagerAdapter
import com.solrario.tutorvi.register.contract.RegisterContract
import com.solrario.tutorvi.register.fragment.RegisterCompleteFragment
import com.solrario.tutorvi.register.fragment.RegisterEmailFragment
import com.solrario.tutorvi.register.fragment.RegisterInstallPathFragment
import com.solrario.tutorvi.register.fragment.RegisterNameFragment
import com.solrario.tutorvi.register.presenter.RegisterPresenter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.prefers.PreferenceMgr.PrefName
import com.solrario.tutorvi.util.view.NavigationBarView
import com.solrario.tutorvi.util.view.ViewPagerIndicator

/**
 * 회원가입 Activity 입니다.
 **/
class RegisterActivity : BaseActivity(), RegisterContract.View {
    /**
     * Intent extra keys that are shared by getIntent and the reads in onCreate.
     */
    companion object {
        private const val EXTRA_AU_TYPE = "extra_user_type"
        private const val EXTRA_USER_ID = "extra_user_id"
        private const val EXTRA_AU_PUSH_TOKEN = "extra_user_push_token"

        /**
         * onCreate finishes the activity when auType or userId is empty, but it accepts an empty
         * pushToken.
         */
        fun getIntent(context: Context, auType: String, userId: String, pushToken: String): Intent {
            val intent = Intent(context, RegisterActivity::class.java).apply {
                //유저 타입
                putExtra(EXTRA_AU_TYPE, auType)
                //기기 인증번호 or SNS_ID
                putExtra(EXTRA_USER_ID, userId)
                //푸쉬토큰
                putExtra(EXTRA_AU_PUSH_TOKEN, pushToken)
            }
            return intent
        }
    }

    private lateinit var adapter: ViewPagerAdapter
    /**
     * The callback built in onCreate; the adapter gets its own instance with the same behaviour,
     * so both paths drive the same next button.
     */
    lateinit var listener: NextCallback

    private lateinit var viewPager: ViewPager
    private lateinit var naviBar: NavigationBarView

    private lateinit var presenter: RegisterPresenter

    /**
     * This list is replaced as a whole when the install-path codes arrive, and it is passed to the
     * adapter.
     */
    private var installPathCodeList = ArrayList<InstallPathCodeData>() //유입 제품 리스트

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        naviBar = findViewById(R.id.navibar)
        naviBar.setLeftBtnListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                backEvent()
            }
        })

        presenter = RegisterPresenter(this)
        presenter.view = this
        // The result comes back through onGetInstallPathCode, which is the only place the adapter
        // and the next-button click handler are created. If onErrorGetInstallPathCode runs
        // instead, it only shows a toast, and the pager stays empty.
        presenter.getInstallPathCode("reason") //유입 경로 리스트

        // With isClick set, the button is marked selected before performClick so that the
        // handler's isSelected check lets the step advance. Otherwise only the enabled look
        // changes.
        listener = object : NextCallback {
            override fun setNextStatus(isEnable: Boolean, isClick: Boolean) {
                if (isClick) {
                    findViewById<TextView>(R.id.next_tv).isSelected = true
                    findViewById<TextView>(R.id.next_tv).performClick()
                } else {
                    findViewById<TextView>(R.id.next_tv).isSelected = isEnable
                }
            }
        }

        val userType = intent.getStringExtra(EXTRA_AU_TYPE)
        val userId = intent.getStringExtra(EXTRA_USER_ID)
        val pushToken = intent.getStringExtra(EXTRA_AU_PUSH_TOKEN)

        //intent data가 없으면 종료
        if (!TextUtils.isEmpty(userType) && !TextUtils.isEmpty(userId)) {
            //회원가입에서 필요한 정보 저장
            PreferenceMgr.getInstance(this, PrefName.Register).run {
                //유저타입 ( SNS or DEVICE)
                setString(PreferRegister.AU_TYPE, userType)
                //DEVICE_KEY or SNS_ID
                setString(PreferRegister.AU_DEVICE_KEY, userId)
                //PUSH TOKEN
                setString(PreferRegister.AU_PUSH_TOKEN, pushToken)
                //설치 경로 코드 초기화
                setString(PreferRegister.AU_REASON_CD, "")
            }
        } else {
            // finish only schedules the close, so the lines below still run.
            finish()
        }

        viewPager = findViewById(R.id.swipe_vp)

        // The button's selected state works as its enabled flag, and the name and install-path
        // steps return early while it is false.
        findViewById<TextView>(R.id.next_tv).isSelected = false //다음 버튼 활성화 비활성화
    }

    /**
     * Every field is read back from the Register preferences that the earlier pages and onCreate
     * filled in.
     */
    private fun createUser() {
        val userData = PreferenceMgr.getInstance(this, PrefName.Register)
        val snsProvider = userData.getString(PreferRegister.SNS_PROVIDER)
        val snsId = userData.getString(PreferRegister.SNS_PROVIDER_ID) //snsId
        val auType = userData.getString(PreferRegister.AU_TYPE) //유저 타입 ( SNS or DEVICE)
        val deviceKey = userData.getString(PreferRegister.AU_DEVICE_KEY) //DEVICE_KEY
        val name = userData.getString(PreferRegister.AU_NAME) //실명
        val email = userData.getString(PreferRegister.AU_EMAIL) //이메일
        val acc_cd = userData.getString(PreferRegister.AU_REASON_CD) // 유입경로에서 선택한 제품 코드
        val acc_etc_message = userData.getString(PreferRegister.AU_REASON_ETC) // 유입경로 etc 직접 기입
        val push_token = userData.getString(PreferRegister.AU_PUSH_TOKEN) //푸쉬토큰

        // The device type calls the overload without SNS provider and id; every other type sends
        // both as its first arguments.
        if (auType == Constants.TYPE_DEVICE) {
            presenter.getUserCreate(
                auType,
                deviceKey,
                push_token,
                name,
                email,
                acc_cd,
                acc_etc_message
            )
        } else {
            presenter.getUserCreate(
                snsProvider,
                snsId,
                auType,
                deviceKey,
                push_token,
                name,
                email,
                acc_cd,
                acc_etc_message
            )
        }
    }

    /**
     * Setting page 3 fires onPageSelected(3), which switches the button to the start text and may
     * open the class-code screen.
     */
    override fun getUserCreate(result: UserData) {
        PreferenceMgr.getInstance(this, PrefName.UserInfo).setUserData(result)
        viewPager.currentItem = 3
    }

    /**
     * The user stays on the email page, so pressing the button again retries createUser.
     */
    override fun onErrorCreate(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }


    override fun onGetInstallPathCode(result: ArrayList<InstallPathCodeData>) {
        installPathCodeList = result

        adapter = ViewPagerAdapter(supportFragmentManager, installPathCodeList, object : NextCallback {
            override fun setNextStatus(isEnable: Boolean, isClick: Boolean) {
                if (isClick) {
                    findViewById<TextView>(R.id.next_tv).isSelected = true
                    findViewById<TextView>(R.id.next_tv).performClick()
                } else {
                    findViewById<TextView>(R.id.next_tv).isSelected = isEnable
                }
            }
        })
        viewPager.adapter = adapter
        // Consuming every touch blocks swiping, so pages change only through currentItem
        // assignments in the button handler, backEvent and getUserCreate.
        viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                //Viewpager Swipe 막기
                return true
            }
        })

        val indicator: ViewPagerIndicator = findViewById(R.id.vp_indicator)
        //indicator가 해당 layout을 만들때 사용할 정보를 넣어줌
        indicator.createDotPanel(4, R.drawable.indicator_defult_item, R.drawable.indicator_select_item, 0)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(selectedPosition: Int) {
                // Each page restores its title, button text and enabled state from what is already
                // stored, so stepping back keeps earlier answers valid.
                when (selectedPosition) {
                    0 -> {
                        naviBar.setCenterText(getString(R.string.install_path))
                        findViewById<TextView>(R.id.next_tv).setText(resources.getText(R.string.common_next))
                        // onCreate reset the reason code to empty, so this stays disabled until a
                        // product has been confirmed.
                        findViewById<TextView>(R.id.next_tv).isSelected =
                            PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Register).getString(PreferRegister.AU_REASON_CD).isNotEmpty()
                    }
                    1 -> {
                        naviBar.setCenterText(getString(R.string.account_title))
                        findViewById<TextView>(R.id.next_tv).isSelected =
                            PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Register).getString(PreferRegister.AU_NAME).isNotEmpty()
                        findViewById<TextView>(R.id.next_tv).setText(resources.getText(R.string.common_next))
                    }
                    2 -> {
                        naviBar.setCenterText(getString(R.string.account_title))
                        findViewById<TextView>(R.id.next_tv).isSelected = true
                        findViewById<TextView>(R.id.next_tv).setText(resources.getText(R.string.common_complete))
                    }
                    // A stored deep-link code opens InputClassCodeActivity on top of the
                    // completion page.
                    3 -> {
                        naviBar.setLeftImage(R.drawable.close)
                        findViewById<TextView>(R.id.next_tv).isSelected = true
                        findViewById<TextView>(R.id.next_tv).setText(resources.getText(R.string.account_start))
                        Toast.makeText(this@RegisterActivity, getString(R.string.account_complete_msg_signup), Toast.LENGTH_SHORT).show()

                        val deepLinkData = PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE)
                        if (deepLinkData.isNullOrEmpty().not()) {
                            startActivity(InputClassCodeActivity.getIntent(this@RegisterActivity))
                        }
                    }
                }

                // selectDot must run on every change, because the next-button handler looks up the
                // current fragment through indicator.selectIndex rather than
                // viewPager.currentItem.
                indicator.selectDot(selectedPosition)
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

            override fun onPageScrollStateChanged(p0: Int) {}
        })

        //margin 적용한 구분선
        val separatorWidth: Int =
            Utils.dp2px(this, 23) * 4 + (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics) * 3).toInt()
        // The width is Utils.dp2px(23) times four plus three 6dp gaps. For example, at density 2.0
        // the gaps come to 12 px each, 36 px in total.
        val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(separatorWidth, Utils.dp2px(this, 1))
        layoutParams.topMargin = Utils.dp2px(this, 38)
        layoutParams.leftMargin = Utils.dp2px(this, 35)

        val view = View(this)
        view.setBackgroundColor(resources.getColor(R.color.LineColor))
        view.layoutParams = layoutParams
        // Index 0 puts the line beneath the other children of rl_view.
        findViewById<RelativeLayout>(R.id.rl_view).addView(view, 0)

        findViewById<TextView>(R.id.next_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val fragment = adapter.getItem(indicator.selectIndex)
                if (fragment is RegisterInstallPathFragment) {
                    if (!findViewById<TextView>(R.id.next_tv).isSelected) return

                    // A null selection returns without saving anything or moving to the next page.
                    val item = (adapter.getItem(indicator.selectIndex) as RegisterInstallPathFragment).getItem() ?: return

                    PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Register).run {
                        setString(PreferRegister.AU_REASON_CD, item.acc_cd) // 선택한 제품
                        // Only code "199" keeps the typed etc message. Any other code clears it,
                        // so an old message is not sent by createUser.
                        if (item.acc_cd == "199") {
                            setString(PreferRegister.AU_REASON_ETC, item.acc_etc_message) // 선택한 제품 etc (직접 기입)
                        } else {
                            setString(PreferRegister.AU_REASON_ETC, "")
                        }
                    }
                    // The next page is computed from the indicator index, so it relies on
                    // selectDot having been called for the current page.
                    viewPager.currentItem = indicator.selectIndex + 1
                } else if (fragment is RegisterNameFragment) {
                    // The name is stored only while the button is selected, which the name
                    // fragment controls through NextCallback.
                    if (!findViewById<TextView>(R.id.next_tv).isSelected) return

                    PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Register)
                        .setString(PreferRegister.AU_NAME, (adapter.getItem(indicator.selectIndex) as RegisterNameFragment).getName())
                    viewPager.currentItem = indicator.selectIndex + 1
                } else if (fragment is RegisterEmailFragment) {
                    val emailFragment = adapter.getItem(indicator.selectIndex) as RegisterEmailFragment
                    // A non-empty email is blocked with a toast unless isChangeEmail() is true. An
                    // empty email goes straight to createUser.
                    if (!emailFragment.getEmail().isNullOrEmpty() && !emailFragment.isChangeEmail()) {
                        Toast.makeText(this@RegisterActivity, getString(R.string.account_email_msg_check), Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        createUser()
                    }
                } else if (fragment is RegisterCompleteFragment) {
                    // This clears the stored sign-up answers before leaving, so the next
                    // registration starts fresh.
                    PreferenceMgr.getInstance(this@RegisterActivity, PrefName.Register).resetRegisterData()
                    setResult(Activity.RESULT_OK)
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                    finish()
                }
            }
        })
    }

    override fun onErrorGetInstallPathCode(errCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Page 0 closes the activity, and page 3 behaves like the completion button. Other pages step
     * back one, and onPageSelected then restores that page's state.
     */
    private fun backEvent() {
        if (viewPager.currentItem == 0) {
            finish()
        } else if (viewPager.currentItem == 3) { //완료
            PreferenceMgr.getInstance(this, PrefName.Register).resetRegisterData()
            setResult(Activity.RESULT_OK)
            startActivity(MainActivity.getIntent(this))
            finish()
        } else {
            viewPager.currentItem = viewPager.currentItem-1
        }
    }

    /**
     * The system back key uses the same page-aware handling as the navigation bar's left button.
     */
    override fun onBackPressed() {
        backEvent()
    }

    /**
     * isClick defaults to false, so callers that pass only isEnable just toggle the button's look
     * without advancing.
     */
    interface NextCallback {
        fun setNextStatus(isEnable: Boolean, isClick: Boolean = false)

    }
}
