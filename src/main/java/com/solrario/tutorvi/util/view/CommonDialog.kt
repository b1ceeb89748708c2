/*
 * Builds the app's pop-ups on one reusable AppCompatDialog per instance: each show method swaps in
 * a layout with setContentView, fills its views, and wires click and key handlers that report back
 * through one of the three listener interfaces. The companion flag mShow records that a pop-up is
 * up. Every method that uses mDialog first closes it through setDismiss when the flag is set, then
 * sets the flag, and clears it again when its own buttons close the dialog. Confirm and list
 * pop-ups are separate AlertDialogs and leave the flag alone, and the keyboard helpers act on
 * mDialog's window.
 */
package com.solrario.tutorvi.util.view

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.splash.SplashActivity
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr

/**
 * 앱 공용 다이얼로그 (한 번에 하나만 표시)
 */
class CommonDialog(context: Context) {

    /**
     * Reused by every mDialog-based pop-up; listeners and flags set on it (key, cancel,
     * cancelable) stay until another call replaces them, so a later layout can still see earlier
     * handlers.
     */
    var mDialog: AppCompatDialog = AppCompatDialog(context)
    /**
     * Assigned only in showConfirmDialog; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var customDialog: AppCompatDialog
    /**
     * Used for string lookups, AlertDialog builders, toasts and the input method service.
     */
    var context: Context = context

    /**
     * Two-button callback; showLogoDialog and showConfirmDialog only ever call onSelectYes.
     */
    interface DialogCallbackListener {
        fun onSelectYes()
        fun onSelectNo()
    }


    /**
     * Receives the zero-based position of the tapped item in showListDialog.
     */
    interface DialogListCallbackListener {
        fun onSelect(index: Int)
    }

    /**
     * onSelectYes gets the trimmed text; showCreateMember never calls onSelectNo.
     */
    interface DialogInPutCallbackListener {
        fun onSelectYes(result: String)
        fun onSelectNo()
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by all CommonDialog instances, while setDismiss
         * only closes the calling instance's mDialog.
         */
        var mShow = false
    }

    fun showYesNoDialog(title: String?, message: String?, negativeButton: String, positiveButton: String, listener: DialogCallbackListener?) {

        // Closing the previous pop-up first keeps only one on screen; the layout below replaces
        // its content anyway.
        if (mShow) {
            setDismiss()
        }

        mShow = true

        mDialog.setContentView(R.layout.popup_yes_no)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // isEmpty treats null and an empty title alike, so either hides the whole title row.
        if (TextUtils.isEmpty(title)) {
            mDialog.findViewById<LinearLayout>(R.id.popup_title_view)!!.visibility = View.GONE
        } else {
            mDialog.findViewById<LinearLayout>(R.id.popup_title_view)!!.visibility = View.VISIBLE
            mDialog.findViewById<TextView>(R.id.popup_title_tv)!!.text = title
        }

        mDialog.findViewById<TextView>(R.id.popup_message_tv)!!.text = message

        // An empty negative label hides the cancel button, leaving only OK; its click listener is
        // still attached but cannot be tapped.
        if (negativeButton.isNotEmpty()) {
            mDialog.findViewById<TextView>(R.id.popup_cancel_btn)!!.text = negativeButton
        } else {
            mDialog.findViewById<TextView>(R.id.popup_cancel_btn)!!.visibility = View.GONE
        }

        mDialog.findViewById<TextView>(R.id.popup_ok_btn)!!.text = positiveButton

        // Both buttons call the listener before dismissing, so the callback runs while the dialog
        // is still showing; mShow is cleared last.
        mDialog.findViewById<TextView>(R.id.popup_cancel_btn)!!.setOnClickListener {
            listener?.onSelectNo()
            mDialog.dismiss()
            mShow = false
        }

        mDialog.findViewById<TextView>(R.id.popup_ok_btn)!!.setOnClickListener {
            listener?.onSelectYes()
            mDialog.dismiss()
            mShow = false
        }

        // This also turns cancelable back on, undoing a setCancelable(false) left on the shared
        // dialog by showLogOutDialog; cancelling by outside touch or back calls neither listener
        // method.
        mDialog.setCanceledOnTouchOutside(true)

        mDialog.show()
    }

    /**
     * Shows a one-button notice whose OK clears the stored session and restarts at SplashActivity.
     */
    fun showLogOutDialog(message: String?) {

        if (mShow) {
            setDismiss()
        }

        mShow = true

        mDialog.setContentView(R.layout.popup_yes_no)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        mDialog.findViewById<LinearLayout>(R.id.popup_title_view)!!.visibility = View.GONE

        mDialog.findViewById<TextView>(R.id.popup_message_tv)!!.text = message

        mDialog.findViewById<TextView>(R.id.popup_cancel_btn)!!.visibility = View.GONE

        mDialog.findViewById<TextView>(R.id.popup_ok_btn)!!.text = context.getString(R.string.common_confirm)

        mDialog.findViewById<TextView>(R.id.popup_ok_btn)!!.setOnClickListener {
            // AU_SEQ is read before the reset wipes UserInfo, so the value survives into the
            // splash intent.
            val auSeq = PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.AU_SEQ)
            PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.UserInfo).reset()
            PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.Etc).reset()
            GlobalApplication.context.startActivity(SplashActivity.getIntent(GlobalApplication.context, auSeq))
            mDialog.dismiss()
            mShow = false
        }

        mDialog.setCanceledOnTouchOutside(true)

        // Applied after setCanceledOnTouchOutside(true), so it takes precedence: neither back nor
        // an outside touch closes this notice, only OK.
        mDialog.setCancelable(false)
        mDialog.show()

    }

    /**
     * Uses a separate AlertDialog kept in customDialog and does not touch mShow, so it can appear
     * on top of an mDialog pop-up.
     */
    fun showConfirmDialog(title: String?, message: String?, ButtonText : String, listener: DialogCallbackListener?) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(ButtonText,
                        DialogInterface.OnClickListener { di: DialogInterface?, i: Int ->
                            listener?.onSelectYes()
                            // customDialog is assigned before show, so it is set by the time this
                            // click runs.
                            customDialog.dismiss()
                        })

        customDialog = builder.create()
        customDialog.setCanceledOnTouchOutside(false)
        customDialog.show()
    }

    /**
     * installPath decides what back does: when true and the text is non-blank, back submits like
     * Done.
     */
    fun showInputPopup(hintText: String?, text: String, limitText: Int, listener: DialogInPutCallbackListener?, installPath: Boolean = false) {

        if (mShow) {
            setDismiss()
        }

        mShow = true

        mDialog.setContentView(R.layout.popup_input_layout)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Full-screen window, unlike the other mDialog layouts.
        mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val inputEt: EditText = mDialog.findViewById<EditText>(R.id.popup_input_et)!!
        // Assigning a new array replaces any filters from the layout; a limitText of 20 stops
        // input at the 20th character.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(limitText)
        inputEt.filters = filters as Array<InputFilter>
        inputEt.hint = hintText
        val limitCountTv = mDialog.findViewById<TextView>(R.id.popup_input_count_tv)!!
        // Counter reads typed/limit, e.g. 5 characters with a limit of 20 shows 5/20.
        limitCountTv.text = String.format("%d/%d", inputEt.text.length, limitText)
        inputEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                limitCountTv.text = String.format("%d/%d", inputEt.text.length, limitText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Set after the watcher is attached, so the counter already counts the prefilled text;
        // text longer than limitText is cut by the filter.
        inputEt.setText(text)
        // Enter or Done submits the trimmed text, while blank text only shows the hint as a toast
        // and keeps the dialog open; returning false also leaves the action to default handling.
        inputEt.setOnEditorActionListener { v, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                if (inputEt.text.toString().trim().isNotEmpty()) {
                    listener?.onSelectYes(inputEt.text.toString().trim())
                    closeKeyboard()
                    mDialog.dismiss()
                    mShow = false
                } else {
                    Toast.makeText(context, hintText, Toast.LENGTH_SHORT).show()
                }
            }
            return@setOnEditorActionListener false
        }

        // The identity check keeps this listener inert after a later call puts another layout on
        // the shared mDialog, since the view found there is no longer this EditText.
        mDialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && mDialog.findViewById<EditText>(R.id.popup_input_et) === inputEt) {
                if (inputEt.text.toString().trim().isNotEmpty() && installPath) {
                    listener?.onSelectYes(inputEt.text.toString().trim())
                    closeKeyboard()
                    mDialog.dismiss()
                    mShow = false
                } else {
                    listener?.onSelectNo()
                    closeKeyboard()
                    mDialog.dismiss()
                    mShow = false
                }
            }
            // Returning false lets the dialog's own back handling run as well.
            return@setOnKeyListener false
        }

        // Outside touches and other cancels only hide the keyboard, without a callback.
        mDialog.setOnCancelListener {
            closeKeyboard()
        }

        // Focus is requested before showKeyboard so the window has a target; the soft input mode
        // then raises the keyboard once mDialog is shown.
        inputEt.requestFocus()
        showKeyboard()

        mDialog.show()
    }

    /**
     * Member-name entry: the close icon dismisses without a callback and the chat button submits.
     */
    fun showCreateMember(hintText: String?, limitText: Int, listener: DialogInPutCallbackListener?) {

        if (mShow) {
            setDismiss()
        }

        mShow = true

        mDialog.setContentView(R.layout.popup_member_input)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDialog.findViewById<ImageView>(R.id.member_close_iv)!!.setOnClickListener {
            mDialog.dismiss()
            mShow = false
            closeKeyboard()
        }
        val inputEt = mDialog.findViewById<EditText>(R.id.member_input_et)!!
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(limitText)
        inputEt.filters = filters as Array<InputFilter>
        inputEt.hint = hintText
        mDialog.findViewById<TextView>(R.id.member_chat_tv)!!.setOnClickListener {
            // Blank text leaves the dialog and keyboard as they are; a null listener hides the
            // keyboard but keeps the dialog open.
            if (inputEt.text.toString().trim().isNotEmpty()) {
                closeKeyboard()
                if (listener != null) {
                    listener.onSelectYes(inputEt.text.toString().trim())
                    mDialog.dismiss()
                    mShow = false
                }
            }
        }

        mDialog.setOnCancelListener {
            closeKeyboard()
        }

        inputEt.requestFocus()
        showKeyboard()

        mDialog.show()

    }


    /**
     * Single-button notice on the invite layout; the title view is hidden when the title is null
     * or empty.
     */
    fun showLogoDialog(title: String?, message: String?, positiveButton: String, listener: DialogCallbackListener?) {

        if (mShow) {
            setDismiss()
        }

        mShow = true
        mDialog.setContentView(R.layout.popup_invite_teacher)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (TextUtils.isEmpty(title)) {
            mDialog.findViewById<TextView>(R.id.popup_invite_title_tv)!!.visibility = View.GONE
        } else {
            mDialog.findViewById<TextView>(R.id.popup_invite_title_tv)!!.visibility = View.VISIBLE
            mDialog.findViewById<TextView>(R.id.popup_invite_title_tv)!!.text = title
        }

        mDialog.findViewById<TextView>(R.id.popup_invite_msg_tv)!!.text = message
        mDialog.findViewById<TextView>(R.id.popup_invite_ok_btn)!!.text = positiveButton
        mDialog.findViewById<TextView>(R.id.popup_invite_ok_btn)!!.setOnClickListener {
            listener?.onSelectYes()
            mDialog.dismiss()
            mShow = false
        }
        mDialog.setCanceledOnTouchOutside(true)
        mDialog.show()
    }

    /**
     * Prepares a non-cancelable spinner but does not show it; the caller shows the returned dialog
     * and must end it with setDismiss so that mShow is cleared.
     */
    fun showProgressDialog(): AppCompatDialog {

        if (mShow) {
            setDismiss()
        }

        mShow = true
        mDialog.setContentView(R.layout.dialog_progress)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDialog.setCanceledOnTouchOutside(false)
        mDialog.setCancelable(false)

        return mDialog
    }

    /**
     * Builds a fresh AlertDialog on each call and leaves mShow alone; AlertDialog dismisses itself
     * after passing the tapped index on.
     */
    fun showListDialog(itemArray: Array<String>, listener: DialogListCallbackListener) {
        val builder = AlertDialog.Builder(context)
        builder.setItems(itemArray,
                DialogInterface.OnClickListener { dialog, i ->
                    listener.onSelect(i)

                })
        val mutableListDialog: androidx.appcompat.app.AlertDialog = builder.create()
        mutableListDialog.show()
    }

    /**
     * The input pop-ups call this before mDialog.show, when no view may have focus yet.
     */
    fun showKeyboard() {

        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window asks for the keyboard when it gains focus, and a focused view that is
        // already shown gets it directly.
        mDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        mDialog.currentFocus?.let { imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
    }

    fun closeKeyboard() {

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard tied to mDialog's window, whichever view inside it holds focus.
        imm.hideSoftInputFromWindow(mDialog.window?.decorView?.windowToken, 0)
    }

    /**
     * Used before each new mDialog pop-up, and it is the way to close the progress dialog while
     * also clearing mShow.
     */
    fun setDismiss() {
        mDialog.dismiss()
        mShow = false
    }

}
