/*
 * Shows the signed-in user's account screen, which reflects the social provider the stored user
 * record is linked to, and lets the user log out, open the drop-out screen, or link a Google,
 * Facebook or Kakao identity. Each link flow gets only the provider's user id and passes it to
 * SignInAccount, which adds the stored sequence number and email and calls the presenter's
 * connectSns. The presenter answers through onConnectSns or onErrorConnectSns, and a success saves
 * the returned UserData and redraws the screen with initLoginConnect. Google and Facebook results
 * come back through onActivityResult, routed by request code, while Kakao uses a session callback
 * guarded by isSginup. Logout goes through presenter.userLogOut; Kakao-linked accounts log out of
 * the Kakao SDK first, and a "true" result clears the stored preferences and opens the login
 * screen.
 */
package com.solrario.tutorvi.userspace

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.userspace.contract.UserLoginConnectContract
import com.solrario.tutorvi.userspace.presenter.UserLoginConnectPresenter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView
import com.kakao.auth.AuthType
import com.kakao.auth.ISessionCallback
import com.kakao.auth.Session
import com.kakao.network.ErrorResult
import com.kakao.usermgmt.UserManagement
import com.kakao.usermgmt.callback.LogoutResponseCallback
import com.kakao.usermgmt.callback.MeV2ResponseCallback
import com.kakao.usermgmt.response.MeV2Response
import com.kakao.util.exception.KakaoException
import kotlinx.android.synthetic.main.activity_user_login.*
import java.util.Arrays

class UserLoginConnectActivity : BaseActivity(), UserLoginConnectContract.View, GoogleApiClient.OnConnectionFailedListener {

    private lateinit var presenter: UserLoginConnectPresenter

    /**
     * Cached copy of the stored user record; its aus_provider decides what initLoginConnect shows,
     * and onConnectSns replaces it with the server's answer.
     */
    private lateinit var userData: UserData
    /**
     * These three Google objects are built together on the first Google click; the
     * gso.isInitialized check keeps later clicks from building them again.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var gso: GoogleSignInOptions
    /**
     * Request code passed to startActivityForResult for Google sign-in and matched in
     * onActivityResult.
     */
    private var GOOGLE_SIGN_IN: Int = 1111
    /**
     * Results with this request code are forwarded to mFacebookCallbackManager in
     * onActivityResult.
     */
    private val FACEBOOK_SIGN_IN = 64206
    private lateinit var mFacebookCallbackManager: CallbackManager

    /**
     * Kept so the old callback can be removed before a new one is added and again in onDestroy,
     * which leaves at most one registered by this activity.
     */
    private var kakaoCallback: SessionCallback? = null
    /**
     * Set when a Kakao session opens and cleared by either presenter reply, so repeated
     * session-open events during one attempt send only one connect request.
     */
    private var isSginup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_login)
        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The presenter gets its view through both the constructor and the property assignment;
        // both are done before any click can reach it.
        presenter = UserLoginConnectPresenter(this)
        presenter.view = this
        loginout_tv.setOnClickListener(clickListener)
        connect_google_tv.setOnClickListener(clickListener)
        // OR-ing the flag adds the underline while keeping the paint flags already set on the
        // view.
        connect_google_tv.paintFlags = connect_google_tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        connect_facebook_tv.setOnClickListener(clickListener)
        connect_facebook_tv.paintFlags = connect_facebook_tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        connect_kakao_tv.setOnClickListener(clickListener)
        connect_kakao_tv.paintFlags = connect_kakao_tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        dropout_tv.setOnClickListener(clickListener)
        // The user record must be loaded from the UserInfo preferences before initLoginConnect
        // reads its provider.
        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData
        initLoginConnect(userData.aus_provider)
    }

    /**
     * The provider string is compared with the exact values "google", "facebook" and "kakao"; any
     * other value is shown as a guest account with the linking options (sns_view) visible. The
     * guide texts are set to the linked-account wording first, so the guest branch only has to
     * overwrite them.
     */
    private fun initLoginConnect(snsLogin: String) {
        login_sns_iv.visibility = View.VISIBLE
        login_guide_tv1.text = getString(R.string.my_account_guide4)
        login_guide_tv2.text = getString(R.string.my_account_guide5)
        login_guide_tv3.text = getString(R.string.my_account_guide6)
        if (snsLogin == "google") {
            login_sns_iv.setImageResource(R.drawable.google)
            account_status_tv.text = getString(R.string.my_account_sns, getString(R.string.my_account_google))
            sns_view.visibility = View.GONE
        } else if (snsLogin == "facebook") {
            login_sns_iv.setImageResource(R.drawable.s_face_bl)
            account_status_tv.text = getString(R.string.my_account_sns, getString(R.string.my_account_facebook))
            sns_view.visibility = View.GONE
        } else if (snsLogin == "kakao") {
            login_sns_iv.setImageResource(R.drawable.kakao)
            account_status_tv.text = getString(R.string.my_account_sns, getString(R.string.my_account_kakao))
            sns_view.visibility = View.GONE
        } else {
            account_status_tv.text = getString(R.string.my_account_guest)
            sns_view.visibility = View.VISIBLE
            login_sns_iv.visibility = View.GONE
            login_guide_tv1.text = getString(R.string.my_account_guide1)
            login_guide_tv2.text = getString(R.string.my_account_guide2)
            login_guide_tv3.text = getString(R.string.my_account_guide3)
        }
    }

    /**
     * Dispatches by comparing the clicked view by identity with each control; the single-click
     * base class handles the click first.
     */
    private val clickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            if (v === loginout_tv) {
                val dialog = CommonDialog(this@UserLoginConnectActivity)
                val txtMsg = getString(R.string.my_account_msg_logout)
                val mCancel = getString(R.string.common_no)
                val mOK = getString(R.string.common_yes)
                // The dialog has an empty title; only the yes answer acts, and no does nothing.
                dialog.showYesNoDialog("", txtMsg, mCancel, mOK, object: CommonDialog.DialogCallbackListener {
                    override fun onSelectYes() {
                        // A Kakao-linked account logs out of the Kakao SDK first, and the server
                        // logout runs only once that logout completes.
                        if (userData.aus_provider == Constants.KAKAO){
                            disConnectKakao()
                        }else presenter.userLogOut(PreferenceMgr.getInstance(this@UserLoginConnectActivity, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.AU_SEQ))
                    }
                    override fun onSelectNo() {
                    }
                })
            } else if (v === connect_google_tv) {
                if (!this@UserLoginConnectActivity::gso.isInitialized){
                    gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestServerAuthCode(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    // enableAutoManage ties the client to this activity's lifecycle and sends
                    // connection failures to onConnectionFailed.
                    mGoogleApiClient = GoogleApiClient.Builder(this@UserLoginConnectActivity).enableAutoManage(this@UserLoginConnectActivity, this@UserLoginConnectActivity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()
                    mGoogleSignInClient = GoogleSignIn.getClient(this@UserLoginConnectActivity, gso)
                }
                val signInIntent = mGoogleSignInClient.signInIntent
                // The chosen account comes back in onActivityResult under GOOGLE_SIGN_IN.
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
            } else if (v === connect_facebook_tv) {
                FacebookSdk.sdkInitialize(this@UserLoginConnectActivity)
                // A new callback manager is made on every click, and it is the one
                // onActivityResult forwards to.
                mFacebookCallbackManager = CallbackManager.Factory.create()
                // Logging out first clears any earlier Facebook login before the new login starts.
                LoginManager.getInstance().logOut()
                LoginManager.getInstance().logInWithReadPermissions(this@UserLoginConnectActivity, Arrays.asList("public_profile"))
                // The callback is registered after the login call; this still works because the
                // login result arrives later through onActivityResult.
                LoginManager.getInstance().registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) {
                        // The Graph request asks for id, name and email, but only the id is passed
                        // on; a response with an error sends nothing to the presenter.
                        val request = GraphRequest.newMeRequest(loginResult!!.accessToken
                        ) { `object`, response ->
                            if (response.error == null) {
                                val id = `object`.getString("id")
                                SignInAccount(
                                    id = id,
                                    snsType = Constants.FACEBOOK,
                                    snsEmail = ""
                                )
                            }
                        }

                        val parameters = Bundle()
                        parameters.putString("fields", "id,name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {

                    }

                    override fun onError(exception: FacebookException?) {

                    }
                })
            } else if (v === connect_kakao_tv) {
                // The previous callback is removed before the new one is added, so repeated clicks
                // do not stack callbacks on the shared session.
                Session.getCurrentSession().removeCallback(kakaoCallback)
                kakaoCallback = SessionCallback()
                Session.getCurrentSession().addCallback(kakaoCallback)
                // Tries to reuse a stored session first; the explicit open then starts Kakao
                // account login, and an opened session calls onSessionOpened.
                Session.getCurrentSession().checkAndImplicitOpen()
                Session.getCurrentSession().open(AuthType.KAKAO_ACCOUNT, this@UserLoginConnectActivity)
            } else if (v === dropout_tv) {
                val i = Intent(this@UserLoginConnectActivity, UserDropOutActivity::class.java)
                startActivity(i)
            }
        }
    }

    /**
     * Ends the Kakao SDK session, then asks the server to log out the stored user sequence number.
     */
    private fun disConnectKakao() {
        UserManagement.getInstance().requestLogout(object : LogoutResponseCallback() {
            override fun onCompleteLogout() {
                presenter.userLogOut(PreferenceMgr.getInstance(this@UserLoginConnectActivity, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.AU_SEQ))
            }
        })
    }

    /**
     * Only the first onSessionOpened while isSginup is false calls requestMe; failed opens do
     * nothing.
     */
    internal inner class SessionCallback : ISessionCallback {

        override fun onSessionOpened() {
            if (!isSginup){
                isSginup = true
                requestMe()
            }
        }

        override fun onSessionOpenFailed(exception: KakaoException?) {
        }
    }

    /**
     * The snsEmail argument is not used; the email sent is the one stored under AU_EMAIL, sent
     * together with the stored au_seq.
     */
    fun SignInAccount(snsType: String, id: String, snsEmail: String) {
        val myEmail = PreferenceMgr.getInstance(this@UserLoginConnectActivity, PreferenceMgr.PrefName.UserInfo).getString(PreferUserInfo.AU_EMAIL)
        presenter?.connectSns(userData.au_seq, snsType, id, myEmail)
    }

    /**
     * Asks for nickname, profile image and email, but only the numeric user id is used, turned
     * into a string for SignInAccount.
     */
    fun requestMe(){
        val keys: ArrayList<String> = arrayListOf()
        keys.add("properties.nickname")
        keys.add("properties.profile_image")
        keys.add("kakao_account.email")
        UserManagement.getInstance().me(keys, object : MeV2ResponseCallback() {
            override fun onSuccess(result: MeV2Response?) {
                SignInAccount(
                    id = result!!.id.toString(),
                    snsType = Constants.KAKAO,
                    snsEmail = ""
                )
            }

            override fun onSuccessForUiThread(result: MeV2Response?) {
                super.onSuccessForUiThread(result)
            }

            override fun onFailure(errorResult: ErrorResult?) {
                super.onFailure(errorResult)
            }

            override fun onSessionClosed(errorResult: ErrorResult?) {
            }
        })
    }

    /**
     * Routing order: Google's request code first, then Facebook's, then the Kakao session; a
     * result the Kakao session handles returns without calling super, while the Google and
     * Facebook paths go on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_SIGN_IN) {
            var result: GoogleSignInAccount? = null
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; the catch
                // ignores it, so no connect request is made.
                result = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)!!
                SignInAccount(
                    id = result.id!!,
                    snsType = Constants.GOOGLE,
                    snsEmail = ""
                )

            } catch (e: ApiException) {
            } finally {
                // Only the account id is needed, so the Google session is dropped again
                if (GoogleSignIn.getLastSignedInAccount(this) != null)
                    mGoogleSignInClient.signOut().addOnCompleteListener(this, OnCompleteListener {

                    })
            }
        }else if (requestCode == FACEBOOK_SIGN_IN){
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }else if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the exact string "true" counts as success; any other result leaves the screen as it is.
     */
    override fun onLogOut(result: String) {
        if(result == "true") {
            logoutBadge()
            Toast.makeText(this, getString(R.string.my_account_msg_intro), Toast.LENGTH_SHORT).show()
            // Preferences are reset after the badge and toast calls and before the login screen
            // opens, so the stored user is gone by the time it starts.
            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).reset()

            startActivity(LoginActivity.getIntent(this))
        }
    }

    override fun onErrorLogOut(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clearing isSginup here lets a later Kakao attempt connect again; the saved record then
     * drives the redraw.
     */
    override fun onConnectSns(result: UserData) {
        isSginup = false
        userData = result
        PreferenceMgr.getInstance(this@UserLoginConnectActivity, PreferenceMgr.PrefName.UserInfo).setUserData(result)
        initLoginConnect(userData.aus_provider)
    }

    /**
     * Clears the Kakao guard so the user can try again, and shows the server's message.
     */
    override fun onErrorConnectSns(errorCode: Int, errorMsg: String) {
        isSginup = false
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters this activity's Kakao callback from the shared session.
        Session.getCurrentSession().removeCallback(kakaoCallback)
    }

    companion object {
        /**
         * Builds the intent that opens this screen.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, UserLoginConnectActivity::class.java)
        }
    }

    /**
     * Required by the auto-managed Google client; connection failures are ignored.
     */
    override fun onConnectionFailed(p0: ConnectionResult) {
    }
}
