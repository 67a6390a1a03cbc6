/*
 * Bottom sheet dialog, opened through the companion show method, whose close button finishes the
 * host activity and records an analytics event.
 */
package com.zendavia.jedy_core_sdk.ui

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.zendavia.jedy_core_sdk.ZendaViaSDK
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.databinding.ZendaviaDialogFragmentExitBinding
import com.zendavia.jedy_core_sdk.ui.base.BaseBottomSheetDialogFragment

class ExitDialogFragment : BaseBottomSheetDialogFragment<ZendaviaDialogFragmentExitBinding>(ZendaviaDialogFragmentExitBinding::bind) {

    override val fragmentLayout: Int
        get() = R.layout.zendavia_dialog_fragment_exit
    override val isExpanded: Boolean
        get() = true

    companion object {

        private val TAG = ExitDialogFragment::class.java.name + ".TAG"

        fun show(activity: AppCompatActivity) {
            val supportFragmentManager = activity.supportFragmentManager
            // Reuses a fragment already registered under the tag, or creates a new one if none is
            // found.
            val fragment = supportFragmentManager.findFragmentByTag(TAG) as? ExitDialogFragment
                ?: ExitDialogFragment()

            // Skips show when the fragment is already added, so calling show while the dialog is
            // open opens no second copy.
            if (fragment.isAdded.not()) {
                fragment.show(supportFragmentManager, TAG)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.zendaviaDialogExitCloseBtn.setOnClickListener {
            // The activity is finished before the event call, and both run in the same click.
            requireActivity().finish()
            ZendaViaSDK.event("exit_dialog_button_clicked", "type", "BANNER")
        }

    }
}
