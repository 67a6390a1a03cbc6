/*
 * Hosts an AdPlaceholder view inside Compose and asks AdsFacade to fill it with a display ad for
 * the given placement. The request is made only in the AndroidView factory, so it happens once
 * when the view is created, not on every recomposition. With no activity, the empty placeholder is
 * returned instead. In the layout preview, that placeholder becomes a labelled box in the SDK's
 * primary colour.
 */
package com.zendavia.sdk.features.ui.ads

import android.app.Activity
import android.content.Context
import android.widget.TextView
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zendavia.sdk.features.ads.bidding.AdsFacade
import com.zendavia.sdk.features.resources.R
import com.zendavia.sdk.features.ui.xml.AdPlaceholder

@Composable
fun DisplayAd(
    placement: String,
    modifier: Modifier = Modifier,
    reuse: Boolean = true
) {
    val context: Context = LocalContext.current
    val activity: Activity? = LocalActivity.current
    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    // True only while rendering in Compose tooling, where it decides whether the no-activity
    // branch draws the preview box.
    val isInPreview = LocalInspectionMode.current

    AndroidView(
        modifier = modifier,
        factory = {
            val adPlaceholder = AdPlaceholder(context)
            if (activity != null) {
                // The placeholder is returned at once, and AdsFacade fills it using the activity
                // and lifecycle owner read above.
                AdsFacade.showDisplayAd(
                    activity = activity,
                    container = adPlaceholder,
                    lifecycleOwner = lifecycleOwner,
                    placement = placement,
                    reuse = reuse
                )
                adPlaceholder
            } else {
                if (isInPreview) {
                    val color = context.getColor(R.color.jedy_apps_sdk_primary_color)
                    val textView = TextView(context)
                    textView.text = "Ad preview"
                    // setPadding takes raw pixels, so this is 24 px on each side, not 24 dp.
                    val paddingSize = 24
                    textView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
                    adPlaceholder.setBackgroundColor(color)
                    adPlaceholder.addView(textView)
                }
                adPlaceholder
            }
        }
    )
}
