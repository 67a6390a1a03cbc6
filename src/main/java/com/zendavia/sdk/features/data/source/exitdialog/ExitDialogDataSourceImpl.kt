/*
 * Chooses the exit dialog mode from the remote config number, with the JedyProperties value passed
 * as its default.
 */
package com.zendavia.sdk.features.data.source.exitdialog

import com.zendavia.sdk.features.data.models.ExitDialogMode
import com.zendavia.sdk.features.firebase.remote.config.FirebaseRemoteConfig
import com.zendavia.sdk.features.shared.JedyProperties

class ExitDialogDataSourceImpl(
    private val jedyProperties: JedyProperties = JedyProperties.create(),
) : ExitDialogDataSource {
    override suspend fun getExitDialogMode(): ExitDialogMode {
        val modeId = FirebaseRemoteConfig.getLong(
            "exit_dialog_mode",
            jedyProperties.getLong("exit_dialog_mode")
        )
        // An id that matches no entry's key, such as an unlisted number, gives BANNER instead of
        // null.
        return ExitDialogMode.entries.firstOrNull { it.key == modeId.toInt() } ?: ExitDialogMode.BANNER
    }
}
