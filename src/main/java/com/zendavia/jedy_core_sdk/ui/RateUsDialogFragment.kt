/*
 * Shows a rate-us dialog in which the user picks a positive or negative rating; the choice is
 * saved through DataSourceManager, an analytics event is logged, and the dialog closes. The
 * companion show reuses any fragment already registered under TAG and calls show only when it is
 * not yet added, so repeated calls do not stack dialogs. onDismissCallback is run from onDismiss
 * and also from both rating buttons, which clear it after running it so the later onDismiss does
 * not run it a second time.
 */
package com.zendavia.jedy_core_sdk.ui

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.data.DataSourceManager
import com.zendavia.jedy_core_sdk.data.models.UserRating
import com.zendavia.jedy_core_sdk.databinding.ZendaviaDialogFragmentRateUsFilterBinding
import com.zendavia.jedy_core_sdk.ui.base.BaseDialogFragment
import com.zendavia.jedy_core_sdk.utils.GeneralUtil

internal class RateUsDialogFragment : BaseDialogFragment<ZendaviaDialogFragmentRateUsFilterBinding>(ZendaviaDialogFragmentRateUsFilterBinding::bind) {

    /**
     * Set by show before the dialog appears; null means nothing runs on close.
     */
    var onDismissCallback: (()->Unit)? = null


    override fun getFragmentLayout(): Int = R.layout.zendavia_dialog_fragment_rate_us_filter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_ZendaViaSDK_RateUsDialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dataSource = DataSourceManager.INSTANCE
        binding.apply {
            // The callback runs and is cleared right away, before the Play Store opens, so it
            // fires once even though dismiss happens later.
            zendaViaSdkRateUsPositiveBtn.setOnClickListener {
                onDismissCallback?.invoke()
                onDismissCallback = null

                ZendaViaSDK.ignoreNextAppStart(activityContext)
                GeneralUtil.openAppInGooglePlay(activityContext)
                // launchWhenStarted suspends while the view is stopped, so the rating is saved and
                // the dialog dismissed only once the fragment is started again, typically after
                // the user comes back from the store.
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    dataSource.setUserRating(UserRating.POSITIVE)
                    dismiss()
                    ZendaViaSDK.event("rateus_positive_clicked", "mode", "RATE_US_FILTER")
                }
            }
            zendaViaSdkRateUsNegativeBtn.setOnClickListener {
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    dataSource.setUserRating(UserRating.NEGATIVE)
                    // The callback runs before dismiss and is cleared, so onDismiss finds it null.
                    onDismissCallback?.invoke()
                    onDismissCallback = null
                    dismiss()
                    ZendaViaSDK.event("rateus_negative_clicked", "mode", "RATE_US_FILTER")
                }
            }
            // The callback is left in place here, so onDismiss runs it exactly once.
            zendaViaSdkRateUsDismissBtn.setOnClickListener {
                dismiss()
                ZendaViaSDK.event("rateus_dismissed_clicked", "mode", "RATE_US_FILTER")
            }

            // Show the host app's launcher icon in the dialog header
            viewLifecycleOwner.lifecycleScope.launchWhenCreated {
                try{
                    activityContext.packageManager.getApplicationIcon(activityContext.packageName).let {
                        binding.zendaViaSdkRateUsFilterHeaderIcon.setImageDrawable(it)
                    }
                }catch (nnf: PackageManager.NameNotFoundException){
                    nnf.printStackTrace()
                }
            }
        }
    }




    companion object {
        private val TAG = RateUsDialogFragment::class.java.name + ".TAG"
        fun show(activity: AppCompatActivity, onDismiss: (()->Unit)?){
            val fm = activity.supportFragmentManager
            val existingFragment = fm.findFragmentByTag(TAG)
            (existingFragment as? RateUsDialogFragment ?: RateUsDialogFragment()).apply {
                // The callback is replaced on every call, even when the existing fragment is
                // reused.
                onDismissCallback = onDismiss
                if(!this.isAdded)
                    show(fm, TAG)
            }
        }
    }
}
