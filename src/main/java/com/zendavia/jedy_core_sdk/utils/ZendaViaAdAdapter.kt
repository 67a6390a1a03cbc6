package com.zendavia.jedy_core_sdk.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.providers.ads.requests.AdConfig
import com.zendavia.jedy_core_sdk.providers.ads.requests.BannerRequest

import kotlinx.coroutines.launch

/**
 * @param lifecycleOwner owner used to launch the setup and to show banners
 * @param items List
 * @param interval ads positions interval
 * */

abstract class ZendaViaAdAdapter<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val items: List<T>,
    private val interval: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must not match any view type returned by getOuterItemViewType, or items would be built as
     * ads.
     */
    private val adViewType = 24081991
    private val adsPositions = arrayListOf<Int>()

    private val listChangesObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateAdPositions()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            val ads = adsPositions.size
            updateAdPositions()
            // Banners that the new items make room for are reported inserted at their positions.
            adsPositions.drop(ads).forEach { notifyItemInserted(it) }
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            // The banner count is taken before recalculation so it can be compared against the
            // new one.
            val ads = adsPositions.size
            updateAdPositions()
            // Если баннеры оказались за концом списка - сообщаем об их удалении
            val removedAds = ads - adsPositions.size
            // Every banner that no longer fits is reported removed from the end of the list.
            if (removedAds > 0) {
                notifyItemRangeRemoved(getItemCount(), removedAds)
            }
        }
    }

    init {
        // Observer registration and the first ad refresh run in the owner's scope, so calculation
        // happens once that scope starts it.
        lifecycleOwner.lifecycleScope.launch {
            updateAdPositions()
            registerAdapterDataObserver(listChangesObserver)
            // Перерисовываем позиции баннеров, чтобы они подтянули рекламу
            for (adPosition in adsPositions) {
                notifyItemChanged(adPosition)
            }
        }
    }

    /** Баннер подгружается во вью с Id "R.id.ad_container" из разметки item_jedysdk_ad,
     * используя конфигурацию, которую возвращает этот метод.
    */

    abstract fun getAdConfig(): AdConfig

    abstract fun onBindOuterViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    abstract fun onCreateOuterViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    open fun getAdViewType(): Int {
        return adViewType // should be unique
    }

    open fun getOuterItemViewType(position: Int): Int {
        return GENERIC_ENTRY_VIEW_TYPE
    }

    protected fun getAdjustedPosition(position: Int): Int {
        // With interval 3, slots 0-2 map to items 0-2, slot 3 is an ad, and slot 4 maps to item 3.
        return position - (position / (interval + 1))
    }

    fun isAdPosition(position: Int): Boolean {
        return adsPositions.contains(position)
    }

    private fun calculateAdPositions(originalListSize: Int, interval: Int): List<Int> {
        val adPositions = mutableListOf<Int>()
        // One ad per full interval of items; with no trailing items after the last group, the ad
        // is still added at the end.
        val numberOfAds = originalListSize / interval
        for (i in 1..numberOfAds) {
            // With interval 3 ads land at 3, 7, 11: each ad follows interval items plus the
            // earlier ads.
            val position = interval * i + (i - 1)
            adPositions.add(position)
        }
        return adPositions
    }

    private fun updateAdPositions() {
        adsPositions.clear()
        // Always recalculated from the full list size, so the change range passed by the observer
        // is not used.
        adsPositions.addAll(calculateAdPositions(items.size, interval))
    }

    override fun getItemCount(): Int {
        // Total slots are the items plus the ads interleaved among them.
        return items.size + adsPositions.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (adsPositions.contains(position))
            getAdViewType()
        else
            getOuterItemViewType(getAdjustedPosition(position))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ZendaViaAdAdapter<*>.AdsViewHolder) {
            holder.bind()
        } else {
            onBindOuterViewHolder(holder, getAdjustedPosition(position))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == getAdViewType()) {
            AdsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_jedysdk_ad, parent, false))
        } else {
            onCreateOuterViewHolder(parent, viewType)
        }
    }

    inner class AdsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            val adContainer = view.findViewById<FrameLayout>(R.id.ad_container)
            // A banner is created on every bind, including when a recycled holder is bound again.
            ZendaViaSDK.createAndShowBanner(
                this@ZendaViaAdAdapter.lifecycleOwner,
                BannerRequest(
                    container = adContainer,
                    adConfig = getAdConfig()
                )
            )
        }

    }

    companion object {
        const val GENERIC_ENTRY_VIEW_TYPE = 1
    }
}
