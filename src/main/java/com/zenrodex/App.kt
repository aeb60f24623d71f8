package com.zenrodex

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenrodex.ui.AppScreen
import com.zenrodex.ui.ZyTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ZenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.init(this)
        Progress.init(this)
        History.init(this)
        Downloads.init(this)
        Library.init(this)
        AppPlayer.init(this)
        // 取不到新书目就先用存着的。
        MainScope().launch { runCatching { Library.load() } }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ZyTheme { AppScreen() } }
    }
}
