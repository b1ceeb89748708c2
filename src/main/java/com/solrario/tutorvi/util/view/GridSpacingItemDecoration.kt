package com.solrario.tutorvi.util.view

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Equal spacing (px) between the cells of a grid of spanCount columns, and around it when
 * includeEdge. A cell spanning the whole row (a section header) gets only the outer spacing.
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val lp = view.layoutParams
        // With a span-size lookup the grid knows each cell's column; otherwise count by position.
        val column = if (lp is GridLayoutManager.LayoutParams && lp.spanIndex >= 0) lp.spanIndex else position % spanCount
        val spanSize = if (lp is GridLayoutManager.LayoutParams && lp.spanIndex >= 0) lp.spanSize else 1
        val lastColumn = column + spanSize
        val grid = parent.layoutManager as? GridLayoutManager
        val firstRow = if (grid != null) grid.spanSizeLookup.getSpanGroupIndex(position, grid.spanCount) == 0 else position < spanCount

        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = lastColumn * spacing / spanCount
            if (firstRow) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - lastColumn * spacing / spanCount
            if (!firstRow) {
                outRect.top = spacing
            }
        }
    }
}
