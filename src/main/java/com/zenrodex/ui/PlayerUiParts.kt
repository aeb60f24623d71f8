/*
 * The small pieces that the mini player, the player sheet and its sleep sheet draw inside their
 * buttons and slider.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenrodex.AppPlayer
import com.zenrodex.L

internal val miniToggle: @Composable () -> Unit =
    @Composable {
        Icon(
            if (AppPlayer.isPlaying) ZyIcons.pause else ZyIcons.play,
            if (AppPlayer.isPlaying) L("暂停") else L("播放"),
            tint = zy.text,
        )
    }

internal val miniForward: @Composable () -> Unit =
    @Composable { SkipIcon(ZyIcons.fwd15, L("快进 15 秒"), 26, zy.text) }

internal val miniClose: @Composable () -> Unit =
    @Composable { Icon(ZyIcons.close, L("关闭"), Modifier.size(18.dp), tint = zy.muted) }

internal val sheetBack: @Composable () -> Unit =
    @Composable { Icon(ZyIcons.down, L("收起"), tint = zy.text) }

internal val sheetInfo: @Composable () -> Unit =
    @Composable { Icon(ZyIcons.info, L("文稿"), tint = zy.text) }

internal val sheetThumb: @Composable () -> Unit =
    @Composable { Box(Modifier.size(16.dp).clip(CircleShape).background(zy.accent)) }

@OptIn(ExperimentalMaterial3Api::class)
internal val sheetTrack: @Composable (SliderState) -> Unit =
    @Composable { state: SliderState ->
        val range = state.valueRange.endInclusive - state.valueRange.start
        val played = if (range > 0) ((state.value - state.valueRange.start) / range).coerceIn(0f, 1f) else 0f
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(zy.track)) {
            Box(Modifier.fillMaxWidth(played).fillMaxHeight().background(zy.accent))
        }
    }

internal val sleepCancel: @Composable () -> Unit =
    @Composable { Text(L("取消定时"), color = zy.muted) }
