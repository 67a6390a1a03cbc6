/*
 * Wraps a caller's list in a RecyclerView adapter that inserts an ad slot after every interval
 * items, so raw positions mix list items and ads. adsPositions is recomputed from items.size
 * whenever the data observer sees a change. getAdjustedPosition maps raw positions back to list
 * indices before the subclass hooks run. Callers change the list and then call the notify methods,
 * which drive the recount.
 */
package com.zendavia.sdk.features.ui.xml

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

abstract class ZendaViaAdAdapter<T>(
    lifecycleOwner: LifecycleOwner,
    private val items: List<T>,
    private val interval: Int,
    private val onCreateBanner: (FrameLayout) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val GENERIC_ENTRY_VIEW_TYPE = 1
    }
    /**
     * View type used for ad slots unless getAdViewType is overridden; it must differ from every
     * type that getOuterItemViewType returns, or list rows would be built as ads.
     */
    private val adViewType: Int = 24081991
    private val adsPositions: MutableList<Int> = mutableListOf()

    private val listChangesObserver = object: AdapterDataObserver() {

        override fun onChanged() {
            super.onChanged()
            updateAdPositions()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            val oldAdCount = adsPositions.size

            updateAdPositions()

            // Old trailing ads that no longer exist are also reported removed, as the rows past the
            // new count. For example, with interval 3 and items going from 9 to 8, ads 3,7,11
            // become 3,7 with a count of 10, which gives one removal at 10.
            val removedAdCount = oldAdCount - adsPositions.size
            if (removedAdCount > 0) {
                this@ZendaViaAdAdapter.notifyItemRangeRemoved(this@ZendaViaAdAdapter.itemCount, removedAdCount)
            }
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            val oldAdCount = adsPositions.size

            updateAdPositions()

            // Item insertion will show up automatically; ads added by it are reported here.
            adsPositions.drop(oldAdCount).forEach { newAdPosition ->
                this@ZendaViaAdAdapter.notifyItemInserted(newAdPosition)
            }
        }
    }

    init {
        // The observer is registered only after the positions are computed, and then each ad slot
        // is refreshed so that it shows as an ad.
        lifecycleOwner.lifecycleScope.launch {
            updateAdPositions()
            this@ZendaViaAdAdapter.registerAdapterDataObserver(listChangesObserver)
            adsPositions.forEach { position ->
                this@ZendaViaAdAdapter.notifyItemChanged(position)
            }
        }
    }

    open fun getOuterItemViewType(position: Int): Int = GENERIC_ENTRY_VIEW_TYPE

    abstract fun onCreateOuterViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun onBindOuterViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    override fun getItemViewType(position: Int): Int {
        return if (position in adsPositions) {
            getAdViewType()
        } else {
            getOuterItemViewType(getAdjustedPosition(position))
        }
    }

    open fun getAdViewType(): Int = adViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == getAdViewType()) {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_jedysdk_ad, parent, false)
            val result = AdsViewHolder(view)
            val adPlaceholder = view.findViewById<AdPlaceholder>(R.id.ad_container)
            onCreateBanner.invoke(adPlaceholder)
            result
        } else {
            onCreateOuterViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Ad holders need no binding, because their banner was attached when the holder was
        // created.
        if (holder is AdsViewHolder) return
        onBindOuterViewHolder(holder, getAdjustedPosition(position))
    }

    inner class AdsViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size + adsPositions.size

    fun isAdPosition(position: Int) = position in adsPositions

    /**
     * Example: 10 items with interval 3 give numberOfAds 4 and positions 3, 7, 11, for 13 rows in
     * total.
     */
    private fun calculateAdPositions(originalListSize: Int, interval: Int): List<Int> {
        val adPositions = mutableListOf<Int>()

        // Calculate how many ads we need
        val numberOfAds = (originalListSize / interval) + 1

        // Start from index 1 since first ad goes at position interval, not 0
        for (i in 1 until numberOfAds) {
            // Place ads after every `interval` posts
            val adPosition = (i * interval) + (i - 1) // Adjust for previously added ads
            adPositions.add(adPosition)
        }

        return adPositions
    }

    private fun updateAdPositions() {
        adsPositions.clear()
        adsPositions.addAll(calculateAdPositions(items.size, interval))
    }

    private fun getAdjustedPosition(rawPosition: Int): Int {
        // Each block of interval+1 raw rows holds one ad at its end, so one is subtracted per full
        // block; with interval 3, raw 4 maps to index 3 and raw 12 maps to index 9.
        return rawPosition - (rawPosition / (interval + 1))
    }
}
