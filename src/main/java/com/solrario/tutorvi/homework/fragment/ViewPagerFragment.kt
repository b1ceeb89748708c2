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
 * Shows one page of submissions. list and isSubmit go straight to HomeworkSubmitAdapter, and the
 * context argument is not kept.
 */
class ViewPagerFragment(context: Context, var list: ArrayList<homeworkUserData>, var isSubmit: Boolean = true) : Fragment() {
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
        requireView().findViewById<RecyclerView>(R.id.submit_stu_rv).layoutManager = LinearLayoutManager(
            context
        )
        // The fragment is attached during onViewCreated, so context is non-null at this point.
        requireView().findViewById<RecyclerView>(R.id.submit_stu_rv).adapter = HomeworkSubmitAdapter(context!!, list, isSubmit)
    }

}
