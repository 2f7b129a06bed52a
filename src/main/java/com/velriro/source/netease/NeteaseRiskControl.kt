/*
 * Carries a risk-control verification challenge and turns it into the page address to open, using
 * a built-in default base when the URL is blank.
 */
package com.velriro.source.netease

data class NeteaseRiskControl(
    val verifyUrl: String,
    val verifyToken: String,
    val verifyId: String = "",
    val verifyType: Int = 0,
) {
    fun getPageUrl(): String {
        val base = if (verifyUrl.isNotBlank()) verifyUrl else DEFAULT_VERIFY_URL
        val query = mutableListOf<String>()
        if (verifyToken.isNotBlank()) query.add("verifyToken=$verifyToken")
        if (verifyId.isNotBlank()) query.add("verifyId=$verifyId")
        if (verifyType != 0) query.add("verifyType=$verifyType")
        // Blank or zero fields are skipped; for example, token "a" with type 2 gives
        // base?verifyToken=a&verifyType=2.
        return if (query.isNotEmpty()) "$base?${query.joinToString("&")}" else base
    }

    private companion object {
        const val DEFAULT_VERIFY_URL: String = "https://st.music.163.com/encrypt-pages"
    }
}
