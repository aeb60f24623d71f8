package com.zenrodex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrodex.Api
import com.zenrodex.AppPlayer
import com.zenrodex.BuildConfigInfo
import com.zenrodex.Downloads
import com.zenrodex.FontLevel
import com.zenrodex.Format
import com.zenrodex.History
import com.zenrodex.L
import com.zenrodex.Lesson
import com.zenrodex.Library
import com.zenrodex.Settings
import kotlinx.coroutines.launch

/** 整个应用：一叠路由，两个标签页，底下是迷你播放器。 */
@Composable
fun AppScreen() {
    val stack = remember { mutableStateListOf("home") }
    var sheet by remember { mutableStateOf(false) }
    val open: (String) -> Unit = { route ->
        if (route == "home" || route == "me") stack.clear()
        stack.add(route)
    }
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    val openLesson: (String, String, Double) -> Unit = { sutra, date, position -> open("lesson/$sutra/$date/$position") }
    BackHandler(stack.size > 1, back)
    val route = stack.last()
    Column(Modifier.fillMaxSize().background(zy.bg).navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f)) {
            key(route) {
                when {
                    route == "home" -> HomeScreen(openLesson)
                    route == "me" -> MeScreen(openLesson, { open("me/history") }, open)
                    route == "me/settings" -> SettingsScreen(open, back)
                    route == "me/history" -> HistoryScreen(openLesson, back)
                    route == "me/appearance" -> SubPage(L("外观"), back) {
                        Card { ChipRow(Settings.themes.map { it.second to (it.first == Settings.theme) }) { Settings.chooseTheme(Settings.themes[it].first) } }
                    }
                    route == "me/font" -> SubPage(L("字体大小"), back) {
                        Card { ChipRow(FontLevel.levels.map { FontLevel.name(it) to (it == Settings.fontScale) }) { Settings.chooseFontScale(FontLevel.levels[it]) } }
                    }
                    route == "me/play" -> SubPage(L("播放"), back) {
                        Card {
                            SectionTitle(L("倍速"))
                            ChipRow(AppPlayer.rates.map { rateText(it) to (it == AppPlayer.rate) }) { AppPlayer.changeRate(AppPlayer.rates[it]) }
                            RowDivider()
                            ToggleRow(L("自动下一讲"), null, AppPlayer.autoNext, AppPlayer::changeAutoNext)
                        }
                    }
                    route == "downloads" -> DownloadsScreen(back)
                    route == "me/about" -> SubPage(L("关于在音闻"), back) {
                        Card {
                            Text(L("在音闻"), color = zy.text, style = title(22.sp))
                            Text(L("版本 {0}", BuildConfigInfo.version), color = zy.muted)
                        }
                    }
                    route.startsWith("lesson/") -> route.split("/").let { LessonScreen(it[1], it[2], it[3].toDouble(), back) }
                }
            }
        }
        MiniPlayer { sheet = true }
        Row(Modifier.fillMaxWidth().background(zy.surface)) {
            listOf("home" to L("课程"), "me" to L("我的")).forEach { (tab, label) ->
                TextButton({ open(tab) }, Modifier.weight(1f)) { Text(label, color = if (stack.first() == tab) zy.accent else zy.muted) }
            }
        }
    }
    if (sheet) PlayerSheet({ sheet = false }) { sutra, date -> openLesson(sutra, date, 0.0) }
}

@Composable
private fun SubPage(title: String, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, title)
        Column(Modifier.readable().fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp), content = content)
    }
}

/** 书目：每部经和它的各讲。 */
@Composable
private fun HomeScreen(openLesson: (String, String, Double) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        item { Box(Modifier.readable().statusBarsPadding().padding(horizontal = 8.dp)) { PageTitle(L("课程")) } }
        if (Library.sutras.isEmpty()) item { Text(L("正在加载书目…"), color = zy.muted) }
        Library.sutras.forEachIndexed { index, sutra ->
            item(key = sutra.id) {
                Column(Modifier.readable().fillMaxWidth().padding(horizontal = 16.dp)) {
                    Card {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Cover(sutra.name, index, 44, 10)
                            Text(sutra.name, color = zy.text, style = title(20.sp))
                        }
                        sutra.playItems.forEach { item ->
                            RowDivider()
                            Text(
                                L("第{0}讲 · {1}", Format.chineseNumber(item.number), item.title),
                                Modifier.fillMaxWidth().clickable { openLesson(sutra.id, item.date, 0.0) }.padding(vertical = 12.dp),
                                color = zy.text,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 一讲的文稿页：正文、播放、下载；打开时记一笔，从 [position] 读起。 */
@Composable
private fun LessonScreen(sutraId: String, date: String, position: Double, back: () -> Unit) {
    val sutra = Library.sutras.firstOrNull { it.id == sutraId }
    val item = sutra?.playItems?.firstOrNull { it.date == date }
    var lesson by remember { mutableStateOf<Lesson?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // 正文到了才接上滚动，那时的最大值才对得上 position。
    val scroll = rememberScrollState(position.toInt())
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        item?.let { History.record(it, position) }
        try {
            lesson = Lesson(Api.data(Library.dataPath(sutraId, date)))
        } catch (e: Exception) {
            error = e.message
        }
    }
    DisposableEffect(Unit) { onDispose { if (lesson != null) item?.let { History.record(it, scroll.value.toDouble()) } } }
    Column(Modifier.fillMaxSize().background(zy.bg), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(back, item?.title ?: "")
        Column(Modifier.readable().fillMaxWidth().padding(horizontal = 20.dp)) {
            if (item != null) {
                Text(L("{0} · 第{1}讲 · {2}", item.sutraName, Format.chineseNumber(item.number), Format.shortDate(date)), color = zy.muted, fontSize = 13.sp)
                if (item.hasAudio) Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button({ AppPlayer.play(item, sutra.playItems) }) { Text(L("播放")) }
                    val done = Downloads.records.any { it.item.id == item.id }
                    val busy = item.id in Downloads.pending
                    OutlinedButton(
                        { scope.launch { try { Downloads.download(item) } catch (e: Exception) { error = e.message } } },
                        enabled = !done && !busy,
                    ) { Text(if (done) L("已下载") else if (busy) L("下载中…") else L("下载")) }
                }
            }
            error?.let { Text(it, color = zy.accent, fontSize = 13.sp) }
            lesson?.let { l ->
                Column(Modifier.verticalScroll(scroll).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    l.text.forEach { Text(it, color = zy.text, fontSize = 17.sp, lineHeight = 28.sp) }
                }
            }
        }
    }
}

/** 下载设置和已下载的各讲。 */
@Composable
private fun DownloadsScreen(back: () -> Unit) = SubPage(L("已下载"), back) {
    Card { downloadSettingsContent() }
    Card {
        SectionTitle(L("{0} 讲 · {1}", Downloads.records.size, Format.size(Downloads.totalBytes)))
        Downloads.records.forEach { record ->
            RowDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    Text(record.item.title, color = zy.text)
                    Text("${record.item.sutraName} · ${Format.size(record.bytes)}", color = zy.muted, fontSize = 12.sp)
                }
                TextButton({ Downloads.remove(record.item) }) { Text(L("删除"), color = zy.accent) }
            }
        }
    }
}
