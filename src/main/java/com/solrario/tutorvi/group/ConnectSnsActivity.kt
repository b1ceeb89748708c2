/*
 * Links a Google, Facebook or Kakao account to the signed-in user. A button click starts that
 * provider's sign-in flow. Google and Facebook results come back through onActivityResult, and
 * Kakao results come through its session callback and requestMe. Every successful path ends in
 * SignInAccount, which hands the stored user and the provider id to the presenter. The presenter's
 * outcome arrives in onConnectSns or onErrorConnectSns; on success the returned UserData is saved
 * and the screen either opens class creation or simply closes, depending on the invite extra.
 */
package com.solrario.tutorvi.group

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.userspace.contract.UserLoginConnectContract
import com.solrario.tutorvi.userspace.presenter.UserLoginConnectPresenter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.kakao.auth.AuthType
import com.kakao.auth.ISessionCallback
import com.kakao.auth.Session
import com.kakao.network.ErrorResult
import com.kakao.usermgmt.UserManagement
import com.kakao.usermgmt.callback.MeV2ResponseCallback
import com.kakao.usermgmt.response.MeV2Response
import com.kakao.util.exception.KakaoException

import java.util.ArrayList
import java.util.Arrays

import org.json.JSONObject

class ConnectSnsActivity : BaseActivity(), UserLoginConnectContract.View, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    companion object {
        /**
         * Intent extra key that onConnectSns reads to decide where to go after a successful
         * connection; only the companion can reassign it.
         */
        var EXTRA_IS_INVITE_CLASS = "EXTRA_IS_INVITE_CLASS"
            private set
        /**
         * @param isInviteClass true-초대라서 이전화면으로 스택 될 때 클래스를 커넥트 후 바로 초대창으로 보내야함해서. false-초대 아니라서 커넥트 후 클래스 생성 창으로 이동해야함
         */
        fun getIntent(context: Context, isInviteClass: Boolean = false): Intent {
            // The extra is always written here, which is what lets onConnectSns read it from
            // extras with a non-null assertion.
            return Intent(context, ConnectSnsActivity::class.java).apply {
                putExtra(EXTRA_IS_INVITE_CLASS, isInviteClass)
            }
        }
    }

    private lateinit var presenter: UserLoginConnectPresenter

    /**
     * Assigned nowhere in this activity.
     */
    private var pushToken = ""

    //Google
    private var GOOGLE_SIGN_IN = 1111
    /**
     * Built lazily on the first Google click; the isInitialized check in onClick relies on this
     * lateinit state.
     */
    lateinit var gso: GoogleSignInOptions
    private lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var mGoogleSignInClient: GoogleSignInClient


    //FaceBook
    private var FACEBOOK_SIGN_IN = 64206
    private lateinit var mFacebookCallbackManager: CallbackManager

    //Kakao
    private var isSginup = false
    /**
     * Kept so that the previous Kakao callback can be removed before a new one is added, and
     * removed again in onDestroy.
     */
    private var kakaoCallback: SessionCallback? = null

    /**
     * Snapshot of the stored user taken once in onCreate; SignInAccount sends its au_seq and does
     * not re-read it.
     */
    private lateinit var userData : UserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_sns)

        val windows = window!!
        // Transparent window background so the layout appears over the previous screen instead of
        // on an opaque window.
        windows.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<RelativeLayout>(R.id.google_btn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.facebook_btn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.kakao_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.connect_sns_close_iv).setOnClickListener(this)

        // The presenter also gets this activity as its view, so connection and logout results are
        // delivered back to the contract methods below.
        presenter = UserLoginConnectPresenter(this).apply {
            view = this@ConnectSnsActivity
        }


        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData


    }

    override fun onClick(v: View?) {

        // Each branch compares the clicked view with a fresh findViewById lookup of the same id,
        // so only the four registered views trigger an action.
        when {

            /******************************[ 구글 로그인 버튼 클릭 시 ]******************************/
            v == findViewById<RelativeLayout>(R.id.google_btn) -> {

                // Options, the auto-managed client and the sign-in client are built together once;
                // later clicks reuse them and go straight to the sign-in intent.
                if(!this::gso.isInitialized) {
                    gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestServerAuthCode(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build()

                    // enableAutoManage binds the client to this activity's lifecycle and routes
                    // connection failures to onConnectionFailed.
                    mGoogleApiClient = GoogleApiClient.Builder(this)
                            .enableAutoManage(this, this)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build()

                    mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

                }

                // The result returns to onActivityResult under GOOGLE_SIGN_IN.
                val signInIntent = mGoogleSignInClient.signInIntent
				startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
            }

            /******************************[ 페이스북 로그인 버튼 클릭 시 ]******************************/
            v == findViewById<RelativeLayout>(R.id.facebook_btn) -> {

                // Every click re-initializes the SDK and creates a new callback manager, which
                // replaces the one onActivityResult forwards Facebook results to.
                FacebookSdk.sdkInitialize(getApplicationContext())
                mFacebookCallbackManager = CallbackManager.Factory.create()

                // Logging out first clears any existing Facebook session, so the login always goes
                // through the interactive flow.
                LoginManager.getInstance().logOut()
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"))

                // Registration happens after the login call, but the result only arrives later
                // through onActivityResult, so the callback is already in place by then.
                LoginManager.getInstance().registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) {
                        val request = GraphRequest.newMeRequest(
                                loginResult!!.accessToken,
                                GraphRequest.GraphJSONObjectCallback { user: JSONObject, response: GraphResponse ->
                                    val err = response.error

                                    // A Graph error is ignored, and no connection request is made
                                    // in that case.
                                    if (err != null) {
                                    } else {
                                        SignInAccount(Constants.FACEBOOK, user.getString("id"))
                                    }
                                })

                        val parameters = Bundle()

                        // Only id is used from the response; name and email are requested but not
                        // read.
                        parameters.putString("fields", "id,name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {}

                    override fun onError(exception: FacebookException?) {
                        Log.e("Login", "facebookLogin: " + exception)
                    }
                })

            }

            /******************************[ 카카오 로그인 버튼 클릭 시 ]******************************/
            v == findViewById<RelativeLayout>(R.id.kakao_btn) -> {

                // Removing the old callback before adding a new one keeps repeated clicks from
                // stacking callbacks that would each call requestMe.
                Session.getCurrentSession().removeCallback(kakaoCallback)
                kakaoCallback = SessionCallback()
                Session.getCurrentSession().addCallback(kakaoCallback)
                Session.getCurrentSession().checkAndImplicitOpen()


                // Starts an explicit Kakao account login; when the session opens,
                // SessionCallback.onSessionOpened calls requestMe.
                Session.getCurrentSession().open(AuthType.KAKAO_ACCOUNT, this)
            }

            /******************************[ 닫기 버튼 클릭 시 ]******************************/
            (v == findViewById<ImageView>(R.id.connect_sns_close_iv)) -> {
                finish()
            }
        }
    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }


    /******************************[ Account Register or Sign In ]******************************/
    fun SignInAccount(snstype: String, snsid: String) {
        // The AU_EMAIL preference is read into the local au_seq and passed as the last argument,
        // while the first argument comes from the cached userData.
        val au_seq= PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).getString(PreferUserInfo.AU_EMAIL)
        
        presenter.connectSns(userData.au_seq, snstype, snsid, au_seq)

    }

    /******************************[ Get User's information ]******************************/
    fun requestMe() {
        // Asks Kakao for only the nickname and profile image properties; the connection itself
        // uses just the numeric id.
        val keys = ArrayList<String>()
        keys.add("properties.nickname")
        keys.add("properties.profile_image")

        UserManagement.getInstance().me(keys, object : MeV2ResponseCallback() {
            override fun onSuccess(result: MeV2Response?) {

                // A null result skips the connection request, but isSginup is still cleared below
                // so a later session open can try again.
                if(result!=null) {

                    SignInAccount(Constants.KAKAO, result.id.toString())

                }
                isSginup = false
            }

            // Every callback clears isSginup, so the guard in SessionCallback never stays stuck
            // after success, failure or a closed session.
            override fun onSuccessForUiThread(result: MeV2Response?) {
                super.onSuccessForUiThread(result)
                isSginup = false

            }

            override fun onFailure(errorResult: ErrorResult?) {
                super.onFailure(errorResult)
                isSginup = false

            }

            override fun onSessionClosed(errorResult: ErrorResult?) {
                isSginup = false

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        /*********************[ Google Login Result ]*********************/
        if (requestCode == GOOGLE_SIGN_IN) {

            // getResult throws ApiException when sign-in failed or was cancelled; the catch
            // swallows it and nothing is sent to the presenter.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                SignInAccount(Constants.GOOGLE, account!!.id!!)

            } catch (e: ApiException) {

            } finally {
                // The Google account is signed out whenever one remains, so each click starts a
                // new sign-in instead of reusing the last account.
                if (GoogleSignIn.getLastSignedInAccount(this) == null) {
                } else {
                    mGoogleSignInClient.signOut().addOnCompleteListener(this, OnCompleteListener { })
                }
            }

        }

        /*********************[ Facebook Login Result ]*********************/
        else if (requestCode == FACEBOOK_SIGN_IN) {
            // Hands the result to the callback manager created in the Facebook click branch, which
            // then calls onSuccess, onCancel or onError.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }

        /*********************[ Kakao Login Result ]*********************/
        else if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return
        }



        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onLogOut(result:String) {
        // The presenter reports success as the string "true"; any other value leaves the user
        // signed in.
        if(result.equals("true")) {
            logoutBadge()
            Toast.makeText(this, getString(R.string.my_account_msg_intro),Toast.LENGTH_SHORT).show()
            // Stored user info is cleared before LoginActivity is started, so that screen begins
            // without the old user.
            PreferenceMgr.getInstance(this,PreferenceMgr.PrefName.UserInfo).reset()
            startActivity(LoginActivity.getIntent(this))
        }
    }

    override fun onErrorLogOut(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg,Toast.LENGTH_SHORT).show()
    }

    /**************************[ Kakao Session Callback ]**************************/
    private inner class SessionCallback : ISessionCallback {
        override fun onSessionOpened() {
            // isSginup ensures only one requestMe is in flight per session open; it is reset in
            // requestMe's callbacks and in the connect results.
            if (!isSginup) {
                isSginup = true
                requestMe()
            }
        }

        override fun onSessionOpenFailed(exception: KakaoException?) {
        }

    }


    /**
     * 01 .login 장비에게 sns 연결 요청 성공
     */
    override fun onConnectSns(result: UserData) {
        isSginup = false
        // The server's UserData replaces the stored user, so later screens see the linked account.
        PreferenceMgr.getInstance(this,PreferenceMgr.PrefName.UserInfo)
            .userData = result

        // For an invite, finishing alone returns the user to the previous screen; otherwise class
        // creation is opened first. If the extras were missing, the non-null assertion would
        // throw.
        if(!intent.extras!!.getBoolean(EXTRA_IS_INVITE_CLASS)) {
            //sns 연결은 초대하기 및 수업 생성과 같은 기능들을 사용하기 위해 하는 작업이니
            // 이 엑티비티는 이전화면에서 바로 요청으로 들어오는게 아니다.
            //따라서 만약 클래스 초대화면에서 온것이라면 다시 이전화면으로 되돌린다. 아니라면 클래스생성화면으로 이동
            startActivity(CreateClassActivity.getIntent(this))

        }

        finish()

    }

    /**
     * 01 .login 장비에게 sns 연결 요청 에러
     */
    override fun onErrorConnectSns(errorCode: Int, errorMsg: String) {

        // Clearing the flag lets a later Kakao session open trigger requestMe again after a failed
        // connection.
        isSginup = false
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity's Kakao callback from the shared session, so it is not called
        // after the activity is destroyed.
        Session.getCurrentSession().removeCallback(kakaoCallback)
    }

}
