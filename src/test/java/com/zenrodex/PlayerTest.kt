/*
 * Runs playback through the AppPlayer singleton under Robolectric. bindPlaybackService registers
 * PlaybackService's binder with the shadow application so that MediaController connections reach
 * it, and releasePlayback tears it down after each test. Every test uses the sutra with id jingang
 * and turns off the audio track, so position follows Robolectric's clock. Checks poll through
 * waitFor, which idles the main looper between tries. They cover controls, the sleep timer,
 * end-of-lesson downloads, resume after restart, catalog reconciliation, Wi-Fi auto-download and
 * the session's current item.
 */
package com.zenrodex

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Binds PlaybackService as the system would, so that MediaControllers connect to it under Robolectric. */
fun bindPlaybackService(): ServiceController<PlaybackService> {
    val app = ApplicationProvider.getApplicationContext<ZenApp>()
    // The service is created but not started by a bind; Robolectric does not route bindService to
    // it without the mapping below.
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    val name = ComponentName(app, PlaybackService::class.java)
    // Maps the component to the binder the service returns for the MediaSessionService action, so
    // later binds to that component receive it.
    shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    return service
}

/** Stops the player and the service at a test's end: the app's objects outlive a test in Robolectric's sandbox. */
fun releasePlayback(service: ServiceController<PlaybackService>) {
    // Order matters: AppPlayer stops first, then ExoPlayer is released, then the service is
    // destroyed.
    AppPlayer.close()
    AppPlayer.exo.release()
    service.destroy()
    // Runs callbacks posted by the release and destroy, so none spill into the next test.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The player's jobs through AppPlayer and the objects that the app creates, against the stub site. */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.zenrodex"]) // so the sleep timer reads Robolectric's clock
class PlayerTest {
    private val app = ApplicationProvider.getApplicationContext<ZenApp>()
    /**
     * Used to run posted work (idle) and to advance the looper clock (idleFor), which drives
     * playback time and the sleep timer.
     */
    private val main = shadowOf(Looper.getMainLooper())
    private lateinit var lessons: List<PlayItem>
    private lateinit var service: ServiceController<PlaybackService>

    @Before fun setUp() {
        waitFor { Library.sutras.isNotEmpty() }
        // Found by id rather than by position, so the catalog's order of sutras does not matter.
        lessons = Library.sutras.first { it.id == "jingang" }.playItems
        service = bindPlaybackService()
        AppPlayer.close()
        // Tests call this again after each AppPlayer.init.
        disableAudio()
    }

    @After fun tearDown() = releasePlayback(service)

    /** Without an audio track the position follows Robolectric's clock. */
    private fun disableAudio() {
        // The parameters are immutable, so a rebuilt copy with the audio type disabled replaces
        // them.
        AppPlayer.exo.trackSelectionParameters = AppPlayer.exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 tries, 20 ms of real sleep each: about 10 s in all.
        repeat(500) {
            // Checked before idling, so a condition that already holds returns without running the
            // looper.
            if (condition()) return
            main.idle()
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun start(item: PlayItem) {
        AppPlayer.play(item, lessons)
        waitFor { AppPlayer.current == item && AppPlayer.isPlaying }
    }

    @Test fun controls() {
        AppPlayer.play(lessons[0], lessons)
        main.idle()
        // A second play while the first is still loading starts the load again; the error check
        // below shows it does not fail.
        start(lessons[0]) // a second tap while loading loads again
        main.idle()
        assertNull(AppPlayer.error)
        AppPlayer.toggle()
        waitFor { !AppPlayer.isPlaying }
        AppPlayer.toggle()
        waitFor { AppPlayer.isPlaying }
        AppPlayer.seek(100.0)
        // Seek clamps into the lesson: 100 gives 40.0, the end of this 40-second lesson, and -5
        // gives 0.
        assertEquals(40.0, AppPlayer.time, 0.0)
        AppPlayer.seek(-5.0)
        assertEquals(0.0, AppPlayer.time, 0.0)
        AppPlayer.seek(20.0)
        // Skip moves relative to the current time: 20 + 15 = 35, then 35 - 15 = 20.
        AppPlayer.skip(15.0)
        assertEquals(35.0, AppPlayer.time, 0.0)
        AppPlayer.skip(-15.0)
        assertEquals(20.0, AppPlayer.time, 0.0)
        // Each poll advances the clock by 500 ms, so time passes 20 without real audio.
        waitFor { main.idleFor(Duration.ofMillis(500)); AppPlayer.time > 20.0 } // time follows playback

        AppPlayer.changeRate(1.5f)
        assertEquals(1.5f, AppPlayer.exo.playbackParameters.speed)
        AppPlayer.changeAutoNext(false)
        AppPlayer.close()
        // init rebuilds the player from stored settings, so both the rate and auto-next off must
        // survive.
        AppPlayer.init(app) // a restart keeps both
        disableAudio()
        assertEquals(1.5f, AppPlayer.rate)
        assertFalse(AppPlayer.autoNext)

        // Lesson 3 has no audio: next and previous skip it.
        start(lessons[1])
        // From lessons[1] the next item is lessons[3], so index 2 is the lesson skipped; back from
        // lessons[3] leads to lessons[1].
        assertEquals(lessons[3], AppPlayer.getNextItem())
        AppPlayer.playNext()
        waitFor { AppPlayer.current == lessons[3] && AppPlayer.isPlaying }
        assertEquals(lessons[1], AppPlayer.getPreviousItem())
        AppPlayer.close()
        assertNull(AppPlayer.current)
        // close clears the lesson in AppPlayer and the item in ExoPlayer.
        assertNull(AppPlayer.exo.currentMediaItem)
    }

    @Test fun sleepTimer() {
        AppPlayer.changeAutoNext(false)
        start(lessons[0])
        AppPlayer.sleep(10)
        // After 9 of the 10 minutes the player must still want to play.
        main.idleFor(Duration.ofMinutes(9))
        assertTrue(AppPlayer.exo.playWhenReady)
        // One second past the 10 minutes, the timer has paused playback and cleared sleepAt.
        main.idleFor(Duration.ofMinutes(1).plusSeconds(1))
        assertFalse(AppPlayer.exo.playWhenReady)
        assertNull(AppPlayer.sleepAt)

        // "End of lesson" stops there although auto-next is on.
        AppPlayer.changeAutoNext(true)
        start(lessons[3])
        AppPlayer.sleepAtEndOfLesson()
        // Eight seconds is enough to run past lessons[3]'s end (the next test reaches lessons[4]
        // within 6 s); the flag then resets.
        main.idleFor(Duration.ofSeconds(8))
        waitFor { !AppPlayer.sleepAfterLesson }
        // Two more seconds show that the player stays on lessons[3] instead of moving on.
        main.idleFor(Duration.ofSeconds(2))
        assertEquals(lessons[3], AppPlayer.current)
        assertFalse(AppPlayer.isPlaying)
    }

    @Test fun endOfLessonDeletesDownloadAndGoesOn() {
        Downloads.changeDeleteFinished(true)
        // Downloads the lesson first, so playback picks the local copy.
        runBlocking { Downloads.download(lessons[3]) }
        val file = Downloads.localAudio(Downloads.records.single().key)!!
        start(lessons[3])
        // A file URI shows that playback comes from the downloaded audio, not the site.
        assertEquals("file", AppPlayer.exo.currentMediaItem!!.localConfiguration!!.uri.scheme)
        main.idleFor(Duration.ofSeconds(6))
        // Reaching the end marks lessons[3] finished, deletes its download and moves on to
        // lessons[4].
        waitFor { AppPlayer.current == lessons[4] }
        assertTrue(Progress.finished(lessons[3]))
        assertFalse(file.exists())
        assertTrue(Downloads.records.isEmpty())
        // A pause after the end never writes position 0 over "finished".
        AppPlayer.pause()
        assertTrue(Progress.finished(lessons[3]))
    }

    @Test fun resumeAfterRestart() {
        start(lessons[0])
        AppPlayer.seek(20.0)
        AppPlayer.close()
        AppPlayer.init(app)
        disableAudio()
        assertEquals(lessons[0], AppPlayer.lastItem)
        AppPlayer.resume()
        waitFor { AppPlayer.isPlaying }
        // Resume restores the saved position; ExoPlayer reports milliseconds, so it is divided by
        // 1000 and compared within 0.5 s.
        assertEquals(20.0, AppPlayer.exo.currentPosition / 1000.0, 0.5)

        // Within 15 s of the end it starts again from 0.
        AppPlayer.seek(30.0)
        AppPlayer.close()
        AppPlayer.play(lessons[0], lessons)
        assertEquals(0.0, AppPlayer.time, 0.0)
    }

    @Test fun newCatalogKeepsRedirectsOrDropsTheLastLesson() {
        start(lessons[0])
        AppPlayer.reconcile(Library.sutras)
        assertEquals(lessons[0], AppPlayer.lastItem)

        // A copy dated outside the catalog, so loading its audio fails.
        val old = lessons[0].copy(id = "jingang/2025-12-29", date = "2025-12-29")
        // An empty queue gives the failing item no neighbours to fall back on.
        AppPlayer.play(old, emptyList())
        waitFor { AppPlayer.error != null }
        assertFalse(AppPlayer.isPlaying) // the failed load stops the lesson before it
        AppPlayer.reconcile(Library.sutras)
        // After reconcile, both lastItem and current point at lessons[0] again, not at the failed
        // copy.
        assertEquals(lessons[0], AppPlayer.lastItem)
        assertEquals(lessons[0], AppPlayer.current)

        AppPlayer.pause()
        // With jingang gone from the catalog, the lesson has nowhere to map to, so both are
        // cleared.
        AppPlayer.reconcile(Library.sutras.filter { it.id != "jingang" })
        assertNull(AppPlayer.lastItem)
        assertNull(AppPlayer.current)
    }

    @Test fun refreshAutoDownloadsNewLessonsOnWifi() {
        // The kept catalog lacks the last lesson, so the refresh brings it as new.
        val kept = Library.sutras.map { if (it.id == "jingang") it.copy(lessons = it.lessons.dropLast(1)) else it }
        fun refresh() {
            // Writes the shortened catalog where Library.init reads its saved copy; load then
            // fetches the full catalog from the site.
            File(app.filesDir, "index.json").writeText(json.encodeToString(ListSerializer(Sutra.serializer()), kept))
            Library.init(app)
            runBlocking { Library.load() }
            main.idle()
        }
        Downloads.changeAutoDownload(true)
        refresh()
        // Auto-download is on, but the default network is not Wi-Fi, so nothing is queued.
        assertTrue(Downloads.pending.isEmpty()) // not on Wi-Fi

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a Wi-Fi transport, which the next refresh checks.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        refresh()
        waitFor { Downloads.records.isNotEmpty() }
        // Only the lesson dropped from the saved catalog counts as new, and it is the last one,
        // lessons[4].
        assertEquals(listOf(lessons[4]), Downloads.records.map { it.item })
    }

    @Test fun serviceSessionShowsTheCurrentLesson() {
        start(lessons[0])
        // Connects through the binder mapped in setUp, as a notification or another app would.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitFor { future.isDone }
        // The session's media id is the lesson id, so outside controllers see the lesson AppPlayer
        // is playing.
        assertEquals(lessons[0].id, future.get().currentMediaItem?.mediaId)
        future.get().release()
    }
}
