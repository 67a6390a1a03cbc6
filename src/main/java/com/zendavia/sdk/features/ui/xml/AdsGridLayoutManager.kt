/*
 * A grid layout manager that lets ad rows fill a whole row. It asks the adapter which positions
 * hold ads and gives those the full span count, while every other item takes one column.
 */
package com.zendavia.sdk.features.ui.xml

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class AdsGridLayoutManager<T>(
    context: Context,
    private val spanCount: Int,
    private val adapter: ZendaViaAdAdapter<T>
) : GridLayoutManager(context, spanCount) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Return spanCount for ad positions to make them span the full row width
                return if (adapter.isAdPosition(position)) {
                    spanCount // Full width span
                } else {
                    1 // Regular items span 1 column
                }
            }
        }
    }
}
