/*
 * Draws the audio player's compact bar, its full-screen bottom sheet, and the sleep-timer sheet
 * that the full sheet opens. None of these keeps its own copy of playback data. Each one reads
 * AppPlayer's current item, time, duration, loading, error and settings on every recomposition,
 * and passes taps straight to AppPlayer methods. The full sheet holds only local UI state: a
 * slider value while dragging, whether the sleep sheet is shown, and a clock that ticks once a
 * second while a sleep deadline is set. The private helpers Control, Tile and CoverFill share the
 * layout of the buttons, tiles and cover art.
 */
package com.zenrodex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.AppPlayer
import com.zenrodex.Format
import com.zenrodex.Library
import com.zenrodex.L
import com.zenrodex.PlayItem
import kotlinx.coroutines.delay

/**
 * Renders nothing when no item is current, so callers can place it without checking first. Tapping
 * the cover-and-title area calls open, and the buttons on the right act on AppPlayer directly.
 */
@Composable
fun MiniPlayer(open: () -> Unit) {
    val item = AppPlayer.current ?: return
    // Gives the fraction of the lesson played, used for the thin line along the bottom edge. A
    // duration of 0 or less gives 0 instead of dividing by it. For example, a time of 90 s with a
    // duration of 360 s gives 0.25.
    val progress = if (AppPlayer.duration > 0) (AppPlayer.time / AppPlayer.duration).toFloat() else 0f
    Box(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .shadow(10.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(zy.raised)
    ) {
        Row(
            Modifier.height(60.dp).padding(start = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.weight(1f).clickable(onClick = open),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Takes the cover index from the sutra's position in Library.sutras. A sutra that
                // isn't found gives -1, which coerceAtLeast turns into 0.
                Cover(item.sutraName, Library.sutras.indexOfFirst { it.id == item.sutra }.coerceAtLeast(0), 40, 8)
                Column {
                    Text(
                        item.title,
                        color = zy.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When there is an error message, it replaces the elapsed/total clock line and
                    // is drawn in the accent colour.
                    Text(
                        AppPlayer.error ?: "${Format.clock(AppPlayer.time)} / ${Format.clock(AppPlayer.duration)}",
                        color = if (AppPlayer.error == null) zy.muted else zy.accent,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            // While loading, a spinner takes the place of the play/pause toggle button.
            if (AppPlayer.loading) {
                CircularProgressIndicator(Modifier.size(22.dp), color = zy.accent, strokeWidth = 2.dp)
            } else {
                IconButton({ AppPlayer.toggle() }) { miniToggle() }
            }
            // The second button depends on play state: while playing it skips forward 15 seconds,
            // and while paused it closes the player.
            if (AppPlayer.isPlaying) {
                IconButton({ AppPlayer.skip(15.0) }) { miniForward() }
            } else {
                IconButton({ AppPlayer.close() }) { miniClose() }
            }
        }
        // Draws the progress line along the card's bottom-left edge. fillMaxWidth(progress) makes
        // it that fraction of the width left after the 16 dp side padding.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp)
                .fillMaxWidth(progress)
                .height(2.dp)
                .background(zy.accent)
        )
    }
}

/**
 * When no item is current, dismiss is called from an effect rather than during composition, and
 * nothing is drawn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSheet(dismiss: () -> Unit, openLesson: (String, String) -> Unit) {
    val item = AppPlayer.current ?: run {
        LaunchedEffect(Unit) { dismiss() }
        return
    }
    // Holds the slider value while the user drags, and is null otherwise. While it is null, the
    // slider and the time labels follow AppPlayer.time.
    var dragging by remember { mutableStateOf<Float?>(null) }
    var showSleep by remember { mutableStateOf(false) }
    // Wall-clock milliseconds used for the sleep countdown, refreshed by the effect below.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Restarts whenever sleepAt changes. While a deadline is set, it updates now once a second so
    // the countdown tile recomposes, and the loop ends once sleepAt is null.
    LaunchedEffect(AppPlayer.sleepAt) {
        while (AppPlayer.sleepAt != null) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Kept to at least 1 second so the slider range 0..duration is never empty, even before a real
    // duration is known.
    val duration = AppPlayer.duration.coerceAtLeast(1.0).toFloat()
    // During a drag, the slider and both time labels show the dragged position instead of the
    // playing one.
    val position = dragging ?: AppPlayer.time.toFloat()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        dismiss,
        sheetState = sheetState,
        shape = RectangleShape,
        containerColor = zy.surface,
        dragHandle = null,
        // The content pads itself for the status and navigation bars.
        contentWindowInsets = { WindowInsets(0) },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 28.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(dismiss) { sheetBack() }
                Text(
                    L("第{0}讲", Format.chineseNumber(item.number)),
                    Modifier.weight(1f),
                    color = zy.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Dismisses the sheet before handing the item's sutra and date to openLesson.
                IconButton({
                    dismiss()
                    openLesson(item.sutra, item.date)
                }) { sheetInfo() }
            }
            Box(
                Modifier.padding(top = 16.dp).widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Uses the same index lookup as the mini player. CoverFill then picks one of its
                // three colours from that index by modulo.
                CoverFill(item.sutraName, Library.sutras.indexOfFirst { it.id == item.sutra }.coerceAtLeast(0))
            }
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(item.title, color = zy.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("${item.sutraName} · ${Format.shortDate(item.date)}", color = zy.muted, fontSize = 14.sp)
            }
            // The value is clamped into 0..duration so that a playback time beyond the duration,
            // such as while duration sits at its 1-second floor, stays in range. Seeking happens
            // only once, on release, using the last dragged value. Clearing dragging afterwards
            // hands the slider back to playback time.
            Slider(
                value = position.coerceIn(0f, duration),
                onValueChange = { dragging = it },
                modifier = Modifier.padding(top = 12.dp),
                onValueChangeFinished = {
                    dragging?.let { AppPlayer.seek(it.toDouble()) }
                    dragging = null
                },
                thumb = { sheetThumb() },
                track = { sheetTrack(it) },
                valueRange = 0f..duration,
            )
            Row(Modifier.fillMaxWidth()) {
                Text(Format.clock(position.toDouble()), color = zy.muted, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // Shows the remaining time with a minus sign. For example, a duration of 600 at
                // position 150 shows "-" followed by Format.clock(450.0).
                Text("-${Format.clock((duration - position).toDouble())}", color = zy.muted, fontSize = 12.sp)
            }
            AppPlayer.error?.let { Text(it, Modifier.padding(top = 8.dp), color = zy.accent, fontSize = 13.sp) }
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous and next are disabled when AppPlayer reports no neighbouring item. The
                // two skip buttons are always enabled and draw a "15" over their icon.
                Control(
                    ZyIcons.previous,
                    L("上一讲"),
                    26,
                    enabled = AppPlayer.getPreviousItem() != null,
                ) { AppPlayer.playPrevious() }
                Control(ZyIcons.back15, L("快退 15 秒"), 34, seconds = true) { AppPlayer.skip(-15.0) }
                // The large round play button shows a spinner while loading. Otherwise it shows a
                // pause or play icon according to isPlaying, and tapping it toggles playback
                // either way.
                Box(
                    Modifier.size(76.dp).clip(CircleShape).background(zy.accent).clickable { AppPlayer.toggle() },
                    contentAlignment = Alignment.Center,
                ) {
                    if (AppPlayer.loading) {
                        CircularProgressIndicator(Modifier.size(28.dp), color = zy.accentContrast)
                    } else {
                        Icon(
                            if (AppPlayer.isPlaying) ZyIcons.pause else ZyIcons.play,
                            if (AppPlayer.isPlaying) L("暂停") else L("播放"),
                            Modifier.size(34.dp),
                            tint = zy.accentContrast,
                        )
                    }
                }
                Control(ZyIcons.fwd15, L("快进 15 秒"), 34, seconds = true) { AppPlayer.skip(15.0) }
                Control(ZyIcons.next, L("下一讲"), 26, enabled = AppPlayer.getNextItem() != null) { AppPlayer.playNext() }
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tap on the rate tile moves to the next entry in AppPlayer.rates, wrapping
                // with modulo. For example, with 4 rates and the current one at index 3, the next
                // is index 0. A rate that isn't in the list gives indexOf -1, so the tap selects
                // index 0. The tile is highlighted whenever the rate differs from 1.
                val index = AppPlayer.rates.indexOf(AppPlayer.rate)
                Tile(
                    rateText(AppPlayer.rate),
                    L("倍速"),
                    AppPlayer.rate != 1f,
                    Modifier.weight(1f),
                ) { AppPlayer.changeRate(AppPlayer.rates[(index + 1) % AppPlayer.rates.size]) }
                // When choosing the sleep tile's label, end-of-lesson mode takes precedence over a
                // deadline. Otherwise, milliseconds left until sleepAt are shown as a clock: a
                // sleepAt 90 000 ms after now shows Format.clock(90.0). The tile is highlighted
                // when either mode is on.
                Tile(
                    when {
                        AppPlayer.sleepAfterLesson -> L("本讲")
                        AppPlayer.sleepAt != null -> Format.clock((AppPlayer.sleepAt!! - now) / 1000.0)
                        else -> L("关")
                    },
                    L("定时关闭"),
                    AppPlayer.sleepAt != null || AppPlayer.sleepAfterLesson,
                    Modifier.weight(1f),
                ) { showSleep = true }
                // Toggles autoNext, and highlights the tile while it is on.
                Tile(
                    if (AppPlayer.autoNext) L("开") else L("关"),
                    L("自动下一讲"),
                    AppPlayer.autoNext,
                    Modifier.weight(1f),
                ) { AppPlayer.changeAutoNext(!AppPlayer.autoNext) }
            }
        }
    }
    // SleepSheet is composed outside the player sheet, so it appears as a second modal on top of
    // it. Its callback only hides it.
    if (showSleep) SleepSheet { showSleep = false }
}

/**
 * Fills its parent with a rounded, shadowed square. The colour is chosen by index modulo 3, so
 * index 4 picks the second colour. The label is the name's first character, skipping a leading 佛说
 * when present. An empty name gives an empty label.
 */
@Composable
private fun CoverFill(name: String, index: Int) {
    val colors = listOf(zy.accent, zy.jing, zy.kepan)
    val text = if (name.startsWith("佛说")) name.drop(2).take(1) else name.take(1)
    Box(
        Modifier
            .fillMaxSize()
            .shadow(16.dp, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(colors[index % colors.size]),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = zy.bg, style = title(120.sp))
    }
}

/**
 * Keeps the touch target fixed at 52 dp while the icon is drawn at size dp. Skip buttons are drawn
 * through SkipIcon, which always uses the normal text colour. Other icons dim to muted at 40%
 * alpha when disabled.
 */
@Composable
private fun Control(
    icon: ImageVector,
    label: String,
    size: Int,
    enabled: Boolean = true,
    seconds: Boolean = false,
    click: () -> Unit,
) {
    IconButton(click, Modifier.size(52.dp), enabled = enabled) {
        if (seconds) SkipIcon(icon, label, size, zy.text) else Icon(
            icon,
            label,
            Modifier.size(size.dp),
            tint = if (enabled) zy.text else zy.muted.copy(alpha = .4f),
        )
    }
}

/**
 * Overlays a bold "15" on the icon, with its offset and font scaled to size. For example, size 34
 * gives a top offset of about 2.7 dp and text of about 9.5 sp.
 */
@Composable
fun SkipIcon(icon: ImageVector, label: String, size: Int, color: Color) {
    Box(contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(size.dp), tint = color)
        Text(
            "15",
            Modifier.padding(top = (size * .08).dp),
            color = color,
            fontSize = (size * .28).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows the value above the label, with the value in the accent colour when active. The tile is at
 * least 56 dp tall and clickable over its whole rounded area.
 */
@Composable
private fun Tile(value: String, label: String, active: Boolean, modifier: Modifier, click: () -> Unit) {
    Column(
        modifier
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(zy.bg)
            .clickable(onClick = click)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(value, color = if (active) zy.accent else zy.text, fontWeight = FontWeight.Bold)
        Text(label, color = zy.muted, fontSize = 11.sp)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SleepSheet(dismiss: () -> Unit) {
    ModalBottomSheet(dismiss, containerColor = zy.bg) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(L("定时关闭"), color = zy.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Lays out the options three per row. Options under 60 are labelled in minutes, and
            // the rest in hours, either whole or to one decimal: 30 shows 30 minutes, 120 shows 2
            // hours, and 90 shows 1.5 hours. None of these chips is shown as selected. The click
            // index refers to the same chunk, so row[it] is the tapped option.
            AppPlayer.sleepOptions.chunked(3).forEach { row ->
                ChipRow(row.map { minute ->
                    (if (minute < 60) L("{0} 分钟", minute)
                    else L("{0} 小时", if (minute % 60 == 0) "${minute / 60}" else "%.1f".format(minute / 60.0))) to false
                }) {
                    AppPlayer.sleep(row[it])
                    dismiss()
                }
            }
            // Only this chip can show as selected, and only while end-of-lesson mode is on. Each
            // choice in this sheet, including cancel, calls AppPlayer first and then closes the
            // sheet.
            ChipRow(listOf(L("播完本讲后停止") to AppPlayer.sleepAfterLesson)) {
                AppPlayer.sleepAtEndOfLesson()
                dismiss()
            }
            TextButton({
                AppPlayer.cancelSleep()
                dismiss()
            }, Modifier.fillMaxWidth()) { sleepCancel() }
        }
    }
}
