/*
 * Shows the signed-in user's profile screen and lets the user change the profile photo and name,
 * and open other screens for e-mail and login links. On each resume the presenter fetches user
 * info by the stored sequence number, and its callbacks store the result in preferences before
 * initData redraws the views from that stored copy. A new photo passes through a chain of activity
 * results: the picker or the camera, then an external crop activity that writes to a cache file,
 * then a 200-pixel square thumbnail that overwrites that file and is shown and sent through
 * presenter.userUpdate. photoUri and mProfileFile carry state between these steps, so each step
 * relies on the one before it having set them.
 */
package com.solrario.tutorvi.userspace

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.userspace.contract.UserSpaceContract
import com.solrario.tutorvi.userspace.presenter.UserSpacePresenter
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CircleImageView
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class UserSpaceActivity : BaseActivity(), UserSpaceContract.View {
    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on. Both the
     * album and camera results lead into cropImage, and CROP_FROM_CAMERA marks the crop result
     * whichever source it came from.
     */
    private val PICK_FROM_CAMERA = 1
    private val PICK_FROM_ALBUM = 2
    private val CROP_FROM_CAMERA = 3
    /**
     * Edge length in pixels of the square thumbnail saved after cropping; extractThumbnail scales
     * and center-crops to 200 x 200.
     */
    private val THUMB_PIXEL_ISZE = 200
    private val mimeTypes = arrayOf("image/jpeg", "image/png")
    /**
     * Crop output file, set in cropImage and then read in the crop result branch as both the
     * thumbnail path and the file to upload.
     */
    private var mProfileFile: File? = null
    /**
     * Content URI of the image currently in the pipeline: first the camera output file or the
     * picked document, then the crop output once cropImage replaces it.
     */
    private var photoUri: Uri? = null
    /**
     * Directory under the app cache that holds camera captures and crop outputs; it is set in
     * onCreate before any file is created.
     */
    private lateinit var saveFileDir: String
    private lateinit var presenter: UserSpacePresenter
    // Shared click handler for the profile, login, e-mail, name and background views
    private val clickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Each branch compares v with a freshly looked-up view, so the branch that runs is the
            // one whose view instance was clicked.
            when (v) {
                findViewById<RelativeLayout>(R.id.user_profile_view) -> {
                    // permissionCheck returns false while a request is pending, so the dialog is
                    // not shown and the user has to tap again after granting.
                    if (permissionCheck()) {
                        val builder = AlertDialog.Builder(this@UserSpaceActivity)
                        val array = arrayOf<CharSequence>("갤러리", "카메라")
                        builder.setTitle("프로필 파일 설정")
                        builder.setItems(array, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                // The choice is made by matching the label of the tapped item: the
                                // first label opens the document picker, and any other label
                                // starts the camera.
                                if (array[i] == "갤러리") {
                                    doTakeAlbumAction()
                                } else {
                                    doTakeCameraAction()
                                }
                            }
                        })
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
                findViewById<RelativeLayout>(R.id.user_use_lgoin_view) -> {
                    startActivity(UserLoginConnectActivity.getIntent(this@UserSpaceActivity))
                }
                findViewById<RelativeLayout>(R.id.user_email_view) -> {
                    startActivity(UserEmailUpdateActivity.getIntent(this@UserSpaceActivity))
                }
                findViewById<ImageView>(R.id.user_name_edit_iv) -> {
                    // userData is set only after a user-info or update callback has run initData;
                    // before that, the tap does nothing.
                    if (!::userData.isInitialized) return
                    CommonDialog(this@UserSpaceActivity).showInputPopup(
                        getString(R.string.account_name_hint),
                        userData.au_name, 10,
                        object : CommonDialog.DialogInPutCallbackListener {
                            override fun onSelectYes(result: String) {
                                // Only the name changes; the sequence number and e-mail are sent
                                // unchanged, and null means no profile file is sent.
                                presenter.userUpdate(userData.au_seq, result, userData.au_email, null)

                            }

                            override fun onSelectNo() {
                            }
                        })
                }
                findViewById<RelativeLayout>(R.id.background_item) -> {

                }
            }
        }
    }

    companion object {
        /**
         * Intent factory that other screens use to open this one.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, UserSpaceActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_space)
        // The left navigation button just closes the screen.
        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        presenter = UserSpacePresenter(this)
        // The activity implements UserSpaceContract.View, and the callbacks below are how
        // presenter results come back to it.
        presenter.view = this
        // Files here sit in the app-private cache, so other apps can reach them only through the
        // FileProvider URIs built in doTakeCameraAction and cropImage.
        saveFileDir = "${cacheDir}/profile/"

        // All five views share one listener, which tells them apart in onSingleClick.
        findViewById<RelativeLayout>(R.id.user_profile_view).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.user_use_lgoin_view).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.user_email_view).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.user_name_edit_iv).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.background_item).setOnClickListener(clickListener)

    }

    /**
     * The user info is fetched again on every resume. userData is assigned only when onUserInfo or
     * onUserUpdate calls initData; the name edit is ignored until then, and the crop path needs it
     * to have happened first.
     */
    override fun onResume() {
        // The lookup key is the stored user's sequence number, read from the UserInfo preferences.
        presenter.userInfo(
            PreferenceMgr.getInstance(
                this,
                PreferenceMgr.PrefName.UserInfo
            )
                .getInt(PreferUserInfo.AU_SEQ)
        )

        super.onResume()

    }

    private fun initData() {
        // The views are filled from the preference copy that onUserInfo or onUserUpdate has just
        // written, not from the callback argument.
        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).getUserData()

        // Glide shows the none_img_profile drawable when the profile URL fails to load.
        Glide.with(this)
            .load(userData.au_profile_url)
            .error(R.drawable.none_img_profile)
            .into(findViewById<CircleImageView>(R.id.user_profile_iv))

        // An empty name or e-mail shows the my_empty string instead of blank text.
        if (userData.au_name.length == 0) {
            findViewById<TextView>(R.id.user_name_tv).text = getString(R.string.my_empty)
        } else {
            findViewById<TextView>(R.id.user_name_tv).text = userData.au_name
        }

        if (userData.au_email.length == 0) {
            findViewById<TextView>(R.id.email_tv).text = getString(R.string.my_empty)
        } else {
            findViewById<TextView>(R.id.email_tv).text = userData.au_email
        }


        // TYPE_DEVICE accounts hide the provider icon and set the login line to my_guest; all
        // other accounts show the icon and hide that line.
        if (userData.au_type == Constants.TYPE_DEVICE) {
            findViewById<ImageView>(R.id.sns_ic_iv).visibility = View.GONE
            findViewById<TextView>(R.id.login_connect_tv).text = getString(R.string.my_guest)
        } else {
            findViewById<ImageView>(R.id.sns_ic_iv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.login_connect_tv).visibility = View.GONE
        }


        // Picks the icon for the linked provider. A provider value other than these three leaves
        // the icon view unchanged.
        when (userData.aus_provider) {
            Constants.GOOGLE -> {
                Glide.with(this)
                    .load(R.drawable.google)
                    .into(findViewById<ImageView>(R.id.sns_ic_iv))

            }
            Constants.FACEBOOK -> {
                Glide.with(this)
                    .load(R.drawable.s_face_bl)
                    .into(findViewById<ImageView>(R.id.sns_ic_iv))
            }
            Constants.KAKAO -> {
                Glide.with(this)
                    .load(R.drawable.kakao)
                    .into(findViewById<ImageView>(R.id.sns_ic_iv))
            }
        }



        // With no profile URL, the hint bubble gets a 1-second fade-in, starts a 1-second fade-out
        // 2000 ms after this call, and is set GONE when the fade-out ends. With a URL, the bubble
        // is hidden at once.
        if (userData.au_profile_url == null || userData.au_profile_url.isEmpty()) {

            val animation = AlphaAnimation(0f, 1f)
            animation.duration = 1000
            findViewById<TextView>(R.id.balloon_pop_tv).animation = animation

            // Handler() posts to the looper of the thread that called initData.
            Handler().postDelayed(object : Runnable {
                override fun run() {

                    findViewById<TextView>(R.id.balloon_pop_tv).animate()
                        .translationY(0f)
                        .alpha(0f)
                        .setDuration(1000)
                        .setListener(object : AnimatorListenerAdapter() {
                            // GONE after the fade frees the space the bubble took in the layout.
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                findViewById<TextView>(R.id.balloon_pop_tv).visibility =
                                    View.GONE
                            }
                        })


                }
            }, 2000)


        } else {
            findViewById<TextView>(R.id.balloon_pop_tv).visibility =
                View.GONE
        }
    }

    /**
     * Filled by initData from the preference copy of the user.
     */
    private lateinit var userData: UserData
    /**
     * Stores the updated user, then redraws from that stored copy.
     */
    override fun onUserUpdate(result: UserData) {
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setUserData(result)
        initData()
    }

    override fun onErrorUserUpdate(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Collects every one of the three permissions that is missing and requests them all in one
     * call. It returns true only when all three are already granted. Otherwise it starts the
     * request and returns false, and the answer arrives in onRequestPermissionsResult. For
     * example, if only CAMERA is missing, a one-item request is made and false is returned.
     */
    internal fun permissionCheck(): Boolean {
        var permissions = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }

        if (permissions.size > 0) {
            requestPermissions(permissions.toTypedArray(), com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS)
        } else {
            return true
        }

        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A single denial among the results opens the settings dialog once and stops the loop. An
        // empty results array, as when the request is interrupted, does nothing.
        if (requestCode == com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS) {
            if (grantResults.size >= 1) {
                for (permissionResult in grantResults) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog()
                        return
                    }
                }
            }
        }
    }

    /**
     * Offers to open this app's details page in system settings, where the user can grant denied
     * permissions by hand.
     */
    private fun showPermissionDialog() {
        CommonDialog(this).
                showYesNoDialog("", "저장소 접근을 허용하시겠습니까?\n컨텐츠 저장, 변경을 위해 저장소 접근권한이 필요합니다",
                getString(R.string.common_cancel), "이동", object : CommonDialog.DialogCallbackListener {
            override fun onSelectYes() {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + packageName)
                // The permission request code is reused here, so returning from settings runs
                // permissionCheck again in onActivityResult.
                startActivityForResult(intent, com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS)
            }

            override fun onSelectNo() {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This runs before the RESULT_OK check, so the recheck happens whatever result code the
        // settings screen returns, and anything still missing is requested again.
        if (requestCode == com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS) {
            permissionCheck()
        }

        // A cancelled pick, capture or crop ends here and leaves photoUri and mProfileFile as they
        // were.
        if (resultCode != Activity.RESULT_OK)
            return

        if (requestCode == PICK_FROM_ALBUM) {
            if (data != null) {
                photoUri = data.data

                // Only the image bounds are decoded, to confirm that the picked content is a
                // readable image before cropping.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(photoUri!!)?.use { BitmapFactory.decodeStream(it, null, options) }
                // outWidth is positive only when the stream opened and its bounds decoded as an
                // image, so cropping starts only in that case.
                if (options.outWidth > 0) {
                    DLog.i("ddd", "bitmap not null")
                    cropImage()
                }
            }
        } else if (requestCode == PICK_FROM_CAMERA) {
            // The camera wrote into the file behind the photoUri set in doTakeCameraAction, so the
            // crop uses that same URI.
            cropImage()
        } else if (requestCode == CROP_FROM_CAMERA) {
            try {

                // photoUri now points at the crop output made in cropImage. The decoded image is
                // reduced to a 200 x 200 thumbnail: a 1080 x 1080 crop is scaled down, and a
                // non-square one is center-cropped to a square first.
                val bitmap = contentResolver.openInputStream(photoUri!!)?.use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    DLog.i("ddd", "bitmap not null")
                    val ThumbImage = ThumbnailUtils.extractThumbnail(
                        bitmap, THUMB_PIXEL_ISZE, THUMB_PIXEL_ISZE
                    )
                    // The thumbnail overwrites the crop output in mProfileFile, so the uploaded
                    // file is the small version.
                    val root: String = mProfileFile!!.absolutePath
                    SaveBitmapToFileCache(ThumbImage, root)

                    // A new random signature on each load keeps Glide from serving a cached image
                    // for this file.
                    Glide.with(this)
                        .load(mProfileFile)
                        .signature(ObjectKey(UUID.randomUUID().toString()))
                        .into(findViewById<CircleImageView>(R.id.user_profile_iv))
                    // Uploads the thumbnail with the name and e-mail unchanged.
                    presenter.userUpdate(userData.au_seq, userData.au_name, userData.au_email, mProfileFile)

                } else {
                    DLog.i("ddd", "bitmap null")
                }

            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    internal fun doTakeAlbumAction() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE).setType("image/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(intent, PICK_FROM_ALBUM)
    }

    internal fun doTakeCameraAction() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If the file cannot be created, the screen closes; with a null file, no camera intent is
        // sent.
        var photoFile: File? = null

        try {
            photoFile = createImageFile()
        } catch (e: IOException) {
            finish()
        }

        if (photoFile != null) {
            // The capture app writes the photo through this FileProvider URI. Its authority is the
            // package name plus ".provider", which has to match the provider declared for the app.
            photoUri =
                FileProvider.getUriForFile(this, packageName + ".provider", photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(intent, PICK_FROM_CAMERA)
        }
    }

    private fun createImageFile(): File {
        // The name is the prefix, the time as HHmmss and an underscore, for example ending in
        // 143005_. createTempFile then adds a random number and ".jpg", so two files made in the
        // same second still get different names.
        val imageFileName = "Vkinny${SimpleDateFormat("HHmmss").format(Date())}_"

        val storageDir = File(saveFileDir)
        // Creates the profile folder under the cache on first use.
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val imageFile = File.createTempFile(imageFileName, ".jpg", storageDir)
        return imageFile
    }

    /**
     * Grants read and write on the source URI, creates a new cache file for the crop output,
     * points photoUri and mProfileFile at it, and launches the first activity that resolves the
     * crop action, naming it explicitly. If no activity handles the action, nothing is launched
     * and photoUri still points at the source.
     */
    private fun cropImage() {
        this.grantUriPermission("com.android.camera", photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(photoUri, "image/*")
        DLog.i("photoUri=$photoUri")
        // Only activities that match the default category count, and the first one found gets both
        // the grants and the launch.
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (list.isNotEmpty()) {
            grantUriPermission(
                list[0].activityInfo.packageName,
                photoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }

        val size = list.size
        if (size > 0) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // These extras are read by the crop activity, not by the platform. They ask for a 1:1
            // selection with scaling.
            intent.putExtra("crop", "true")
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("scale", true)

            var croppedFileName: File? = null
            try {
                croppedFileName = createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // mProfileFile names the same file that createTempFile made, and photoUri switches
            // from the source image to this output, which the crop result branch reads later.
            mProfileFile = File(saveFileDir, croppedFileName!!.name)
            photoUri =
                FileProvider.getUriForFile(this, packageName + ".provider", mProfileFile!!)

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // With return-data false and EXTRA_OUTPUT set, the crop activity is asked to write a
            // JPEG into the output URI instead of returning bitmap data in the result intent.
            intent.putExtra("return-data", false)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

            val i = Intent(intent)
            val res = list[0]
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            grantUriPermission(
                res.activityInfo.packageName,
                photoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The copy is made explicit by component, so it goes to exactly the activity that
            // received the URI grants.
            i.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)

            startActivityForResult(i, CROP_FROM_CAMERA)
        }
    }

    // Writes the bitmap as JPEG to the given path and recycles it
    private fun SaveBitmapToFileCache(ThumbImage: Bitmap, strFilePath: String) {
        // Also points mProfileFile at the given path; the caller passes that file's own path, so
        // it stays the same file.
        mProfileFile = File(strFilePath)
        var fos: OutputStream? = null
        try {
            fos = FileOutputStream(mProfileFile)
            // Quality 100 is the highest JPEG setting, and the 200-pixel size keeps the file
            // small.
            ThumbImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Close and recycle are in finally so they also run after a failed write; the bitmap
            // must not be used after recycle.
            try {
                fos!!.close()
                ThumbImage.recycle()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Same store-then-redraw path as onUserUpdate, reached from the fetch on each resume.
     */
    override fun onUserInfo(result: UserData) {
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setUserData(result)
        initData()
    }

    /**
     * Errors only show a toast, and the previous values stay on screen.
     */
    override fun onErrorUserInfo(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

}
