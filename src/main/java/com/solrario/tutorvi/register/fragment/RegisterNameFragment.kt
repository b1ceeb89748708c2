/*
 * Collects a name of at most 10 characters and pre-fills it from the Register preferences. Each
 * edit updates a count label and reports to the registration screen whether the trimmed text is
 * non-empty. Two labels take their layout text as format templates, which are filled in once when
 * the view is created.
 */
package com.solrario.tutorvi.register.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.solrario.tutorvi.R
import com.solrario.tutorvi.register.RegisterActivity
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class RegisterNameFragment : Fragment() {

    lateinit var registerNameEt: AppCompatEditText
    var listener: RegisterActivity.NextCallback? = null
    /**
     * One value drives both the input length filter and the numbers shown in the labels.
     */
    private val limitText = 10

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The limit label gets the limit put into its template, and the count label starts as 0
        // out of the limit.
        val view = inflater.inflate(R.layout.fragment_register_name, container, false)

        (view.findViewById<TextView>(R.id.register_name_limit_tv)).setText(
            java.lang.String.format(
                (view.findViewById<TextView>(R.id.register_name_limit_tv)).getText().toString(),
                limitText
            )
        )
        (view.findViewById<TextView>(R.id.register_name_count_tv)).setText(
            java.lang.String.format(
                (view.findViewById<TextView>(R.id.register_name_count_tv)).getText().toString(),
                0,
                limitText
            )
        )
        registerNameEt = view.findViewById(R.id.register_name_et)
        // Typed or pasted input is cut off at 10 characters.
        registerNameEt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limitText))
        // This runs before the watcher is attached, so restoring the saved name sends no callback.
        registerNameEt.setText(PreferenceMgr.getInstance(requireContext(), PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_NAME))

        registerNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // Overwrites the template with a plain count, for example "3/10" after typing three
            // characters.
            override fun afterTextChanged(p0: Editable?) {
                (view.findViewById<TextView>(R.id.register_name_count_tv)).setText(
                    String.format(
                        "%d/%d",
                        (view.findViewById(R.id.register_name_et) as AppCompatEditText).length(),
                        limitText))
                // When no callback was set, it falls back to the host activity's listener, so the
                // host must then be a RegisterActivity. Whitespace-only input reports false.
                listener?.setNextStatus(registerNameEt.text.toString().trim().isNotEmpty()) ?: (this@RegisterNameFragment.context as RegisterActivity).listener.setNextStatus(registerNameEt.text.toString().trim().isNotEmpty())
            }

        })
        return view
    }

    /**
     * Needs the view to have been created first, since registerNameEt is set only in onCreateView.
     */
    fun getName(): String {
        return registerNameEt.text.toString().trim()
    }

    fun setCallback(callback: RegisterActivity.NextCallback) {
        listener = callback
    }

}
