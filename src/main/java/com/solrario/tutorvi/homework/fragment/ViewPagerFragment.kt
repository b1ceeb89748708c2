package com.solrario.tutorvi.homework.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.homework.adapter.HomeworkSubmitAdapter
import com.solrario.tutorvi.network.data.homeworkUserData

import java.util.ArrayList

/**
 * Shows one page of submissions. list and isSubmit go to HomeworkSubmitAdapter, and the context
 * argument is not kept. Both are also kept in the arguments, so a fragment the system recreates
 * through the empty constructor shows the same page.
 */
class ViewPagerFragment(context: Context? = null, var list: ArrayList<homeworkUserData> = ArrayList(), var isSubmit: Boolean = true) : Fragment() {
    init {
        arguments = Bundle().apply { putSerializable("list", list); putBoolean("isSubmit", isSubmit) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_homework, container, false)
    }

    /**
     * onViewCreated runs after onCreateView has returned the inflated layout, so requireView() has
     * a view to return here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = requireArguments().getSerializable("list") as ArrayList<homeworkUserData>
        isSubmit = requireArguments().getBoolean("isSubmit")
        requireView().findViewById<RecyclerView>(R.id.submit_stu_rv).layoutManager = LinearLayoutManager(
            context
        )
        // The fragment is attached during onViewCreated, so context is non-null at this point.
        requireView().findViewById<RecyclerView>(R.id.submit_stu_rv).adapter = HomeworkSubmitAdapter(context!!, list, isSubmit)
    }

}
