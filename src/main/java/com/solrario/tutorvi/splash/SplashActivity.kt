/*
 * Acts as the launch screen that decides where the app goes next. intentExtra stores any push
 * payload and shared media into fields, then requests the notice list. If that list is empty,
 * handleDeepLink saves a referral code while getPushToken sets up the notification channel and
 * token and then requests the app version. onGetAppVersion either shows an update dialog, opens
 * LoginActivity, or logs in again through LoginPresenter. A successful login stores the user and
 * opens MainActivity after one second.
 */
package com.solrario.tutorvi.splash

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.UserDictionary
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.login.contract.LoginContract
import com.solrario.tutorvi.login.presenter.LoginPresenter
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.data.AppVersionData
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.splash.contract.SplashContract
import com.solrario.tutorvi.splash.presenter.SplashPresenter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferPushToken
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

@Suppress("UNREACHABLE_CODE")
class SplashActivity : BaseActivity(), LoginContract.View, SplashContract.View {

    /**
     * Loaded from UserInfo preferences in getPushToken, which runs before getAppVersion is
     * requested, so onGetAppVersion can dereference it with !!.
     */
    var userData: UserData? = null
    /**
     * Set from the launch intent's EXTRA_PUSH_DATA and never cleared here, so a later intent
     * without push data keeps the earlier value; getUserLogin checks it before shareLink.
     */
    var pushData: ChatListData? = null
    /**
     * Read from PushToken preferences, or filled from Firebase when empty; onGetAppVersion uses it
     * with !!.
     */
    private var pushToken : String? = null
    private lateinit var presenter : LoginPresenter
    private lateinit var AppPresenter : SplashPresenter
    /**
     * Mirrors the persisted "CHANNEL" flag in Etc preferences, so the notification channel is
     * created only while that flag is false.
     */
    var isChangeChannel = false
    private var shareLink: Uri? = null

    companion object {
        private const val EXTRA_SEQ = "EXTRA_SEQ"

        /**
         * NEW_TASK together with CLEAR_TASK removes the existing task, so the splash starts as the
         * root of a fresh task.
         */
        fun getIntent(context: Context, seq: Int): Intent {
            val i = Intent(context, SplashActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            i.putExtra(EXTRA_SEQ, seq)
            return i
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Both presenters must be wired to this view before intentExtra runs, because it
        // immediately calls AppPresenter.
        AppPresenter = SplashPresenter(this)
        AppPresenter.view = this

        presenter = LoginPresenter(this)
        presenter.view = this
        intentExtra(intent)
    }

    /**
     * A new intent reruns the whole intake, including a second notice request and the login chain
     * that follows from it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intentExtra(intent)
    }

    /**
     * Collects extras from an incoming intent and always ends by requesting the notice list, even
     * when the intent has no extras.
     */
    fun intentExtra(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            (intent.getSerializableExtra(Constants.EXTRA_PUSH_DATA) as ChatListData?)?.let {
                pushData = it
            }

            if (intent?.extras?.getParcelable<Parcelable>(Intent.EXTRA_STREAM) != null) {
                var shareData = intent?.extras?.getParcelable<Uri>(Intent.EXTRA_STREAM)
                if (Utils.isVideo(shareData?.path.toString()) || shareData?.path.toString().contains("/video")) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        shareData = intent?.extras?.getParcelable<Uri>(Intent.EXTRA_STREAM)
                        var filePath =FileUtils.getRealPathFromURI(this,shareData!!)
                        shareLink =Uri.parse("file://"+filePath)
                    } else {
                        shareData = intent?.extras?.getParcelable<Uri>(Intent.EXTRA_STREAM)
                        shareLink = shareData
                    }
                } else {
                    // Any non-video stream is decoded to a bitmap and re-encoded as a JPEG at
                    // quality 80. The output file is named from the current timestamp plus
                    // "_edit.jpg".
                    var filePath = FileUtils.getCapturePath(Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_edit.jpg")
                    val input = intent!!.extras!!.getParcelable<Parcelable>(Intent.EXTRA_STREAM)!!
                    val bitmap = FileUtils.getBitmapFromUri(this@SplashActivity, input as Uri)
                    try {
                        val out = FileOutputStream(File(filePath))
                        // With a null bitmap nothing is compressed, but FileOutputStream has
                        // already created the file, so it stays empty.
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        out.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        bitmap?.recycle()
                        // Runs in the finally block, so shareLink points at the capture path even
                        // when compressing or writing the JPEG failed. The value is the file's
                        // content Uri through the app's FileProvider, which the editor and the
                        // upload open.
                        shareLink = FileProvider.getUriForFile(this, packageName + ".fileprovider", File(filePath))
                        ContentUris.withAppendedId(UserDictionary.Words.CONTENT_URI, 4)
                    }
                }
            }
        }

        // Every later step (deep link, token, version check, login) is reached only through the
        // callback to this request.
        AppPresenter.getSpNoticeList("202")
    }

    /**
     * Queries the MediaStore Files table for the row whose DATA column equals path. It returns
     * that row's external content Uri, or null when the query fails or matches nothing. The cursor
     * is closed on both paths.
     */
    fun getUri(cr: ContentResolver, path: String): Uri? {
        val uri: Uri?
        val cursor = cr.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.Files.FileColumns._ID),
            MediaStore.Files.FileColumns.DATA + "=?",
            arrayOf(path), null
        )
        if (cursor != null && cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            uri = MediaStore.Files.getContentUri("external", id.toLong())
            cursor.close()
            return uri
        }
        cursor?.close()
        return null
    }

    /**
     * For a MediaStore authority this only shows a toast and returns null. For any other authority
     * it reads the DATA column and returns the parent directory of that file, or null when the
     * cursor is empty.
     */
    fun handleContentUri(beamUri: Uri): File?  {
        val type = beamUri.authority

        var filePath: File? = null

        if (type == MediaStore.AUTHORITY) {
            Toast.makeText(this, "aaa", Toast.LENGTH_SHORT).show()
        } else {
            // Get the column that contains the file name
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            val pathCursor = contentResolver.query(beamUri, projection, null, null, null)
            // Check for a valid cursor
            if (pathCursor != null && pathCursor.moveToFirst()) {
                val columnIndex = pathCursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                val fileName = pathCursor.getString(columnIndex)
                // Create a file object based on the file name
                val fileToTransfer = File(fileName)
                // Return the directory that contains the file
                filePath = fileToTransfer.parentFile
            }
            pathCursor?.close()
        }
        return filePath
    }

    /**
     * Loads the token, stored user and channel flag, creates the notification channel once on API
     * 26+, and then requests the app version. That request happens immediately when a token is
     * stored, or only after Firebase supplies one.
     */
    private fun getPushToken() {
        pushToken = PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.PushToken).getString(
            PreferPushToken.TOKEN)
        userData = PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.UserInfo).userData
        isChangeChannel = PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.Etc).getBoolean(
            "CHANNEL", false)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!isChangeChannel){
                // The channel id comes from app_name and its visible name from app_title, with
                // high importance.
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        getString(R.string.app_name),
                        getString(R.string.app_title),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
                isChangeChannel = PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.Etc)
                    .setBoolean("CHANNEL", true)
            }
        }

        if(pushToken.isNullOrEmpty()){
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object :
                OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // A failed token task returns without requesting the version, so the flow
                    // stops on the splash screen.
                    if(!task.isSuccessful){
                        return
                    }
                    val token = task.result?.token

                    // If the result carries no token, calling toString on the null gives the text
                    // "null", and that text is what gets stored.
                    pushToken = token.toString()
                    PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.PushToken).setString(PreferPushToken.TOKEN, pushToken!!)
                    AppPresenter.getAppVersion("AOS")
                }
            })
        }else{
            AppPresenter.getAppVersion("AOS")
        }
    }

    /**
     * Saves the dynamic link's "code" query parameter under EXTRA_DEEP_LINK_CODE in Etc
     * preferences, or an empty string when there is no link or the lookup fails. The listeners are
     * scoped to this activity, and this runs alongside getPushToken with no ordering between them.
     */
    private fun handleDeepLink(){
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this, object : OnSuccessListener<PendingDynamicLinkData> {
                override fun onSuccess(data: PendingDynamicLinkData?) {
                    if(null == data){
                        PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.Etc).setString(Constants.EXTRA_DEEP_LINK_CODE, "")
                        return
                    }
                    val deepLink = data.link
                    Log.d("tessss", "deepLink: $deepLink")
                    // A link ending ?code=AB12 stores "AB12"; a link with no code parameter stores
                    // "".
                    val getCode = deepLink!!.getQueryParameter("code") ?: ""
                    PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.Etc).setString(Constants.EXTRA_DEEP_LINK_CODE, getCode)
                }
            })
            .addOnFailureListener(this, object : OnFailureListener {
                override fun onFailure(it: Exception) {
                    PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.Etc).setString(Constants.EXTRA_DEEP_LINK_CODE, "")
                }
            })
    }

    /**
     * Clears the local database through deleteDB, saves the returned user, and after 1000 ms opens
     * MainActivity and finishes. Push data wins over shareLink, and shareLink wins over a plain
     * launch.
     */
    override fun getUserLogin(result: UserData) {
        deleteDB()
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData = result
        Handler().postDelayed({
            if(pushData != null){
                startActivity(MainActivity.getIntent(this, pushData!!))
            }else if(shareLink != null){
                startActivity(MainActivity.getIntent(this, shareLink!!))
            } else{
                startActivity(MainActivity.getIntent(this))
            }
            finish()
        }, 1000)
    }

    /**
     * Shows the error and opens LoginActivity with any shared media; the splash itself is not
     * finished here.
     */
    override fun onErrorLogin(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@SplashActivity, errorMsg, Toast.LENGTH_SHORT).show()
        startActivity(LoginActivity.getIntent(this@SplashActivity, shareLink))
    }

    /**
     * Only the exact string "true" clears the badge and stored user and restarts the token and
     * version chain; any other result does nothing.
     */
    override fun onLogOut(result: String) {
        if(result.equals("true")){
            logoutBadge()
            PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.UserInfo).reset()
            getPushToken()
        }
    }

    override fun onErrorLogOut(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@SplashActivity, errorMsg, Toast.LENGTH_SHORT).show()
        startActivity(LoginActivity.getIntent(this@SplashActivity, shareLink))
    }

    override fun onGetAppVersion(result: AppVersionData) {
        // The server's minimum code is compared with the installed version code. For example, with
        // an installed code of 16, an ad_code of 15 or 16 continues, while 17 shows the update
        // dialog.
        if(result.ad_code <= Utils.appVersionCode()){
            // An au_seq of 0 means no logged-in user is stored, so the login screen opens instead
            // of an automatic login.
            if(userData!!.au_seq == 0){
                startActivity(LoginActivity.getIntent(this@SplashActivity, shareLink))
                finish()
            }else{
                // UserInfo is reset before logging in again, but the userData field still holds
                // the earlier values used for the call below. The token is re-saved because this
                // path must keep it.
                PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.UserInfo).reset()
                PreferenceMgr.getInstance(this@SplashActivity, PreferenceMgr.PrefName.PushToken).setString(PreferPushToken.TOKEN, pushToken!!)
                presenter.getUserLogin(userData!!.au_type, userData!!.au_device_key, pushToken!!)
            }
        }else{
            var dialog = CommonDialog(this@SplashActivity)
            val msg = getString(R.string.common_update_appversion)
            val btnYes = getString(R.string.common_move)
            dialog.showConfirmDialog("", msg, btnYes, object :CommonDialog.DialogCallbackListener{
                override fun onSelectYes() {
                    val appPackageName = GlobalApplication.context.packageName
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$appPackageName")
                            )
                        )
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                            )
                        )
                    }
                }
                override fun onSelectNo() {
                }
            })
        }
    }

    /**
     * Only a toast is shown here, so the launch flow does not continue past a version error.
     */
    override fun onErrorAppVersion(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@SplashActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the first notice is shown. The Korean fields are used only when the default locale
     * string is exactly "ko_KR", so "ko" or "en_US" get the English fields.
     */
    override fun onGetSpNoticeList(result: ArrayList<NoticeData>) {
        if(result.size > 0){
            val title = if(Locale.getDefault().toString() == "ko_KR") result[0].an_title else result[0].an_title_en
            val msg = if(Locale.getDefault().toString() == "ko_KR") result[0].an_contents else result[0].an_contents_en
            var dialog = CommonDialog(this@SplashActivity)
            val btnYes = getString(R.string.common_confirm)
            dialog.showConfirmDialog(title, msg, btnYes, object : CommonDialog.DialogCallbackListener{
                override fun onSelectYes() {
                    // Confirming a notice closes the splash, so while a notice exists the deep
                    // link, token and login steps never run.
                    finish()
                }
                override fun onSelectNo() {
                }
            })
        }else{
            handleDeepLink()
            getPushToken()
        }
    }

    /**
     * As with the version error, only a toast is shown and the flow stops on the splash.
     */
    override fun onErrorSpNoticeList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@SplashActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the returned Uri read-only and closes it again, so it only checks that the file can be
     * opened; nothing is kept. It returns early on a non-OK result, on missing data, or when the
     * file is not found.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        var pfd: ParcelFileDescriptor?
        var uri: Uri? = null
        if(data != null){
            uri = data!!.data
        }
        if (uri == null) {
            return
        }
        pfd = try {
            contentResolver.openFileDescriptor(uri!!, "r")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.e("MainActivity", "File not found.")
            return
        }
        if (pfd != null) {
            pfd.close()
        }
    }
}
