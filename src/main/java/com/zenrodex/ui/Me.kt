/*
 * Compose screens for the personal tab: a short history list with a settings entry, a settings
 * summary page, and a full history page. Both history screens read rows from
 * History.visible(Library.sutras) on every composition. The full page filters those rows by
 * course, groups them by History.group, and lets the user delete rows by selecting them in edit
 * mode, by swiping, or by clearing everything behind a confirm dialog. Navigation leaves through
 * the open(route), openLesson and back callbacks, and the private helpers draw rows, rounded group
 * corners, swipe handling and filter menu items.
 */
package com.zenrodex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.AppPlayer
import com.zenrodex.BuildConfigInfo
import com.zenrodex.Downloads
import com.zenrodex.FontLevel
import com.zenrodex.Format
import com.zenrodex.History
import com.zenrodex.HistoryRow
import com.zenrodex.Library
import com.zenrodex.L
import com.zenrodex.Settings
import com.zenrodex.Sutra

/**
 * A getter rather than a stored value, so L runs on every read instead of once at initialization;
 * only HistoryScreen reads it, when the history is empty.
 */
private val EMPTY_TEXT: String get() = L("还没有浏览记录。打开课程或收听音频后会显示在这里。")

@Composable
fun MeScreen(openLesson: (String, String, Double) -> Unit, openHistory: () -> Unit, open: (String) -> Unit) {
    // Same source as HistoryScreen, but this screen shows every row ungrouped and unfiltered.
    val show: List<HistoryRow> = History.visible(Library.sutras)
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        // CenterEnd puts children that set no alignment of their own at the trailing edge, which
        // is where the settings button lands.
        Box(
            Modifier.readable().fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            PageTitle(L("我的"))
            IconButton(onClick = { open("me/settings") }) {
                Icon(ZyIcons.settings, L("设置"), tint = zy.muted, modifier = Modifier.size(20.dp))
            }
        }
        // weight(1f) gives this column all height left under the header, so CenterVertically
        // spacing centres the message and button in that space.
        if (show.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(L("还没有浏览记录"), color = zy.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(L("打开一讲或开始收听，就会记在这里"), color = zy.muted, fontSize = 13.sp)
                OutlinedButton(
                    onClick = { open("home") },
                    modifier = Modifier.padding(top = 8.dp),
                    border = BorderStroke(1.dp, zy.accent),
                ) { Text(L("去课程"), color = zy.accent) }
            }
        } else {
            // The whole list sits in one item built with forEach, so every row is composed
            // together rather than lazily one by one.
            LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                item {
                    Column(Modifier.readable().fillMaxWidth().padding(horizontal = 16.dp)) {
                        TextButton(onClick = openHistory) { Text(L("浏览记录"), color = zy.accent) }
                        show.forEach { row ->
                            HistoryItem(
                                row,
                                Modifier.clickable { openLesson(row.sutra.id, row.entry.item, row.entry.position) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun SettingsScreen(open: (String) -> Unit, back: () -> Unit) {
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, L("设置"))
        Column(
            Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Card {
                SectionTitle(L("界面语言"))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The two labels are literal and never go through L, so they read the same
                    // whichever language is chosen.
                    TextButton(onClick = { Settings.chooseLanguage("en") }) {
                        Text("English", color = zy.accent, fontSize = 14.sp)
                    }
                    TextButton(onClick = { Settings.chooseLanguage("zh") }) {
                        Text("中文", color = zy.accent, fontSize = 14.sp)
                    }
                }
                Text(L("正文和音频为中文"), color = zy.muted, fontSize = 12.sp)
                RowDivider()
                // first throws NoSuchElementException if Settings.theme matches no first component
                // in Settings.themes.
                SettingRow(ZyIcons.contrast, L("外观"), Settings.themes.first { it.first == Settings.theme }.second, { open("me/appearance") })
                RowDivider()
                SettingRow(null, L("字体大小"), FontLevel.name(Settings.fontScale), { open("me/font") })
                RowDivider()
                SettingRow(
                    ZyIcons.playCircle,
                    L("播放"),
                    rateText(AppPlayer.rate) + if (AppPlayer.autoNext) L(" · 自动下一讲") else "",
                    { open("me/play") },
                )
                RowDivider()
                // Fills {0} with the number of download records and {1} with Format.size of the
                // total bytes.
                SettingRow(ZyIcons.downloadOutline, L("已下载"), L("{0} 讲 · {1}", Downloads.records.size, Format.size(Downloads.totalBytes)), { open("downloads") })
                RowDivider()
                // Keeps the text before the first space, so "1.2.0 (45)" shows "1.2.0"; a version
                // with no space shows in full.
                SettingRow(ZyIcons.info, L("关于在音闻"), BuildConfigInfo.version.substringBefore(" "), { open("me/about") })
            }
        }
    }
}

@Composable
fun HistoryScreen(openLesson: (String, String, Double) -> Unit, back: () -> Unit) {
    val all: List<HistoryRow> = History.visible(Library.sutras)
    // Distinct courses in the order they first appear in the history; these feed the filter menu
    // and decide whether it shows.
    val sutras: List<Sutra> = all.map { it.sutra }.distinctBy { it.id }
    var sutraId: String? by remember { mutableStateOf(null) }
    // The stored sutraId is not cleared, so if rows for that course return, the filter applies
    // again.
    val pick: String? = if (sutraId == null || sutras.any { it.id == sutraId }) sutraId else null    // 筛选的课程已不在记录中时回到全部
    val listRows: List<HistoryRow> = all.filter { pick == null || it.sutra.id == pick }
    // 批量管理（编辑态）
    var manage: Boolean by remember { mutableStateOf(false) }
    // manage itself stays true, so edit mode comes back by itself if rows appear again.
    val manageOn: Boolean = manage && all.isNotEmpty()    // 列表空了就自动退出
    // Holds entry ids. Changing the filter does not prune it, so the count and Delete act on the
    // whole set, including ids that are hidden.
    var selected: Set<String> by remember { mutableStateOf(emptySet()) }
    var confirmClear: Boolean by remember { mutableStateOf(false) }
    // 按时间分组
    val today: Long = System.currentTimeMillis()
    // Headers follow the order of History.groups. A row lands in the group equal to
    // History.group(at, today), and empty groups are dropped, so a history spanning two groups
    // shows exactly two headers.
    val grouped: List<Pair<String, List<HistoryRow>>> = History.groups
        .map { g -> g to listRows.filter { History.group(it.entry.at, today) == g } }
        .filter { it.second.isNotEmpty() }
    Column(Modifier.fillMaxSize().background(zy.bg)) {
        TopBar(back, L("浏览记录")) {
            if (all.isNotEmpty()) {
                // Flips from the effective state and resets the selection, so both entering and
                // leaving edit mode start with nothing selected.
                TextButton(onClick = { manage = !manageOn; selected = emptySet() }) {
                    Text(if (manageOn) L("完成") else L("编辑"), color = zy.accent)
                }
            }
        }
        if (manageOn) {    // 批量管理栏
            // Only rows that pass the current filter count toward select-all.
            val ids: Set<String> = listRows.map { it.entry.id }.toSet()
            // Example: the filter shows three rows and all three are selected along with one
            // hidden id; this is true, and tapping clears the hidden id as well.
            val allSelected: Boolean = ids.isNotEmpty() && selected.containsAll(ids)
            Row(
                Modifier.fillMaxWidth().background(zy.surface).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = {
                    selected = if (allSelected) emptySet() else ids
                }) { Text(if (allSelected) L("全不选") else L("全选"), color = zy.accent) }
                Text(L("已选 {0} 条", selected.size), modifier = Modifier.weight(1f), color = zy.muted, fontSize = 13.sp)
                TextButton(
                    onClick = { History.remove(selected); selected = emptySet() },
                    enabled = selected.isNotEmpty(),
                ) { Text(L("删除"), color = if (selected.isNotEmpty()) zy.accent else zy.muted) }
            }
        }
        LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (sutras.size > 1) {    // 课程筛选（两部以上才有得筛）
                item {
                    // Remembered inside the item, so whether the menu is open belongs to this chip
                    // alone.
                    var popped: Boolean by remember { mutableStateOf(false) }
                    Box(Modifier.readable().fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                        AssistChip(
                            onClick = { popped = true },
                            label = {
                                Text(
                                    if (pick == null) L("全部课程 ▾") else L("{0} ▾", sutras.first { it.id == pick }.name),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            shape = RoundedCornerShape(18.dp),
                            colors = AssistChipDefaults.assistChipColors(containerColor = zy.raised, labelColor = zy.text),
                            border = BorderStroke(1.dp, zy.border),
                        )
                        DropdownMenu(expanded = popped, onDismissRequest = { popped = false }) {
                            // The counts always come from all, not from the filtered rows, so each
                            // option shows its full total.
                            FilterItem(L("全部课程"), all.size, pick == null) { popped = false; sutraId = null }
                            sutras.forEach { sutra ->
                                FilterItem(sutra.name, all.count { it.sutra.id == sutra.id }, pick == sutra.id) {
                                    popped = false
                                    sutraId = sutra.id
                                }
                            }
                        }
                    }
                }
            }
            grouped.forEach { (label, rows) ->
                item(key = "group-$label") {
                    Text(
                        label, color = zy.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.readable().fillMaxWidth().background(zy.bg).padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                // LazyColumn rejects duplicate keys, so entry ids must be unique across every
                // group.
                items(rows, key = { it.entry.id }) { row ->
                    val id: String = row.entry.id
                    val card: Modifier = Modifier.readable().fillMaxWidth().padding(horizontal = 16.dp)
                        .clip(shape(row == rows.first(), row == rows.last()))
                        .background(zy.surface)
                    if (manageOn) {
                        HistoryItem(
                            row,
                            card.clickable { selected = if (id in selected) selected - id else selected + id }
                                .padding(horizontal = 16.dp),
                            id in selected,
                        )
                    } else {
                        // Swiping deletes only this entry, and it is offered only outside edit
                        // mode.
                        SwipeToDelete({ History.remove(setOf(id)) }) {
                            HistoryItem(
                                row,
                                card.clickable { openLesson(row.sutra.id, row.entry.item, row.entry.position) }
                                    .padding(horizontal = 16.dp),
                            )
                        }
                    }
                }
            }
            item {
                // The closing item shows the empty message when there is no history, or the
                // clear-all button when not editing; in edit mode it is blank.
                if (all.isEmpty()) {
                    Text(
                        EMPTY_TEXT, color = zy.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.readable().fillMaxWidth().padding(24.dp),
                    )
                } else if (!manageOn) {
                    TextButton(onClick = { confirmClear = true }) { Text(L("清空全部记录"), color = zy.muted) }
                }
            }
        }
    }
    // Drawn outside the Column. Confirm clears the whole history, whatever filter is active.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { History.clear(); confirmClear = false }) { Text(L("清空"), color = zy.accent) } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(L("取消")) } },
            title = { Text(L("清空全部记录？")) },
            text = { Text(L("确定要清空全部浏览记录吗？")) },
            containerColor = zy.raised,
        )
    }
}

/**
 * Example: first=true, last=false gives 16dp top corners and square bottom corners.
 */
private fun shape(first: Boolean, last: Boolean): RoundedCornerShape = RoundedCornerShape(
    topStart = if (first) 16.dp else 0.dp,
    topEnd = if (first) 16.dp else 0.dp,
    bottomStart = if (last) 16.dp else 0.dp,
    bottomEnd = if (last) 16.dp else 0.dp,
)

/** 左滑删除一行。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // onDelete runs the moment the state is asked to settle at EndToStart, before the dismiss
    // animation ends. Every other target returns false, so the row springs back.
    val state: SwipeToDismissBoxState = rememberSwipeToDismissBoxState(
        confirmValueChange = { v -> if (v == SwipeToDismissBoxValue.EndToStart) onDelete(); v == SwipeToDismissBoxValue.EndToStart },
    )
    SwipeToDismissBox(
        state = state,
        backgroundContent = {},
        content = { content() },
        enableDismissFromStartToEnd = false,
    )
}

@Composable
private fun FilterItem(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {    // 课程下拉选项
    DropdownMenuItem(
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.weight(1f), color = zy.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (count != null) Text("  $count", color = zy.muted, fontSize = 12.sp)
            }
        },
        trailingIcon = {
            if (selected) Icon(ZyIcons.check, L("已选"), tint = zy.accent, modifier = Modifier.size(18.dp))
        },
        onClick = onClick,
    )
}

@Composable
private fun HistoryItem(row: HistoryRow, modifier: Modifier = Modifier, selected: Boolean? = null) {
    // An empty pill hides the progress line below.
    val pill: String = History.progress(row.entry, row.item)
    Row(
        modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // null means plain browsing with no circle; true or false draws a filled or an outlined
        // circle.
        if (selected != null) {    // 勾选待删（实心勾=已选）
            Box(
                Modifier.size(20.dp).clip(CircleShape)
                    .background(if (selected) zy.accent else zy.raised)
                    .border(1.5.dp, if (selected) zy.accent else zy.border, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null, so screen readers skip the check mark.
                if (selected) Icon(ZyIcons.check, null, tint = zy.accentContrast, modifier = Modifier.size(14.dp))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(row.item.title, color = zy.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                L("{0} · 第{1}讲 · {2}", row.item.sutraName, Format.chineseNumber(row.item.number), History.time(row.entry.at)),
                color = zy.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (pill.isNotEmpty()) Text(pill, color = zy.kepan, fontSize = 12.sp)
        }
    }
}
