/*
 * Shows the attachments of one chat record in four tabs: images, videos, files and feedback.
 * onCreate reads the record sequence from the launching intent and asks the presenter for the
 * attachment list. The contract callbacks onGetAttachFile and onErrorAttachFile receive either
 * that list or an error message. Each tab click builds a new fragment from the same fileList,
 * swaps it into the frame and moves the tab underline. onResume checks the file permissions and
 * requests them; when any is denied, a dialog offers the app settings screen or closes the
 * activity.
 */
package com.solrario.tutorvi.chat

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.chat.contract.AttachFileContract
import com.solrario.tutorvi.chat.presenter.AttachFilePresenter
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.record.select.fragment.FeedbackFragment
import com.solrario.tutorvi.record.select.fragment.FileFragment
import com.solrario.tutorvi.record.select.fragment.ImageFragment
import com.solrario.tutorvi.record.select.fragment.VideoFragment

class AttachFileListActivity : BaseActivity(), AttachFileContract.View {
	/**
	 * Tab positions: 0 is image, 1 is video, 2 is file and 3 is feedback.
	 */
	private var currentSelectedTabIndex =0
    /**
     * The settings dialog; onResume and onRequestPermissionsResult check whether it is showing so
     * they do not ask again while it is on screen.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Starts empty and is replaced as a whole by onGetAttachFile, so a tab tapped before the list
     * arrives gets an empty list.
     */
    var fileList:ArrayList<AttachFileData> = ArrayList()
    lateinit var presenter: AttachFilePresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachfile)

        findViewById<ImageView>(R.id.exit).setOnClickListener { finish() }

        presenter = AttachFilePresenter(this@AttachFileListActivity, this)
        // A missing extra gives sequence 0.
        presenter.getChatAttachList(intent.getIntExtra(EXTRA_ACR_SEQ, 0))

        findViewById<TextView>(R.id.attach_tab_image).setOnClickListener(onClickListner)
        findViewById<TextView>(R.id.attach_tab_movie).setOnClickListener(onClickListner)
        findViewById<TextView>(R.id.attach_tab_file).setOnClickListener(onClickListner)
        findViewById<TextView>(R.id.attach_tab_feedback).setOnClickListener(onClickListner)
    }
    override fun onResume() {
        super.onResume()
        val permission = Constants.ESSENTIAL_PERMISSIONS_FILE
        for (p in permission) {
            // The first missing permission requests the whole array once and returns, so at most
            // one request is made per resume.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                // Skip the request while the settings dialog is on screen
                if (alertDialog != null)
                    if (alertDialog!!.isShowing)
                        return
                requestEssentialPermission()
                return
            }
        }
    }
    /**
     * Marks only the given tab as selected and pins both edges of tab_line to that tab's edges, so
     * the underline spans exactly that tab.
     */
    private fun selectTab(view: View) {
        resetTab()
        view.isSelected = true
        val layoutParams =
            findViewById<View>(R.id.tab_line).layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftToLeft = view.id
        layoutParams.rightToRight = view.id
        // The params are assigned back so the view lays out again with the new constraints.
        findViewById<View>(R.id.tab_line).layoutParams = layoutParams
    }

    private fun resetTab() {
        findViewById<TextView>(R.id.attach_tab_image).isSelected = false
        findViewById<TextView>(R.id.attach_tab_movie).isSelected = false
        findViewById<TextView>(R.id.attach_tab_file).isSelected = false
        findViewById<TextView>(R.id.attach_tab_feedback).isSelected = false
    }
    private fun requestEssentialPermission() {
        requestPermissions(Constants.ESSENTIAL_PERMISSIONS_FILE, Constants.REQUEST_PERMISSIONS)
    }
    /**
     * The early return keeps at most one dialog on screen, even when both onResume and the
     * permission result try to show it.
     */
    private fun showPermissionDialog() {
        if (alertDialog != null)
            if (alertDialog!!.isShowing)
                return

        alertDialog = AlertDialog.Builder(this)
            .setMessage(R.string.permission_selectcontent)
            .setPositiveButton(
                R.string.common_setting
            ) { dialog, _ ->
                startActivityForResult(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Opens this app's own details page in system settings; when the user
                        // comes back, onResume checks the permissions again.
                        data = Uri.parse("package:$packageName")
                    },
                    Constants.REQUEST_PERMISSIONS
                )
                alertDialog?.dismiss()
            }
            .setNegativeButton(
                R.string.common_cancel
            ) { dialog, which ->
                alertDialog?.dismiss()
                // Cancelling closes the screen, so the activity is never used without the
                // permissions.
                finish()
            }.create()
        // The user must pick a button; tapping outside cannot dismiss the dialog.
        alertDialog?.setCanceledOnTouchOutside(false)
        DLog.i("alertDialog=${alertDialog.hashCode()}")
        alertDialog?.show()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Any permission result is ignored while the dialog is already up.
        if (alertDialog != null)
            if (alertDialog!!.isShowing)
                return
        if (requestCode == Constants.REQUEST_PERMISSIONS) {
            // An empty result, as when a request is interrupted, shows nothing; one denied entry
            // among several is enough to show the dialog.
            if (grantResults != null && grantResults.isNotEmpty()) {
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog()
                        return
                    }
                }
            }
        }
    }
    /**
     * Each new list resets the view to the image tab and shows it.
     */
    override fun onGetAttachFile(result: ArrayList<AttachFileData>) {
        this.fileList = result
        currentSelectedTabIndex = 0
        val fragment = ImageFragment.getInstance(fileList)
        supportFragmentManager.beginTransaction().replace(R.id.frame, fragment, "ImageFragment").commit()
        selectTab(findViewById<View>(R.id.attach_tab_image))
    }
    override fun onErrorAttachFile(errorCode: Int, errorMsg: String) {
        // Only a toast is shown; the current fragment and fileList stay as they were.
        Toast.makeText(this@AttachFileListActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK result from the file record request closes this screen as well; every other result
        // only goes on to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == com.solrario.tutorvi.util.Constants.FILE_RECORD_REQUEST) {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


		//리스너
    private val onClickListner = View.OnClickListener { v ->
        when (v.id) {
            R.id.attach_tab_image -> {
                val fragment = ImageFragment.getInstance(fileList)
	            currentSelectedTabIndex = 0
				val manager = supportFragmentManager
                manager.beginTransaction().replace(R.id.frame, fragment, "ImageFragment").commit()
                selectTab(v)
            }
            R.id.attach_tab_movie -> {
                val fragment = VideoFragment.getInstance(fileList)
                currentSelectedTabIndex = 1
                supportFragmentManager.beginTransaction().replace(R.id.frame, fragment, "VideoFragment").commit()
                selectTab(v)
            }
			R.id.attach_tab_file -> {
                val fragment = FileFragment.getInstance(fileList)
                currentSelectedTabIndex = 2
                supportFragmentManager.beginTransaction().replace(R.id.frame, fragment, "FileFragment").commit()
                selectTab(v)
            }
            R.id.attach_tab_feedback -> {
                val fragment = FeedbackFragment.getInstance(fileList, true)
                currentSelectedTabIndex = 3
	            supportFragmentManager.beginTransaction().replace(R.id.frame, fragment, "FileFragment").commit()
                selectTab(v)
            }
        }
    }

    companion object {
        const val EXTRA_ACR_SEQ = "EXTRA_ACR_SEQ"
        const val EXTRA_iS_DATA_DEVICE = "EXTRA_iS_DATA_DEVICE"
        /**
         * isDataDevice defaults to false; both values travel as extras under the companion's keys.
         */
        fun getIntent(context: Context, acr_seq: Int, isDataDevice: Boolean = false): Intent {
		    val intent = Intent(context, AttachFileListActivity::class.java)
            intent.putExtra(EXTRA_ACR_SEQ, acr_seq)
            intent.putExtra(EXTRA_iS_DATA_DEVICE, isDataDevice)
		    return intent
	    }
    }
}
