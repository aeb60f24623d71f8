package com.zenrodex

import java.util.Locale

object Format {
    /** 秒数写成 m:ss，一小时以上写成 h:mm:ss。 */
    fun clock(seconds: Double): String {
        val s = seconds.coerceAtLeast(0.0).toLong()
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /** 一、十二、二十一、一百零五；英文界面用数字。 */
    fun chineseNumber(n: Int): String {
        if (Settings.language == "en" || n !in 0..999) return n.toString()
        val digits = "零一二三四五六七八九"
        if (n < 10) return digits[n].toString()
        if (n < 100) return (if (n < 20) "" else digits[n / 10].toString()) + "十" + (if (n % 10 == 0) "" else digits[n % 10].toString())
        val rest = n % 100
        return digits[n / 100] + "百" + when {
            rest == 0 -> ""
            rest < 10 -> "零" + digits[rest]
            rest < 20 -> "一" + chineseNumber(rest)
            else -> chineseNumber(rest)
        }
    }

    /** 2026-01-05 → 1月5日。 */
    fun shortDate(date: String): String {
        val parts = date.split("-").mapNotNull { it.toIntOrNull() }
        return if (parts.size == 3) L("{0}月{1}日", parts[1], parts[2]) else date
    }

    fun size(bytes: Long): String = when {
        bytes >= 1 shl 20 -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
        bytes >= 1 shl 10 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
