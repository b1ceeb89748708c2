/*
 * Shows the last registration screen with two choices, joining a class or running one. Joining
 * opens InputClassCodeActivity. Running one reads the stored user data again on each tap. It then
 * sends a device-type account to ConnectSnsActivity, opens CreateClassActivity while the class
 * count is under the limit, or shows a toast with the limit.
 */
package com.solrario.tutorvi.register.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.solrario.tutorvi.R
import com.solrario.tutorvi.group.ConnectSnsActivity
import com.solrario.tutorvi.group.CreateClassActivity
import com.solrario.tutorvi.group.InputClassCodeActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class RegisterCompleteFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register_complete, container, false)

        view.findViewById<RelativeLayout>(R.id.member_view).setOnClickListener {
            startActivity(Intent(context, InputClassCodeActivity::class.java))
        }

        view.findViewById<RelativeLayout>(R.id.master_view).setOnClickListener {
            val userData = PreferenceMgr.getInstance(view.context, PreferenceMgr.PrefName.UserInfo).userData

            // Device-type accounts go to ConnectSnsActivity without their class counts being
            // checked.
            if(userData.au_type == Constants.TYPE_DEVICE){
                startActivity(ConnectSnsActivity.getIntent(view.context))
            }else if(userData.classlimitcnt > userData.classcnt) {
                startActivity(CreateClassActivity.getIntent(view.context))
            } else {
                Toast.makeText(view.context, view.context.getString(R.string.class_msg_error, userData.classlimitcnt), Toast.LENGTH_SHORT).show()
            }
        }

        return view
    }
}
