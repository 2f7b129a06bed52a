package com.velriro.ui.components

import com.velriro.model.Account

fun Account?.displayLabel(): String {
    if (this == null) return "未登录"
    val text = nickname.trim()
    if (text.isEmpty()) return "已登录"

    // Nicknames made almost entirely of digits or mask characters are treated as placeholders
    val masked = text.count { it.isDigit() || it == '*' || it == '_' || it == '.' }
    // One non-mask character is tolerated, so "a12345" (6 chars, 5 masked) counts as anonymous.
    val looksAnonymous = text.length >= 6 && masked >= text.length - 1
    return if (looksAnonymous) "已登录" else text
}
