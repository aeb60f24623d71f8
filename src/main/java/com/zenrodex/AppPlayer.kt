/*
 * A process-wide audio player wraps one ExoPlayer and exposes its state as Compose state for the
 * UI. init must run first, because the player, the context and the preferences are lateinit. A
 * play request goes through load. load fetches the lesson document in a coroutine, picks a local
 * file or a remote URL, starts at the saved position and then connects PlaybackService once. From
 * then on, a player listener and a half-second polling loop keep isPlaying, time and duration
 * current, save progress, enforce the sleep timer and advance on lesson end.
 */
package com.zenrodex

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 播放器单例：包一层 ExoPlayer，把播放状态交给界面，并连上 [PlaybackService]。
 */
object AppPlayer {

    // 倍速和定时关闭的可选项。
    val rates: List<Float> = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * These are minutes, as sleep() multiplies its argument by 60_000.
     */
    val sleepOptions: List<Int> = listOf(10, 20, 30, 40, 50, 60, 90, 120, 150)

    /** 正在放的。 */
    var current: PlayItem? by mutableStateOf(null)
        private set

    /** 最后播放的，存在 prefs 里。 */
    var lastItem: PlayItem? by mutableStateOf(null)
        private set

    var isPlaying by mutableStateOf(false); internal set
    var loading by mutableStateOf(false); internal set
    /**
     * Both are in seconds, while ExoPlayer reports milliseconds, which tick() divides by 1000.
     */
    var time by mutableStateOf(0.0); private set
    var duration by mutableStateOf(0.0); private set
    var rate by mutableStateOf(1.0f); private set
    var autoNext by mutableStateOf(true); private set
    /**
     * This is a wall-clock epoch time in milliseconds. sleep, sleepAtEndOfLesson and cancelSleep
     * keep it and sleepAfterLesson from both being set at once.
     */
    var sleepAt by mutableStateOf<Long?>(null); private set
    var sleepAfterLesson by mutableStateOf(false); private set
    /**
     * load clears this at its start and sets it to the exception message of a failed load.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * Touching any of these before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    lateinit var exo: ExoPlayer
        private set
    /**
     * Once it is non-null, connectService does nothing, so the session connects at most once per
     * process.
     */
    private var controller: ListenableFuture<MediaController>? = null

    /**
     * MainScope runs on the main thread, where the ExoPlayer and the Compose state are touched.
     */
    private val scope = MainScope()
    private var loadJob: Job? = null

    /** 上次存进度时的位置。 */
    private var lastSaved = 0.0

    /** 上一讲、下一讲从这里找。 */
    private var playlist: List<PlayItem> = emptyList()

    /**
     * This reads rate but does not apply it to the player; load applies it per item. If the stored
     * lastItem JSON fails to decode, lastItem becomes null rather than crashing.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        rate = prefs.getFloat("rate", 1f)
        autoNext = prefs.getBoolean("autoNext", true)

        lastItem = prefs.getString("lastItem", null)?.let {
            runCatching { json.decodeFromString(PlayItem.serializer(), it) }.getOrNull()
        }

        // The true argument makes ExoPlayer manage audio focus itself.
        exo = ExoPlayer.Builder(appContext)
            // 音频焦点交给播放器处理。
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            // 拔了耳机就停。
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
            .build()

        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                // 刚开始放：算作听过了。
                if (playing && !isPlaying) current?.let(History::record)
                isPlaying = playing
                if (!playing) saveProgress()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // STATE_ENDED fires once the item plays out, which drives bookkeeping and
                // auto-advance.
                if (state == Player.STATE_ENDED) didFinish()
            }
        })

        scope.launch { observeState() }
    }

    // ——— 怎么放 ———

    /**
     * 放这一讲。[playlist] 不为空时换成新的播放列表；同一讲已经加载过就接着放。
     */
    fun play(item: PlayItem, playlist: List<PlayItem>) {
        // An empty list keeps the previous playlist, so replaying from a screen without a list
        // keeps next/previous working.
        if (playlist.isNotEmpty()) this.playlist = playlist
        // This uses equality, so an equal item whose media is already set resumes in place instead
        // of refetching.
        if (current == item && exo.currentMediaItem != null) {
            resume()
        } else {
            load(item)
        }
    }

    fun resume() {
        // 重启进程之后，什么都没放但有上次听到的：点播放，就从那儿接着来。
        val target = current ?: lastItem
        // After a process restart current is null but lastItem survives in prefs, so this reloads
        // it at its saved position.
        if (exo.currentMediaItem == null && target != null) {
            load(target)
            return
        }
        // An ended item would otherwise not restart, so play starts over from zero.
        if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
        exo.play()
    }

    fun pause() {
        exo.pause()
        saveProgress()
    }

    fun toggle() {
        if (isPlaying) pause() else resume()
    }

    /** 拖进度条。duration 可能还没拿到，这时有效上限就是 t 本身（不低于 0）。 */
    fun seek(t: Double) {
        // For example, with duration 0 and t=42 the limit is 42, so the seek goes to 42. With t=-3
        // the limit is 0, so it goes to 0. With duration 600 and t=650 it goes to 600.
        val limit = if (duration > 0) duration else maxOf(t, 0.0)
        val clamped = t.coerceIn(0.0, limit)
        time = clamped
        exo.seekTo((clamped * 1000).toLong())
        saveProgress()
    }

    /**
     * For example, skip(-15) at time 10 calls seek(-5), which clamps to 0.
     */
    fun skip(seconds: Double) = seek(time + seconds)

    fun changeRate(r: Float) {
        rate = r
        prefs.edit().putFloat("rate", r).apply()
        // The player speed is set immediately, and load reapplies rate for every new item.
        exo.playbackParameters = PlaybackParameters(r)
    }

    fun changeAutoNext(on: Boolean) {
        autoNext = on
        prefs.edit().putBoolean("autoNext", on).apply()
    }

    /**
     * lastItem is kept, so a later resume() can reload this lesson from its saved position.
     */
    fun close() {
        saveProgress()
        exo.stop()
        exo.clearMediaItems()
        current = null
        cancelSleep()
    }

    /**
     * 播放列表里当前讲之后第一个有音频的讲。拿不到返回 null。
     */
    fun getNextItem(): PlayItem? {
        val cur = current ?: return null
        // indexOf finds the first equal item and returns -1 if current is not in the playlist.
        val i = playlist.indexOf(cur)
        if (i < 0) return null
        // Lessons without audio are skipped. For example, with [A, B(no audio), C] and current A,
        // this returns C.
        return playlist.drop(i + 1).firstOrNull { it.hasAudio }
    }

    fun getPreviousItem(): PlayItem? {
        val cur = current ?: return null
        val i = playlist.indexOf(cur)
        if (i < 0) return null
        // take(i) keeps the items before current, and lastOrNull picks the nearest earlier one
        // that has audio.
        return playlist.take(i).lastOrNull { it.hasAudio }
    }

    fun playNext() {
        getNextItem()?.let { load(it) }
    }

    fun playPrevious() {
        getPreviousItem()?.let { load(it) }
    }

    // ——— 定时关闭 ———

    fun sleep(minutes: Int) {
        // The Long literal keeps the multiplication out of Int overflow. For example, 30 minutes
        // gives now + 1_800_000 ms. Choosing a timer also drops end-of-lesson mode.
        sleepAt = System.currentTimeMillis() + minutes * 60_000L
        sleepAfterLesson = false
    }

    fun sleepAtEndOfLesson() {
        sleepAt = null
        sleepAfterLesson = true
    }

    fun cancelSleep() {
        sleepAt = null
        sleepAfterLesson = false
    }

    /** 有位置就把当前讲的进度存下来。 */
    fun saveProgress() {
        val cur = current
        // A position of zero is never written.
        if (cur != null && time > 0) {
            Progress.setTime(cur, time)
            lastSaved = time
        }
    }

    // ——— 书目 ———

    /**
     * 书目是新的时候对齐 [lastItem]。
     *
     * 书目换了，上次播放的讲未必还在。
     * 三条路：原样还在；换了期号但旧期号在 redirects 里还能认；真的没了，该停就停。
     */
    fun reconcile(sutras: List<Sutra>) {
        val last = lastItem ?: return
        val meta = sutras.firstOrNull { it.id == last.sutra }
        var date = last.date
        if (meta != null) {
            // A date is redirected only when the sutra exists and no lesson still carries the old
            // date. For example, if old date X is gone and redirects maps X to Y, the item dated Y
            // is chosen.
            if (meta.lessons.none { it.date == date }) {
                meta.redirects?.get(date)?.let { date = it }
            }
        }
        val moved = meta?.playItems?.firstOrNull { it.date == date }

        // If the sutra is gone, or no item matches, moved is null and the stored lastItem is
        // removed.
        setLast(moved)

        // 正在放的不是上次那一讲，就别动 current。
        if (current != last) return
        if (moved != null) {
            current = moved
        } else if (!isPlaying) {
            // 找不到对应的讲，又没在放：停掉。
            close()
        }
    }

    private fun setLast(item: PlayItem?) {
        lastItem = item
        val e = prefs.edit()
        // A null item deletes the key, so init later reads null.
        if (item != null) e.putString("lastItem", json.encodeToString(PlayItem.serializer(), item))
        else e.remove("lastItem")
        e.apply()
    }

    // ——— 内部 ———

    private fun load(item: PlayItem) {
        // This runs while current still points at the outgoing lesson, so that lesson's position
        // is saved.
        saveProgress()

        current = item
        setLast(item)
        duration = item.duration
        val saved = Progress.time(item)
        // A saved position within the last 15 seconds restarts the lesson. For example, with
        // duration 600, a saved 590 gives 0 and a saved 300 gives 300.
        time = if (saved < duration - 15) saved else 0.0
        lastSaved = time

        loading = true
        error = null
        // The cancelled job sees isActive false, so its catch and finally leave error and loading
        // alone.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val doc = Api.data(Library.dataPath(item.sutra, item.date))
                val key = Lesson(doc).meta.audio?.key
                    ?: throw AppError(L("这一讲没有音频"))

                // 下载过就放本地，没下载放云端。
                val uri = Downloads.localAudio(key)?.let { Uri.fromFile(it) }
                    ?: Uri.parse(Reader.audioUrl(key))

                // 等待期间用户可能已经点了别的，这一讲没用了就别加载。
                if (current != item) return@launch

                // The start position is passed in milliseconds, so playback begins at the resume
                // point.
                exo.setMediaItem(
                    MediaItem.Builder()
                        .setMediaId(item.id)
                        .setUri(uri)
                        // 锁屏和通知上显示的信息。
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(item.title)
                                .setArtist(item.sutraName)
                                .setAlbumTitle(L("在音闻"))
                                .build()
                        )
                        .build(),
                    (time * 1000).toLong(),
                )
                exo.playbackParameters = PlaybackParameters(rate)
                exo.prepare()
                exo.play()

                // The service is connected only after a first successful start.
                connectService()
            } catch (e: Exception) {
                // A failure in a load that has been superseded, or cancelled by a new load of the
                // same lesson, must not show an error for the new load. A real failure stops the
                // outgoing lesson, so that it neither plays on nor lends its position to this one.
                if (current == item && isActive) {
                    error = e.message
                    exo.stop()
                    exo.clearMediaItems()
                }
            } finally {
                // 换了讲或重新加载了，就留给新的加载去关 loading。
                if (current == item && isActive) loading = false
            }
        }
    }

    /** 把服务叫起来。 */
    internal fun connectService() {
        if (controller != null) return
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        controller = MediaController.Builder(appContext, token).buildAsync()
    }

    /** 每半秒跟一次播放器的位置。 */
    private suspend fun observeState() {
        while (true) {
            tick()
            delay(500)
        }
    }

    internal fun tick() {
        // While loading, the player may still hold the previous item, and reading it would
        // overwrite the time set by load.
        if (current == null || loading) return

        exo.currentMediaItem?.let {
            time = exo.currentPosition / 1000.0
            val d = exo.duration / 1000.0
            // ExoPlayer reports an unknown duration as a negative value, so the catalog duration
            // stays until a real one arrives.
            if (d > 0) duration = d
        }

        // Progress is saved once the position has moved 5 seconds from the last save, whether by
        // playing or by seeking.
        if (isPlaying && abs(time - lastSaved) >= 5) saveProgress()

        sleepAt?.let {
            // This is only checked on each tick, so the pause lands up to about half a second
            // after the deadline.
            if (System.currentTimeMillis() >= it) {
                cancelSleep()
                pause()
            }
        }
    }

    /** 讲完了：记一笔，按设置删本地版，接下一讲。 */
    internal fun didFinish() {
        // time is reset to 0 and saveProgress never writes 0, so the stored position is left as it
        // was and setFinished marks completion.
        val cur = current ?: return
        Progress.setFinished(cur)
        if (Downloads.deleteFinished) Downloads.remove(cur)
        time = 0.0
        lastSaved = 0.0

        // End-of-lesson mode is used up here and auto-advance is skipped, so playback stays ended.
        if (sleepAfterLesson) {
            cancelSleep()
            return
        }
        // If there is no later lesson with audio, nothing loads and the player stays ended.
        if (autoNext) getNextItem()?.let { load(it) }
    }
}
