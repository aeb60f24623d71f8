/*
 * Tests Format, language choice, History's day groups and History.visible directly, with no
 * activity launched.
 */
package com.zenrodex

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that the screens rest on: clock and numbers, L's placeholders, history groups and visibility. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun clockNumbersAndText() {
        // Fractions are dropped (65.9 gives 1:05), hours appear only from one hour up, and
        // negative times show as 0:00.
        assertEquals(listOf("1:05", "1:02:05", "0:00"), listOf(65.9, 3725.0, -3.0).map(Format::clock))
        Settings.chooseLanguage("zh")
        // 10 and 110 check that tens are written out correctly; 105 keeps a marker for the empty
        // tens place.
        assertEquals(listOf("一", "十", "十二", "二十一", "一百零五", "一百一十"), listOf(1, 10, 12, 21, 105, 110).map(Format::chineseNumber))
        assertEquals("金刚经 · 第二讲 · 1月5日", L("{0} · 第{1}讲 · {2}", "金刚经", Format.chineseNumber(2), Format.shortDate("2026-01-05")))
        Settings.chooseLanguage("en")
        // In English the sutra name stays as given, while the lesson label and the date change
        // form: 2026-01-05 becomes 1/5.
        assertEquals("金刚经 · Lesson 2 · 1/5", L("{0} · 第{1}讲 · {2}", "金刚经", Format.chineseNumber(2), Format.shortDate("2026-01-05")))
    }

    @Test fun historyGroupsByDay() {
        // Builds a timestamp in December 2026 at the given day and hour, using the default time
        // zone.
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, day, hour, 0, 0) }.timeInMillis
        val (today, yesterday, thisWeek, earlier) = History.groups
        val wednesday = at(16, 15)
        assertEquals(
            listOf(today, yesterday, thisWeek, earlier),
            listOf(at(16, 0), at(15, 23), at(14, 0), at(13, 23)).map { History.group(it, wednesday) },
        )
        // On a Monday, Sunday is yesterday and Saturday is earlier.
        assertEquals(listOf(yesterday, earlier), listOf(at(13, 1), at(12, 23)).map { History.group(it, at(14, 9)) })
    }

    @Test fun historyShowsOnlyLessonsStillInTheCatalog() {
        val sutra = Sutra("s", "经", listOf(LessonMeta("2026-01-01", "一", 1)))
        History.record(sutra.playItems[0])
        History.record(PlayItem("s/2025-01-01", "s", "经", "2025-01-01", "旧", 0))
        // Only the entry whose item is still in the given catalog is shown; the old dated entry is
        // dropped.
        assertEquals(listOf(sutra.playItems[0]), History.visible(listOf(sutra)).map { it.item })
        // With an empty catalog no rows are shown at all.
        assertEquals(emptyList<HistoryRow>(), History.visible(emptyList()))
    }
}
