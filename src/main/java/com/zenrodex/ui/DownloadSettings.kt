/*
 * Builds a settings block of two toggle rows separated by a divider; each row shows a flag read
 * from Downloads and sends changes back through the matching Downloads change method.
 */
package com.zenrodex.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.zenrodex.Downloads
import com.zenrodex.L

internal val downloadSettingsContent: @Composable () -> Unit =
    @Composable {
        ToggleRow(
            title = L("自动下载新的一讲"),
            subtitle = L("连载中的经典有新的一讲时，在 Wi‑Fi 下自动下载"),
            checked = Downloads.autoDownload,
            onCheckedChange = { Downloads.changeAutoDownload(it) },
        )

        HorizontalDivider(color = zy.track)

        ToggleRow(
            title = L("听完后自动删除"),
            subtitle = null,
            checked = Downloads.deleteFinished,
            onCheckedChange = { Downloads.changeDeleteFinished(it) },
        )
    }
