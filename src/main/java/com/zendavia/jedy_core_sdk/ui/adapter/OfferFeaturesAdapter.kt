/*
 * Shows a list of OfferFeature rows in a layout chosen by the caller. ListAdapter diffs each new
 * list on the item callback below, creates a holder per inflated row and hands each item to the
 * holder's bind. Binding sets the icon, title and one of two badges, and shows a background on
 * alternate rows.
 */
package com.zendavia.jedy_core_sdk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.models.OfferFeature

/**
 * The layout passed in must contain the title view and both badge views, because bind looks them
 * up without a null check; the icon and background views may be absent.
 */
class OfferFeaturesAdapter (private val layoutResId: Int): ListAdapter<OfferFeature, OfferFeaturesAdapter.OfferFeatureViewHolder>(object :
    DiffUtil.ItemCallback<OfferFeature>() {
    override fun areContentsTheSame(
        oldItem: OfferFeature,
        newItem: OfferFeature,
    ): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(
        oldItem: OfferFeature,
        newItem: OfferFeature,
    ): Boolean {
        // Rows are matched by title alone, so two features with the same title count as the same
        // row and only a content change is reported between them.
        return oldItem.title == newItem.title
    }
}) {

    override fun onBindViewHolder(
        holder: OfferFeatureViewHolder,
        position: Int,
    ) {
        val data = getItem(position)
        holder.bind(data, position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): OfferFeatureViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(layoutResId, parent, false)
        return OfferFeatureViewHolder(view)
    }

    inner class OfferFeatureViewHolder (view: View) : BaseViewHolder<OfferFeature>(view) {

        override fun bind(data: OfferFeature, position: Int) {
            // The icon is set only when the layout has an icon view.
            view.findViewById<ImageView>(R.id.offer_feature_icon_image)?.let {
                it.setImageResource(data.icon)
            }

            view.findViewById<TextView>(R.id.offer_feature_title_text).setText(data.title)

            // Only the matching badge is visible; the other is hidden, so a reused holder gets reset.
            if (data.premiumOnly){
                view.findViewById<View>(R.id.offer_feature_basic_icon_image_premium).visibility = View.VISIBLE
                view.findViewById<View>(R.id.offer_feature_basic_icon_image_free).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.offer_feature_basic_icon_image_free).visibility = View.VISIBLE
                view.findViewById<View>(R.id.offer_feature_basic_icon_image_premium).visibility = View.GONE
            }

            // Background is shown on every other row
            view.findViewById<View>(R.id.offer_feature_background)?.let {
                // Position 0 hides the background, 1 shows it, 2 hides it, and so on; the striping
                // follows the holder's current adapter position rather than the position argument.
                val visibility = if (adapterPosition % 2 != 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                it.visibility = visibility
            }
        }

    }
}
