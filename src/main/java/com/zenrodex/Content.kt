package com.zenrodex

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val json = Json { ignoreUnknownKeys = true }

/** 一讲：播放器和记录里认的就是它。 */
@Serializable
data class PlayItem(
    val id: String,
    val sutra: String,
    val sutraName: String,
    val date: String,
    val title: String,
    val number: Int,
    val duration: Double = 0.0,
    val hasAudio: Boolean = false,
)

@Serializable
data class Audio(val key: String, val duration: Double = 0.0)

@Serializable
data class LessonMeta(val date: String, val title: String, val number: Int, val audio: Audio? = null)

@Serializable
data class Sutra(
    val id: String,
    val name: String,
    val lessons: List<LessonMeta> = emptyList(),
    val redirects: Map<String, String>? = null,
) {
    val playItems: List<PlayItem> by lazy {
        lessons.map { PlayItem("$id/${it.date}", id, name, it.date, it.title, it.number, it.audio?.duration ?: 0.0, it.audio != null) }
    }
}

/** 一讲的文稿：meta 和正文段落。 */
class Lesson(doc: JsonElement) {
    val meta: LessonMeta = json.decodeFromJsonElement(LessonMeta.serializer(), doc.jsonObject.getValue("meta"))
    val text: List<String> = doc.jsonObject["text"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
}

class AppError(message: String) : Exception(message)

/** 从网站取东西；地址取系统属性 zenrodex.site，没有就用 SITE_BASE。 */
object Reader {
    val base: String get() = System.getProperty("zenrodex.site") ?: BuildConfig.SITE_BASE

    fun audioUrl(key: String) = "$base/audio/$key"

    /** 取地址的内容交给 [read]；失败抛出带提示的 [AppError]。 */
    suspend fun <T> fetch(url: String, read: (InputStream) -> T): T = withContext(Dispatchers.IO) {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
                c.inputStream.use(read)
            } finally {
                c.disconnect()
            }
        } catch (e: IOException) {
            throw AppError(L("加载失败，请检查网络（{0}）", e.message ?: ""))
        }
    }
}

object Api {
    /** 取 {base}/data/[path] 并解析。 */
    suspend fun data(path: String): JsonElement =
        json.parseToJsonElement(Reader.fetch("${Reader.base}/data/$path") { it.readBytes().decodeToString() })
}

/** 书目：启动时读上次存下的，再从网站取新的。 */
object Library {
    var sutras: List<Sutra> by mutableStateOf(emptyList())
        private set

    private lateinit var file: File
    private val list = ListSerializer(Sutra.serializer())

    fun dataPath(sutra: String, date: String) = "$sutra/$date.json"

    fun init(context: Context) {
        file = File(context.filesDir, "index.json")
        sutras = runCatching { json.decodeFromString(list, file.readText()) }.getOrDefault(emptyList())
    }

    suspend fun load() {
        val fresh = json.decodeFromJsonElement(list, Api.data("index.json"))
        val kept = sutras
        sutras = fresh
        withContext(Dispatchers.IO) { file.writeText(json.encodeToString(list, fresh)) }
        AppPlayer.reconcile(fresh)
        // 有存过的书目才谈得上“新的一讲”。
        if (kept.isNotEmpty()) {
            val old = kept.flatMap { it.playItems }.map { it.id }.toSet()
            Downloads.downloadNew(fresh.flatMap { it.playItems }.filter { it.id !in old })
        }
    }
}
