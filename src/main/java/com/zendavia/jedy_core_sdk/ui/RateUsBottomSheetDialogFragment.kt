/*
 * Bottom sheet that asks the user for a star rating and acts on the choice. Four stars or more
 * records a positive rating and opens the app's store page. Anything lower records a negative
 * rating and starts an email to the support address. The optional dismiss callback is passed in
 * through the companion's show. The rate button invokes and clears it before calling dismiss, so
 * onDismiss does not invoke it a second time.
 */
package com.zendavia.jedy_core_sdk.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.databinding.ZendaviaDialogFragmentRateUsBinding
import com.zendavia.jedy_core_sdk.ui.base.BaseBottomSheetDialogFragment
import com.zendavia.jedy_core_sdk.utils.GeneralUtil
import com.zendavia.jedy_core_sdk.utils.IntentUtils
import kotlinx.coroutines.runBlocking

internal class RateUsBottomSheetDialogFragment : BaseBottomSheetDialogFragment<ZendaviaDialogFragmentRateUsBinding>(ZendaviaDialogFragmentRateUsBinding::bind) {

    override val fragmentLayout: Int
        get() = R.layout.zendavia_dialog_fragment_rate_us

    override val isExpanded: Boolean
        get() = true

    /**
     * Set by show and invoked by onDismiss; the rate button invokes it early and then nulls it.
     */
    var onDismissCallback: (() -> Unit)? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dataSourceManager = DataSourceManager.INSTANCE
        with(binding) {
            zendaviaRateUsBtn.setOnClickListener {
                // A rating of 4.0 or 4.5 takes the positive branch, while 3.5 or below takes the
                // negative one.
                if (zendaviaRateUsRatingBar.rating >= 4f) {
                    // runBlocking holds the click handler until the rating is stored, so it is
                    // saved before the store page is opened.
                    runBlocking {
                        dataSourceManager.setUserRating(UserRating.POSITIVE)
                    }
                    onDismissCallback?.invoke()
                    onDismissCallback = null
                    // Called before leaving the app for the store, just as sendEmail calls it
                    // before opening the mail client.
                    ZendaViaSDK.ignoreNextAppStart(activityContext)
                    GeneralUtil.openAppInGooglePlay(activityContext)
                    ZendaViaSDK.event("rateus_positive_clicked", "mode", "CUSTOM_RATING_DIALOG")
                } else {
                    runBlocking {
                        dataSourceManager.setUserRating(UserRating.NEGATIVE)
                        onDismissCallback?.invoke()
                        onDismissCallback = null
                        sendEmail(dataSourceManager.getSupportEmail(), zendaviaRateUsRatingBar.rating)
                    }
                    ZendaViaSDK.event("rateus_negative_clicked", "mode", "CUSTOM_RATING_DIALOG")
                }
                // By this point the callback is already null on the rate path, so the resulting
                // onDismiss calls nothing.
                dismiss()
            }
            zendaviaRateUsCloseBtn.setOnClickListener {
                dismiss()
                ZendaViaSDK.event("rateus_dismissed_clicked", "mode", "CUSTOM_RATING_DIALOG")
            }
            zendaviaRateUsExitBtn.setOnClickListener {
                // Finishes the whole hosting activity, not just this sheet.
                requireActivity().finish()
                ZendaViaSDK.event("rateus_dismissed_clicked", "mode", "CUSTOM_RATING_DIALOG")
            }
            // Keeps the binding variable isRatingSet true only while a nonzero rating is selected.
            zendaviaRateUsRatingBar.setOnRatingBarChangeListener { _, rating, _ ->
                binding.isRatingSet = rating != 0f
            }
        }
    }

    /**
     * The subject fills a two-placeholder string with the subject text and the app's label. The
     * body places the numeric rating between two text fragments.
     */
    private fun sendEmail(email: String, rating: Float) {
        ZendaViaSDK.ignoreNextAppStart(activityContext)
        if (!IntentUtils.sendEmail(
                email = email,
                subject = getString(
                    R.string.jedy_apps_sdk_ph_2_spaced,
                    getString(R.string.jedy_apps_sdk_email_subject_text),
                    activityContext.applicationInfo.loadLabel(activityContext.packageManager).toString()
                ),
                body = getString(R.string.jedy_apps_sdk_email_body_text, getString(R.string.jedy_apps_sdk_email_body_text_1), rating, getString(R.string.jedy_apps_sdk_email_body_text_2)),
                context = activityContext
            )
        ) {
            // No mail client handled the intent; offer Gmail in the store instead
            IntentUtils.openAppInGooglePlay(activityContext, "com.google.android.gm")
        }
    }

    companion object {

        private val TAG = RateUsBottomSheetDialogFragment::class.java.name + ".TAG"

        /**
         * Reuses any fragment already registered under TAG and reassigns its callback. It shows
         * the fragment only if it is not added yet, so repeated calls never stack a second sheet.
         */
        fun show(activity: AppCompatActivity, onDismiss: (() -> Unit)?) {
            val fragmentManager = activity.supportFragmentManager
            val fragment = (fragmentManager.findFragmentByTag(TAG) as? RateUsBottomSheetDialogFragment)
                ?: RateUsBottomSheetDialogFragment()
            fragment.onDismissCallback = onDismiss
            if (!fragment.isAdded)
                fragment.show(fragmentManager, TAG)
        }
    }
}
