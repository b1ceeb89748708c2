/*
 * Drives the login screen, which signs a user in through Google, Facebook, Kakao or a guest device
 * key and then asks the server to log that identity in. Each sign-in path first clears the
 * Register preferences, then fills them with the provider's id, name, email and push token, and
 * calls login(), which hands off to LoginPresenter. The presenter answers through getUserLogin on
 * success or onErrorLogin on failure. Error code 106 opens an agreement dialog that leads to
 * RegisterActivity, which reads the Register preferences saved earlier. Every provider returns
 * through onActivityResult, which routes each result by its request code.
 */
package com.solrario.tutorvi.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.login.contract.LoginContract
import com.solrario.tutorvi.login.presenter.LoginPresenter
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.register.RegisterActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferPushToken
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import com.kakao.auth.AuthType
import com.kakao.auth.ISessionCallback
import com.kakao.auth.Session
import com.kakao.network.ErrorResult
import com.kakao.usermgmt.UserManagement
import com.kakao.usermgmt.callback.MeV2ResponseCallback
import com.kakao.usermgmt.response.MeV2Response
import com.kakao.util.exception.KakaoException
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.popup_agreement.*
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Arrays

/**
 * The activity is its own LoginContract.View, so the presenter reports results straight back here.
 * It is also the connection-failure listener for the auto-managed Google API client.
 */
class LoginActivity : BaseActivity(), LoginContract.View, GoogleApiClient.OnConnectionFailedListener {
    /**
     * This holds the Kakao session callback registered by the last Kakao tap. It is removed before
     * a new one is added and again in onDestroy, so callbacks never stack on the shared session.
     */
    var kakaoCallback : SessionCallback? = null
    /**
     * This flag is true while a Kakao profile request is in flight. It stops onSessionOpened from
     * starting requestMe a second time until one of the callbacks in requestMe clears it.
     */
    private var isKaKaoLoginStart = false

    /**
     * Success path from the presenter. It wipes old local data and stores the returned user. It
     * resets the drawing and camera preferences to pencil, red, thin and camera on, then opens the
     * main screen.
     */
    override fun getUserLogin(result:UserData) {
        deleteDB()
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setUserData(result)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setString(Event.DRAW_TYPE, Event.EVENT_PENCIL)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setString(Event.DRAW_COLOR, Event.EVENT_RED)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setString(Event.DRAW_STROKE, Event.EVENT_THIN)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setString(Event.CAM_SETTING, Event.EVENT_CAM_ON)
        // A share Uri is forwarded only when this activity was started through getIntent(context,
        // shareUri). Otherwise MainActivity receives null.
        startActivity(MainActivity.getIntent(this, if(intent.extras?.get(EXTRA_SHARE_URI) != null){ intent.extras!!.get(
            EXTRA_SHARE_URI) as Uri }else{ null }))
    }

    override fun onErrorLogin(errorCode:Int, errorMsg:String) {
        // Only code 106 leads to the agreement and registration flow. Any other code is just shown
        // to the user.
        if(errorCode == 106) {
            if(!this.isFinishing) {
                deleteDB()
                // The dialog is built only while the activity is not finishing. Showing a dialog
                // on a finishing activity could fail.
                val mDialog = AppCompatDialog(this)
                mDialog.setContentView(R.layout.popup_agreement)
                mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                mDialog.show()

                //서비스 이용약관
                mDialog.service_view.setOnClickListener {
                    startActivity(PopupActivity.getIntent(this, getString(R.string.setting_agree_policy),
                        Constants.SERVICE_URL))
                }
                //개인정보 처리방침
                mDialog.privacy_view.setOnClickListener {
                    startActivity(PopupActivity.getIntent(this, getString(R.string.setting_agree_privacy),
                        Constants.PRIVACY_URL))
                }

                mDialog.cancel_btn.setOnClickListener {
                    mDialog.dismiss()
                }

                // The checkbox state is mirrored into isSelected, and the OK button tests
                // isSelected, not isChecked.
                mDialog.agreement_cb.setOnCheckedChangeListener { compoundButton, isChecked ->
                    mDialog.agreement_cb.isSelected = isChecked
                }
                mDialog.ok_btn.setOnClickListener {
                    if (mDialog.agreement_cb.isSelected) {
                        mDialog.dismiss()
                        // The key and type read here were written by whichever sign-in path ran
                        // just before login failed. The guest path stores the device id, and the
                        // SNS paths store the provider's user id.
                        var idKey =
                            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_DEVICE_KEY)

                        var au_type =
                            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_TYPE)


                        // This is started for a result so that onActivityResult can close the
                        // login screen once registration returns RESULT_OK.
                        startActivityForResult(RegisterActivity.getIntent(this, au_type, idKey, pushToken),MOVE_REGISTER)
                    } else {
                        Toast.makeText(this, getString(R.string.agree_msg_check), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            // For example, code 500 with message "fail" shows as "500  /  fail".
            Toast.makeText(this, "$errorCode" + "  /  " + "$errorMsg", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Logout results are ignored on this screen.
     */
    override fun onLogOut(result:String) {
    }

    override fun onErrorLogOut(errorCode:Int, errorMsg:String) {

    }

    private var presenter : LoginPresenter?= null
    lateinit var mFacebookCallbackManager : CallbackManager
    /**
     * The push token is loaded in onCreate, stored with each sign-in, and URL-encoded by login().
     */
    var pushToken = ""
    /**
     * Request code for the Google sign-in intent. It must stay distinct from FACEBOOK_SIGN_IN,
     * MOVE_REGISTER and REQUEST_PERMISSIONS, because onActivityResult dispatches on it.
     */
    var GOOGLE_SIGN_IN = 1111
    /**
     * Results carrying this request code are passed to the Facebook CallbackManager in
     * onActivityResult.
     */
    private var FACEBOOK_SIGN_IN = 64206
    private var MOVE_REGISTER = 1003


    /**
     * These are countdowns for the hidden server toggle. bottom_tv lowers deviceCount, secret_view
     * lowers centerCount once deviceCount is 0, and a long press on the logo toggles the mode only
     * when both are 0.
     */
    var deviceCount = 3
    var centerCount = 2

    companion object {
        var EXTRA_SHARE_URI = "EXTRA_SHARE_URI"
        /**
         * NEW_TASK together with CLEAR_TASK removes every other activity in the task, so the login
         * screen is the only one left.
         */
        fun getIntent(context: Context) : Intent {
            val intent = Intent(context, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        /**
         * This variant also carries a Uri, which getUserLogin passes on to MainActivity after a
         * successful login.
         */
        fun getIntent(context: Context, shareUri :Uri?) : Intent {
            val intent = Intent(context, LoginActivity::class.java).apply {
                putExtra(EXTRA_SHARE_URI, shareUri)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        google_btn.setOnClickListener(clickListener)
        facebook_btn.setOnClickListener(clickListener)
        kakao_btn.setOnClickListener(clickListener)
        guest_btn.setOnClickListener(clickListener)

        // The presenter is built with this activity, and its view is then set to this activity so
        // that results come back to the View callbacks.
        presenter = LoginPresenter(this)
        presenter?.view = this

        // The non-null assertion throws if no push token has been stored under
        // PreferPushToken.TOKEN.
        pushToken = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken).getString(PreferPushToken.TOKEN)!!
        guest_btn.paintFlags = guest_btn.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Clearing the Register preferences here keeps fields left from an earlier attempt out of
        // a new login.
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).resetRegisterData()



        // The test flag is kept in the PushToken preferences under "test", so the chosen server
        // mode survives restarts.
        GlobalApplication.setTest(PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken).getBoolean("test", false))
        if(GlobalApplication.isTest){
            dev_tv.visibility = View.VISIBLE
        }else{
            dev_tv.visibility = View.GONE
        }

        logo_tv.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view : View) : Boolean {
                // Example: three taps on bottom_tv take deviceCount from 3 to 0, and two taps on
                // secret_view take centerCount from 2 to 0. A long press then flips the mode. Any
                // other state just resets both counters.
                if (deviceCount == 0 && centerCount == 0 ) {
                    if (GlobalApplication.isTest) {
                        dev_tv.visibility = View.GONE
                        GlobalApplication.setTest(false)
                        PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.PushToken).setBoolean("test", false)
                        Toast.makeText(this@LoginActivity, "운영 서버입니다", Toast.LENGTH_SHORT).show()
                    } else {
                        dev_tv.visibility = View.VISIBLE
                        GlobalApplication.setTest(true)
                        PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.PushToken).setBoolean("test", true)
                        Toast.makeText(this@LoginActivity, "개발 서버입니다", Toast.LENGTH_SHORT).show()
                    }

                    // The counters are reset after a toggle, so the next toggle needs the full tap
                    // sequence again.
                    deviceCount = 3
                    centerCount = 2
                } else {
                    deviceCount = 3
                    centerCount = 2
                }
                return true
            }
        })

        bottom_tv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                // The first tap moves deviceCount from 3 to 2. That tap schedules a reset of both
                // counters 2000 ms later, so the whole sequence must finish within about two
                // seconds.
                deviceCount--
                if (deviceCount == 2) {
                    //2초 안에 초기화
                    val handler = Handler()
                    handler.postDelayed(Runnable { deviceCount = 3
                        centerCount = 2}, 2000)
                }
            }
        })

        secret_view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view : View) {
                // A tap that comes before deviceCount reaches 0 puts deviceCount back to 3, which
                // breaks the sequence.
                if (deviceCount == 0) {
                    centerCount--

                } else {
                    deviceCount = 3
                }
            }
        })
    }

    /**
     * This returns true when READ_PHONE_STATE is already granted. Otherwise it requests that
     * permission and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private fun permissionCheck() : Boolean {
        val permissionList = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(android.Manifest.permission.READ_PHONE_STATE)
        }
        if (permissionList.size > 0) {
            requestPermissions(permissionList.toTypedArray(), com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS)
            return false
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<String>, grantResults : IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied permission is enough to show the settings dialog.
        if (requestCode == com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS && grantResults.size >= 1) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog()
                    return
                }
            }
        }
    }

    private fun showPermissionDialog() {
        val dlgCommon = CommonDialog(this)
        val msg = getString(R.string.permission_read_storge_aos)
        val yes = getString(R.string.common_cancel)
        val no = getString(R.string.common_move)
        // The onSelectYes callback is the one that opens the system settings. The labels passed
        // here do not change which callback runs.
        dlgCommon.showYesNoDialog("", msg, yes, no, object : CommonDialog.DialogCallbackListener {
            override fun onSelectYes() {
                // This opens this app's own details page in system settings, where the user can
                // grant the permission by hand.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                // On return, onActivityResult sees REQUEST_PERMISSIONS and runs permissionCheck
                // again.
                startActivityForResult(intent, com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS)
            }

            override fun onSelectNo() {}
        })
    }


    /**
     * These three are set together the first time Google is tapped, guarded by the check on gso.
     */
    lateinit var mGoogleSignInClient : GoogleSignInClient
    lateinit var gso : GoogleSignInOptions
    lateinit var mGoogleApiClient : GoogleApiClient

    /**
     * OnSingleClickListener drops repeated taps. Each branch compares the clicked view by identity
     * and begins by clearing the Register preferences.
     */
    private val clickListener : OnSingleClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v : View?) {
            if (v === findViewById<View>(R.id.google_btn)) {
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).resetRegisterData()
                // The Google options and clients are built once per activity. enableAutoManage
                // must not be set up twice on the same activity, so later taps reuse them.
                if (!::gso.isInitialized) {
                    gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Scope(Scopes.DRIVE_APPFOLDER))
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestServerAuthCode(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    val builder = GoogleApiClient.Builder(this@LoginActivity)
                    mGoogleApiClient = builder.enableAutoManage(this@LoginActivity, this@LoginActivity)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build()
                    mGoogleSignInClient = GoogleSignIn.getClient(this@LoginActivity, gso)
                }
                // The result comes back through onActivityResult with GOOGLE_SIGN_IN.
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN)

            } else if (v === findViewById<View>(R.id.facebook_btn)) {
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).resetRegisterData()
                // A new CallbackManager is made on each tap, and onActivityResult forwards
                // FACEBOOK_SIGN_IN results to it.
                mFacebookCallbackManager = CallbackManager.Factory.create()
                // Logging out first makes each tap run a full login instead of reusing a cached
                // token.
                LoginManager.getInstance().logOut()
                LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity, Arrays.asList("email", "public_profile"))
                // The callback is registered after the login call. That still works because the
                // result only arrives later, through onActivityResult.
                LoginManager.getInstance().registerCallback(mFacebookCallbackManager, object : FacebookCallback<LoginResult?> {
                    override fun onSuccess(loginResult : LoginResult?) {
                        val request : GraphRequest =
                            GraphRequest.newMeRequest(loginResult!!.accessToken) { user : JSONObject, response : GraphResponse ->
                                if(response.error == null) {
                                    // This runs only when the Graph request has no error. It saves
                                    // the Facebook id as both the device key and the provider id.
                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.AU_TYPE, Constants.TYPE_SNS)
                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.AU_DEVICE_KEY, user.getString("id"))
                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.SNS_PROVIDER, Constants.FACEBOOK)
                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.SNS_PROVIDER_ID, user.getString("id"))
                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.AU_NAME, user.getString("name"))

                                    // getString throws when the user did not share an email, so
                                    // email is stored as an empty string in that case.
                                    try {
                                        PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                            PreferRegister.AU_EMAIL, user.getString("email"))
                                    } catch (e : Exception) {
                                        PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                            PreferRegister.AU_EMAIL, "")
                                    }

                                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(
                                        PreferRegister.AU_PUSH_TOKEN, pushToken)


                                    // The id goes to the server as the user id. The push token is
                                    // URL-encoded inside login().
                                    login(Constants.TYPE_SNS, user.getString("id"), pushToken)
                                }
                            }
                        // The "me" request asks only for id, name and email. Any other field read
                        // from user would throw.
                        val parameters = Bundle()
                        parameters.putString("fields", "id,name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    // A cancelled or failed Facebook login is only logged, and login() is not
                    // called.
                    override fun onCancel() {
                        Log.e("Login", "facebookcancel: ")
                    }

                    override fun onError(error : FacebookException?) {
                        Log.e("Login", "facebookLogin: $error")
                    }
                })
            } else if (v === findViewById<View>(R.id.kakao_btn)) {
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).resetRegisterData()
                // The previous callback is removed before the new one is added, so repeated taps
                // leave a single callback on the session.
                Session.getCurrentSession().removeCallback(kakaoCallback)
                kakaoCallback = SessionCallback()
                Session.getCurrentSession().addCallback(kakaoCallback)
                // The implicit open reuses a valid cached session. open() then starts an
                // interactive Kakao-account login, and either path reaches onSessionOpened.
                Session.getCurrentSession().checkAndImplicitOpen()
                Session.getCurrentSession().open(AuthType.KAKAO_ACCOUNT, this@LoginActivity)
            } else if (v === findViewById<View>(R.id.guest_btn)) {
                // Guest login has no provider. The device's unique id is the key, and AU_TYPE is
                // TYPE_DEVICE.
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).resetRegisterData()
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_TYPE, Constants.TYPE_DEVICE)
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_DEVICE_KEY, Utils.getUniqueId(this@LoginActivity))
                PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_PUSH_TOKEN, pushToken)


                // The key is read back from preferences, so the server receives the same value
                // RegisterActivity would read later.
                login(Constants.TYPE_DEVICE, PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).getString(
                    PreferRegister.AU_DEVICE_KEY), pushToken)
            }
        }
    }

    /**
     * This fetches the Kakao profile after a session opens. It saves the id, nickname and, when
     * shared, the email, then calls login().
     */
    fun requestMe() {
        val keys = ArrayList<String>()
        keys.add("properties.nickname")
        keys.add("properties.profile_image")
        keys.add("kakao_account.email")
        // The key list limits the response to nickname, profile image and email.
        UserManagement.getInstance().me(keys, object : MeV2ResponseCallback() {
            override fun onSuccess(result : MeV2Response?) {
                // A null result skips login. The flag is still cleared below, so another Kakao tap
                // can start a new request.
                if (result != null) {

                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_TYPE, Constants.TYPE_SNS)
                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_DEVICE_KEY, result.id.toString())
                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.SNS_PROVIDER, Constants.KAKAO)
                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.SNS_PROVIDER_ID, result.id.toString())
                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_NAME, result.nickname)
                    val account = result.kakaoAccount
                    // Email is written only when the account shares it. Otherwise AU_EMAIL keeps
                    // whatever the reset left.
                    if (account.email != null) {
                        PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_EMAIL, account.email)
                    }

                    PreferenceMgr.getInstance(this@LoginActivity, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_PUSH_TOKEN, pushToken)

                    login(Constants.TYPE_SNS, result.id.toString(), pushToken)
                }
                // Each callback clears isKaKaoLoginStart, whether the request succeeds, fails or
                // the session closes.
                isKaKaoLoginStart = false
            }

            override fun onSuccessForUiThread(result : MeV2Response?) {
                super.onSuccessForUiThread(result)
                isKaKaoLoginStart = false
            }

            override fun onFailure(errorResult : ErrorResult?) {
                super.onFailure(errorResult)
                isKaKaoLoginStart = false
            }

            override fun onSessionClosed(errorResult : ErrorResult?) {
                isKaKaoLoginStart = false
            }
        })
    }


    /**
     * This is an inner class so it can reach isKaKaoLoginStart and requestMe. Because of that it
     * holds this activity, which onDestroy releases by removing it from the session.
     */
    inner class SessionCallback : ISessionCallback {
        override fun onSessionOpened() {
            // The session may report it is open more than once, and this check starts requestMe
            // only for the first report.
            if (!isKaKaoLoginStart) {
                isKaKaoLoginStart = true
                requestMe()
            }
        }

        /**
         * A failed session open is ignored, and no message is shown.
         */
        override fun onSessionOpenFailed(exception : KakaoException?) {}
    }

    /**
     * This is the single entry point to the server login for every provider. The result comes back
     * through getUserLogin or onErrorLogin.
     */
    fun login(auType: String, userId: String, auPushToken: String?) {

        // The token must not be null, because of the !! assertion. It is URL-encoded as UTF-8
        // before the presenter gets it, so "a:b" becomes "a%3Ab".
        presenter!!.getUserLogin(auType, userId, URLEncoder.encode(auPushToken!!, "UTF-8"))
    }



    /**
     * This routes results by request code: registration, the permission settings return, Google,
     * Facebook, and otherwise the Kakao session.
     */
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {

        // Any cancelled result, whatever its request code, clears the Register preferences
        // gathered for the attempt.
        if(resultCode == RESULT_CANCELED)
        {
            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).resetRegisterData()
        }

        // When registration succeeds, the login screen closes itself.
        if (requestCode == MOVE_REGISTER) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }

        // Coming back from the settings page checks the permission again, and may request it
        // again.
        if (requestCode == com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS) {
            permissionCheck()
        }


        if (requestCode == GOOGLE_SIGN_IN) {
            try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when the sign-in failed or was cancelled, which
                // skips straight to the catch block.
                val result = task.getResult(
                    ApiException::class.java)
                if (result != null) {
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_TYPE, Constants.TYPE_SNS)
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_DEVICE_KEY, result.id!!)
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.SNS_PROVIDER, Constants.GOOGLE)
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.SNS_PROVIDER_ID, result.id!!)
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_NAME, result.displayName ?: "")
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_EMAIL, result.email!!)
                    PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_PUSH_TOKEN, pushToken)

                    login(Constants.TYPE_SNS, result.id!!, pushToken)
                }
            } catch (e : ApiException) { // The ApiException status code indicates the detailed failure reason.
                Log.w("google", "signInResult:failed code=" + e.statusCode)
            } finally {
                // Any signed-in Google account is signed out here. The next Google tap then goes
                // through the sign-in intent again.
                if (GoogleSignIn.getLastSignedInAccount(this) != null) {
                    mGoogleSignInClient.signOut()
                        .addOnCompleteListener(this) { Log.d("google", "log out") }
                }
            }


        } else if (requestCode == FACEBOOK_SIGN_IN) {
            // The Facebook SDK delivers its login result to the CallbackManager made on the last
            // tap.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        } else {
            // When the Kakao session handles the result, this method returns without calling
            // super.
            if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This is required by enableAutoManage. A failed Google API connection is only logged.
     */
    override fun onConnectionFailed(@NonNull connectionResult : ConnectionResult) {
        Log.d("CommenctFailed", "onConnectionFailed:" + connectionResult)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback stops the shared Kakao session from keeping a reference to this
        // destroyed activity.
        Session.getCurrentSession().removeCallback(kakaoCallback)
    }
}
