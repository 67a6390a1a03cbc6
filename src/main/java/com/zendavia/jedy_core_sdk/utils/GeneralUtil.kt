/*
 * Stateless helpers that open the Play Store listing or a URL, read install state and the top
 * activity, build the offer feature list from resource arrays, and style text spans. Each call
 * reads only from the Context or views it is given.
 */
package com.zendavia.jedy_core_sdk.utils

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface.BOLD
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.core.text.toSpannable

import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.models.ClickableLink
import com.zendavia.jedy_core_sdk.data.models.OfferFeature

import kotlin.math.min

object GeneralUtil {
    fun openAppInGooglePlay(context: Context): Boolean {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.packageName)
                )
            )
            return true
        } catch (anfe: ActivityNotFoundException) {
        }
        return false
    }

    fun isFirstInstall(context: Context): Boolean {
        return try {
            // Equal install and update timestamps mean the app has never been updated. A
            // package-lookup failure also counts as a first install.
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime == context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            true
        }
    }

    fun getFeatureList(context: Context) : List<OfferFeature> {

        // The icons are copied into a plain list so the typed array can be recycled at once. A
        // missing icon entry becomes -1.
        val ta = context.resources.obtainTypedArray(R.array.jedy_apps_sdk_feature_icons)
        val iconResources = (0 until ta.length()).map { ta.getResourceId(it, -1) }
        ta.recycle()

        val premiumValues = context.resources.getIntArray(R.array.jedy_apps_sdk_feature_premium_only)
        val featureTitles = context.resources.getStringArray(R.array.jedy_apps_sdk_feature_titles)

        // Output is cut to the shortest array: 5 icons, 4 titles and 6 flags give 4 features. Only
        // a flag equal to 1 marks a feature as premium-only.
        return (0 until min(min(premiumValues.size, iconResources.size), featureTitles.size)).map { index ->
            OfferFeature(iconResources[index], featureTitles[index], (premiumValues[index] == 1))
        }
    }

    fun boldTextPart(mainTextPart: String, boldTextPart: String): CharSequence {
        return mainTextPart.toSpannable().apply {
            // boldTextPart must occur in mainTextPart, and its last occurrence is styled: "a b a"
            // with "a" spans 4 to 5.
            val startSpan =  mainTextPart.lastIndexOf(boldTextPart)
            val endSpan = startSpan+boldTextPart.length
            setSpan(ForegroundColorSpan(Color.BLACK), startSpan, endSpan, SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(StyleSpan(BOLD), startSpan, endSpan, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun Long.convertMicrosToCurrency(): Double {
        // For example, 4_990_000 gives 4.99.
        return this / 1_000_000.0
    }

    fun openLink(context: Context, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(context,url.toUri())
    }

    fun getCurrentActivityClassName(context: Context) : String? {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // From API 23, the top activity of this app's first task is used; older versions query the
        // running tasks. Null is returned if neither has one.
        val componentInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activityManager.appTasks.firstOrNull()?.taskInfo?.topActivity
            } else {
                @Suppress("DEPRECATION")
                activityManager.getRunningTasks(1).firstOrNull()?.topActivity
            }
         return componentInfo?.className
    }

    fun setLinkInTheText(
        textView: TextView,
        text: String,
        vararg clickableTexts: ClickableLink
    ) {
        val spannableString = SpannableString(text)

        for (clickableLink in clickableTexts) {
            // The link keeps the view's current text color instead of the default link color.
            val textColor = ForegroundColorSpan(textView.currentTextColor)
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openLink(widget.context, clickableLink.url)
                }
            }
            // Only the first occurrence of each clickable text is linked, and texts that are not
            // found are skipped.
            val index = text.indexOf(clickableLink.clickableText)
            if (index != -1) {
                val endIndex = index + clickableLink.clickableText.length
                spannableString.setSpan(
                    clickableSpan,
                    index,
                    endIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannableString.setSpan(
                    textColor,
                    index,
                    endIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }

        textView.text = spannableString
        // LinkMovementMethod must be set, or ClickableSpan.onClick never receives touches.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT // prevent TextView change background when highlight
    }

    fun getLayoutIdByName(context: Context, name: String) : Int {
        // The lookup returns 0 when this package has no layout with that name.
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }
}
