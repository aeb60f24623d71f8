package com.zenrodex

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** 锁屏和通知栏的播放控制：会话包着 [AppPlayer.exo]。 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, AppPlayer.exo).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
