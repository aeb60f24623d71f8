/*
 * Drives MainActivity through the Compose test rule as a user would, tapping nodes by their text
 * or content description, then checks both the screen and the app's singletons (History,
 * AppPlayer, Settings, Downloads). Before each test it waits for Library to hold the catalog,
 * binds PlaybackService so the player has a session to reach, and closes AppPlayer so no lesson
 * carries over from an earlier test. tearDown releases them again. waitUntil idles Robolectric's
 * main looper on every poll, so work resumed there moves on while the rule waits.
 */
package com.zenrodex

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The screens' jobs, tapped through MainActivity as a user does, against the stub site. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The first sutra's play items, read only once the catalog has loaded; tests index it by
     * position, so they need at least four lessons in catalog order.
     */
    private lateinit var lessons: List<PlayItem>
    /**
     * Kept so that tearDown destroys the same service that setUp bound.
     */
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun setUp() {
        // The catalog arrives asynchronously; reading Library.sutras[0] while the list is empty
        // would throw.
        waitUntil { Library.sutras.isNotEmpty() }
        lessons = Library.sutras[0].playItems
        service = bindPlaybackService()
        // The AppPlayer singleton outlives each test, so any lesson left from an earlier test is
        // cleared here.
        AppPlayer.close()
    }

    @After fun tearDown() = releasePlayback(service)

    /**
     * Fails if no node or more than one node has exactly this text; labels that appear twice need
     * onAllNodesWithText instead.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun tapIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /** Also runs the main looper, where the app's coroutines resume. */
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Passes as soon as at least one node shows the text; otherwise rule.waitUntil throws after 10
     * s.
     */
    private fun waitText(text: String) = waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The home-screen row label, built from the lesson's number in Chinese numerals and its title,
     * so a tap finds the same text the list shows.
     */
    private fun row(item: PlayItem) = L("第{0}讲 · {1}", Format.chineseNumber(item.number), item.title)

    /** Opens a lesson from the home screen and waits for its first paragraph. */
    private fun openLesson(item: PlayItem) {
        tap(row(item))
        // Reads the lesson's JSON straight from the site folder, relative to the working
        // directory, and parses it with the same Lesson class the app uses.
        val doc = File("stubs/site/data/${item.sutra}/${item.date}.json").readText()
        // Waiting for the first paragraph means the lesson content has loaded, not only the page
        // around it.
        waitText(Lesson(json.parseToJsonElement(doc)).text[0])
    }

    @Test fun lessonPageShowsTextAndRecordsHistory() {
        openLesson(lessons[0])
        // Opening a lesson puts it at the head of History.entries.
        assertEquals(lessons[0].id, History.entries.first().id)
    }

    @Test fun playShowsMiniPlayerAndSheetSetsSleepTimer() {
        // With auto-next off, the current lesson cannot change under the checks that follow.
        AppPlayer.changeAutoNext(false)
        openLesson(lessons[1])
        tap(L("播放"))
        waitUntil { AppPlayer.current == lessons[1] && !AppPlayer.loading }
        // Exactly two nodes show the title here; onLast then picks the later one in tree order.
        rule.onAllNodesWithText(lessons[1].title).assertCountEquals(2) // the top bar and the mini player
        rule.onAllNodesWithText(lessons[1].title).onLast().performClick()
        // lessons[1] has number 2, so the opened player sheet shows lesson two's heading.
        waitText(L("第{0}讲", Format.chineseNumber(2)))
        tap(L("定时关闭"))
        tap(L("{0} 分钟", 10))
        // Picking 10 minutes sets sleepAt; cancelling below must clear it again.
        assertNotNull(AppPlayer.sleepAt)
        tap(L("定时关闭"))
        tap(L("取消定时"))
        assertNull(AppPlayer.sleepAt)
    }

    @Test fun meOpensRecentLessonsOrTheCatalog() {
        tap(L("我的"))
        // With no lesson opened yet, this button leads to the catalog, where the first lesson's
        // row appears.
        tap(L("去课程"))
        waitText(row(lessons[0]))
        openLesson(lessons[0])
        tap(L("我的"))
        tap(lessons[0].title)
        // lessons[0] is lesson 1, so its detail line joins the sutra name, number one and the
        // short date.
        waitText(L("{0} · 第{1}讲 · {2}", lessons[0].sutraName, Format.chineseNumber(1), Format.shortDate(lessons[0].date)))
    }

    @Test fun historyFiltersDeletesAndClears() {
        val xin = Library.sutras[1].playItems
        (listOf(lessons[0]) + xin).forEach { History.record(it) }
        tap(L("我的"))
        tap(L("浏览记录"))
        waitText(L("今天"))
        tap(L("全部课程 ▾"))
        tap(xin[0].sutraName)
        // Filtering by the second sutra hides lessons[0].
        rule.onAllNodesWithText(lessons[0].title).assertCountEquals(0)
        tap(L("编辑"))
        tap(L("全选"))
        tap(L("删除"))
        // Select-all and delete touch only the filtered rows, so lessons[0] is the one entry left.
        assertEquals(listOf(lessons[0].id), History.entries.map { it.id })
        tap(L("完成"))
        tap(L("清空全部记录"))
        tap(L("清空"))
        assertTrue(History.entries.isEmpty())
    }

    @Test fun settingsChangeLanguageThemeFontAndPlay() {
        tap(L("我的"))
        tapIcon(L("设置"))
        // The language choices are tapped by their literal names, because each one is shown in its
        // own language.
        tap("中文")
        waitText("界面语言")
        tap("English")
        waitText("Interface language")
        tap(L("外观"))
        tap(L("深色"))
        tapIcon(L("返回"))
        tap(L("字体大小"))
        tap(L("大"))
        tapIcon(L("返回"))
        tap(L("播放"))
        tap("1.5×")
        // The play settings screen has a single toggleable node; tapping it turns auto-next off,
        // as the final check expects.
        rule.onNode(isToggleable()).performClick()
        tapIcon(L("返回"))
        tap(L("关于在音闻"))
        waitText(L("版本 {0}", "1.0.0 (1)"))
        // Calling init again reloads the stored values, as after a restart.
        Settings.init(rule.activity) // kept after a restart
        AppPlayer.init(rule.activity)
        // The large font size is stored as the scale 1.15.
        assertEquals(listOf("en", "dark", 1.15f, 1.5f, false), listOf(Settings.language, Settings.theme, Settings.fontScale, AppPlayer.rate, AppPlayer.autoNext))
    }

    @Test fun downloadListAndRemove() {
        openLesson(lessons[3])
        tap(L("下载"))
        waitUntil { Downloads.records.isNotEmpty() }
        // The record's key gives the local audio file; its length is what the downloads list
        // reports.
        val file = Downloads.localAudio(Downloads.records.single().key)!!
        tap(L("我的"))
        tapIcon(L("设置"))
        tap(L("已下载"))
        // One lesson, with the size formatted from the file's byte length.
        waitText(L("{0} 讲 · {1}", 1, Format.size(file.length())))
        tap(L("删除"))
        assertTrue(Downloads.records.isEmpty())
        // Deleting from the list removes both the record and the file on disk.
        assertFalse(file.exists())
    }
}
