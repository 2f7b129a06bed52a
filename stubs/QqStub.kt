// Stand-in for QQ Music (u.y.qq.com's musicu.fcg modules, c.y.qq.com's smartbox and soso search, i.y.qq.com's
// lyric query, the stream host) and QQ's sign-in (ssl.ptlogin2 QR login, check_sig, graph.qq.com authorize,
// SMS and credential refresh): not the real services. Answers are computed from the catalogue and the request.
package com.velriro.stubs

import okhttp3.mockwebserver.MockResponse
import java.util.UUID

/**
 * Song rights: a catalogue song with an `ids.qq` plays in full (vkey gives `purl`); one whose `noUrl` holds
 * "qq" gets only the 30 s preview (`opi30surl`); a songmid the catalogue does not have on QQ gets neither
 * (both empty, as QQ answers for a song it cannot serve), so the app finds no URL.
 *
 * Sign-in: the QR code is scanned by the first stand-in QQ user (poll 1: 66 not scanned yet, poll 2: 67
 * scanned, poll 3: 0 done); an SMS code is printed to System.out and kept in `state["qq.sms.<phone>"]`.
 * Every issued musickey / refresh_key is remembered in [StandIn.state]; a cookie names a user when its
 * musicid (or uin) is a stand-in QQ user and its musickey was issued (or is the catalogue user's own).
 *
 * `state["qq.down"]` (a collection of "cgi-search", "smartbox", "soso") makes those search routes answer
 * HTTP 503 with no body, so the app's search fallbacks can be shown.
 */
object QqStub : Service {
    private const val STREAM = "http://ws.stream.qqmusic.qq.com/"

    override fun answer(req: Req): MockResponse? = when {
        req.host == "u.y.qq.com" && req.path == "/cgi-bin/musicu.fcg" -> musicu(req)
        req.path == "/splcloud/fcgi-bin/smartbox_new.fcg" -> down(req, "smartbox") ?: smartbox(req)
        req.path == "/soso/fcgi-bin/client_search_cp" -> down(req, "soso") ?: soso(req)
        req.path == "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> lyric(req)
        req.host == "ssl.ptlogin2.qq.com" && req.path == "/ptqrshow" -> qrShow(req)
        req.host == "ssl.ptlogin2.qq.com" && req.path == "/ptqrlogin" -> qrLogin(req)
        req.host == "ssl.ptlogin2.graph.qq.com" && req.path == "/check_sig" -> checkSig(req)
        req.host == "graph.qq.com" && req.path == "/oauth2.0/authorize" -> authorize(req)
        else -> null
    }

    private fun down(req: Req, route: String): MockResponse? =
        if (route in (req.standIn.state["qq.down"] as? Collection<*>).orEmpty()) MockResponse().setResponseCode(503) else null

    /** QQ's numeric song id, which the comment and song-detail modules use: derived from the songmid. */
    private fun songId(mid: String): Long = mid.hashCode().toLong() and 0x7fffffff

    private fun hash33(s: String, h: Int = 0): Int = s.fold(h) { acc, c -> (acc shl 5) + acc + c.code } and 0x7fffffff

    private fun albumMid(s: CSong) = "00standin" + Catalogue.data.album(s.albumKey).id

    /** A song as musicu.fcg's search and playlist modules give it (QqCgiSong / QqSongDetail). */
    private fun CSong.qqJson(): Map<String, Any> = mapOf(
        "mid" to ids.getValue("qq"), "name" to title, "interval" to durationMs / 1000,
        "singer" to listOf(mapOf("name" to artist)),
        "album" to mapOf("name" to album, "mid" to albumMid(this)),
        "file" to mapOf("media_mid" to ids.getValue("qq")),
    )

    // ── musicu.fcg: each "req_N" of the body names a module and method ──

    private fun musicu(req: Req): MockResponse {
        val body = req.json ?: return json(mapOf("code" to 500001))
        val out = linkedMapOf<String, Any>("code" to 0)
        for ((key, value) in body.entrySet()) {
            val r = value.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val module = r.get("module")?.asString ?: continue
            val method = r.get("method")?.asString.orEmpty()
            if (method == "DoSearchForQQMusicDesktop") down(req, "cgi-search")?.let { return it }
            val p = r.getAsJsonObject("param") ?: com.google.gson.JsonObject()
            fun str(k: String) = p.get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString else it.asString }.orEmpty()
            out[key] = when ("$module.$method") {
                "music.search.SearchCgiService.DoSearchForQQMusicDesktop" -> {
                    val hits = Catalogue.data.search("qq", str("query"))
                    val num = p.get("num_per_page")?.asInt ?: 20
                    val page = p.get("page_num")?.asInt ?: 1
                    ok(mapOf("body" to mapOf("song" to mapOf(
                        "totalnum" to hits.size, "list" to hits.drop((page - 1) * num).take(num).map { it.qqJson() },
                    ))))
                }
                "vkey.GetVkeyServer.CgiGetVkey" -> vkey(req, str("songmid"), str("filename"), str("guid"), str("uin"))
                "music.musicasset.PlaylistBaseRead.GetPlaylistByUin" -> ok(mapOf("v_playlist" to
                    // the user's own lists; 我喜欢 (dirid 201) is not among them
                    Catalogue.data.playlists.filter { it.source == "qq" && it.owner == str("uin") && it.id != "201" }.map {
                        mapOf("tid" to it.id.toLong(), "dirName" to it.name, "songNum" to it.songs.size,
                            "picUrl" to "https://qpic.y.qq.com/music_cover/standin${it.id}.jpg")
                    }))
                "music.srfDissInfo.aiDissInfo.uniform_get_Dissinfo" -> dissInfo(req, str("disstid"), str("dirid"),
                    p.get("song_begin")?.asInt ?: 0, p.get("song_num")?.asInt ?: 1000)
                "music.pf_song_detail_svr.get_song_detail_yqq" -> Catalogue.data.bySourceId("qq", str("song_mid"))
                    ?.let { ok(mapOf("track_info" to it.qqJson() + ("id" to songId(str("song_mid"))))) }
                    ?: mapOf("code" to 2001)
                "music.globalComment.CommentRead.GetNewCommentList" -> comments(str("BizId"), hotOnly = false,
                    p.get("PageNum")?.asInt ?: 0, p.get("PageSize")?.asInt ?: 25)
                "music.globalComment.CommentRead.GetHotCommentList" -> comments(str("BizId"), hotOnly = true,
                    p.get("PageNum")?.asInt ?: 0, p.get("PageSize")?.asInt ?: 15)
                "QQConnectLogin.LoginServer.QQLogin" ->
                    (req.standIn.state.remove("qq.code.${str("code")}") as String?)?.let { credential(req, it) }
                        ?: mapOf("code" to 20271, "msg" to "授权码无效")
                "music.login.LoginServer.SendPhoneAuthCode" -> sendSms(req, str("phoneNo"))
                "music.login.LoginServer.Login" ->
                    if (str("loginType") == "2") refresh(req, str("refresh_key"), str("str_musicid"))
                    else smsLogin(req, str("phoneNo"), str("code"))
                else -> mapOf("code" to 500001, "msg" to "stand-in has no $module.$method")
            }
        }
        return json(out)
    }

    private fun ok(data: Any) = mapOf("code" to 0, "data" to data)

    /** The stand-in QQ user a cookie names, or null when it names none (no login, or a musickey never issued). */
    private fun userOf(req: Req): CUser? {
        val c = req.cookies
        val uin = (c["musicid"] ?: c["uin"])?.removePrefix("o")?.trimStart('0') ?: return null
        val user = Catalogue.data.user("qq", uin) ?: return null
        val key = c["musickey"]?.takeIf { it.isNotBlank() } ?: return null
        return user.takeIf { req.standIn.state["qq.musickey.$key"] == uin || cookieMap(it.cookie.orEmpty())["musickey"] == key }
    }

    private fun vkey(req: Req, mid: String, filename: String, guid: String, uin: String): Map<String, Any> {
        // a musickey that names no user is a stale credential: QQ answers 1000 (登录态失效)
        if (req.cookies["musickey"] != null && userOf(req) == null) return mapOf("code" to 1000, "msg" to "登录态失效")
        val song = Catalogue.data.bySourceId("qq", mid)
        val query = "?guid=$guid&vkey=${UUID.randomUUID().toString().replace("-", "")}&uin=$uin&fromtag=66"
        val purl = if (song?.playableOn("qq") == true) filename.substringBeforeLast('.') + ".wav" + query else ""
        val preview = if (song != null && purl.isEmpty()) "RS02$mid.wav$query" else ""
        return ok(mapOf(
            "sip" to listOf(STREAM, "http://isure.stream.qqmusic.qq.com/"),
            "midurlinfo" to listOf(mapOf("songmid" to mid, "filename" to filename, "purl" to purl, "opi30surl" to preview, "wifiurl" to "")),
        ))
    }

    private fun dissInfo(req: Req, disstid: String, dirid: String, begin: Int, num: Int): Map<String, Any> {
        // 我喜欢 is private: it is the signed-in user's dirid 201
        val list = if (dirid == "201") {
            val user = userOf(req) ?: return mapOf("code" to 1000, "msg" to "未登录")
            Catalogue.data.playlists.firstOrNull { it.source == "qq" && it.id == "201" && it.owner == user.id }
        } else Catalogue.data.playlist("qq", disstid)
        list ?: return mapOf("code" to 4000, "msg" to "歌单不存在")
        return ok(mapOf(
            "dirinfo" to mapOf("title" to list.name, "name" to list.creator.orEmpty(), "songnum" to list.songs.size),
            "songlist" to list.songs.drop(begin).take(num).map { Catalogue.data.song(it).qqJson() },
        ))
    }

    private fun comments(bizId: String, hotOnly: Boolean, page: Int, size: Int): Map<String, Any> {
        val song = Catalogue.data.songs.firstOrNull { s -> s.ids["qq"]?.let { songId(it).toString() } == bizId }
            ?: return mapOf("code" to 10000, "msg" to "歌曲不存在")
        val all = Catalogue.data.comments.filter { it.source == "qq" && it.song == song.key && (!hotOnly || it.hot) }
            .sortedByDescending { if (hotOnly) it.likedCount.toLong() else it.time }
        return ok(mapOf("CommentList" to mapOf(
            "Total" to all.size,
            "Comments" to all.drop(page * size).take(size).map {
                mapOf("CmId" to it.id, "SeqNo" to it.id, "Nick" to it.user, "Avatar" to "https://thirdqq.qlogo.cn/standin/${it.userId}.jpg",
                    "Content" to it.content, "PraiseNum" to it.likedCount, "PubTime" to it.time / 1000)
            },
        )))
    }

    // ── lyrics and search by query string ──

    private fun lyric(req: Req): MockResponse {
        val song = Catalogue.data.bySourceId("qq", req.param("songmid").orEmpty())
            ?: return json(mapOf("retcode" to -1901, "code" to -1901, "subcode" to -1901))
        return json(mapOf("retcode" to 0, "code" to 0, "subcode" to 0, "lyric" to song.lrc.orEmpty(), "trans" to song.tlrc.orEmpty()))
    }

    /** Answers in JSONP, as format=jsonp (the first format in the app's query) asks. */
    private fun smartbox(req: Req): MockResponse {
        val hits = Catalogue.data.search("qq", req.param("key").orEmpty())
        val items = hits.map { mapOf("id" to songId(it.ids.getValue("qq")).toString(), "mid" to it.ids.getValue("qq"), "name" to it.title, "singer" to it.artist) }
        val body = com.google.gson.Gson().toJson(mapOf("code" to 0, "data" to mapOf("song" to mapOf("count" to items.size, "itemlist" to items))))
        return text("callback($body)", "application/javascript; charset=utf-8")
    }

    private fun soso(req: Req): MockResponse {
        val hits = Catalogue.data.search("qq", req.param("w").orEmpty())
        val n = req.param("n")?.toIntOrNull() ?: 20
        val p = req.param("p")?.toIntOrNull() ?: 1
        return json(mapOf("code" to 0, "data" to mapOf("song" to mapOf(
            "totalnum" to hits.size, "list" to hits.drop((p - 1) * n).take(n).map { it.qqJson() },
        ))))
    }

    // ── sign-in ──

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun qrShow(req: Req): MockResponse {
        val qrsig = newToken()
        req.standIn.state["qq.qr.$qrsig"] = 0
        return MockResponse().setHeader("Content-Type", "image/png")
            .addHeader("Set-Cookie", "qrsig=$qrsig; Path=/; Domain=ptlogin2.qq.com")
            .setBody(okio.Buffer().write(Media.png(qrsig.hashCode())))
    }

    private fun qrLogin(req: Req): MockResponse {
        val qrsig = req.cookies["qrsig"].orEmpty()
        val polls = req.standIn.state["qq.qr.$qrsig"] as Int?
        if (polls == null || req.param("ptqrtoken") != hash33(qrsig).toString()) {
            return text("ptuiCB('65','0','','0','二维码已失效。', '')")
        }
        req.standIn.state["qq.qr.$qrsig"] = polls + 1
        return when (polls) {
            0 -> text("ptuiCB('66','0','','0','二维码未失效。', '')")
            1 -> text("ptuiCB('67','0','','0','二维码认证中。', '')")
            else -> {
                req.standIn.state.remove("qq.qr.$qrsig")
                val user = Catalogue.data.users.first { it.source == "qq" }
                val sigx = newToken()
                req.standIn.state["qq.sigx.$sigx"] = user.id
                val url = "https://ssl.ptlogin2.graph.qq.com/check_sig?pttype=1&uin=${user.id}&service=ptqrlogin&nodirect=0" +
                    "&ptsigx=$sigx&s_url=https%3A%2F%2Fgraph.qq.com%2Foauth2.0%2Flogin_jump&f_url=&ptlang=2052&ptredirect=100" +
                    "&aid=716027609&daid=383&j_later=0&low_login_hour=0&regmaster=0&pt_login_type=3&pt_aid=0&pt_aaid=16&pt_light=0&pt_3rd_aid=100497308"
                text("ptuiCB('0','0','$url','0','登录成功！', '${user.nickname}')")
                    .addHeader("Set-Cookie", "pt2gguin=o00${user.id}; Path=/; Domain=qq.com")
                    .addHeader("Set-Cookie", "superuin=o00${user.id}; Path=/; Domain=ptlogin2.qq.com")
            }
        }
    }

    private fun checkSig(req: Req): MockResponse {
        val uin = req.standIn.state.remove("qq.sigx.${req.param("ptsigx")}") as String?
        if (uin == null || uin != req.param("uin")) return text("登录态校验失败")
        val pskey = newToken()
        req.standIn.state["qq.pskey.$pskey"] = uin
        return MockResponse().setResponseCode(302).setHeader("Location", req.param("s_url").orEmpty())
            .addHeader("Set-Cookie", "p_skey=$pskey; Path=/; Domain=graph.qq.com")
            .addHeader("Set-Cookie", "p_uin=o00$uin; Path=/; Domain=graph.qq.com")
    }

    private fun authorize(req: Req): MockResponse {
        val pskey = req.cookies["p_skey"].orEmpty()
        val uin = req.standIn.state["qq.pskey.$pskey"] as String?
        if (uin == null || req.param("g_tk") != hash33(pskey, 5381).toString() || req.param("client_id") != "100497308") {
            return json(mapOf("ret" to 100013, "msg" to "access token is illegal"))
        }
        val code = newToken()
        req.standIn.state["qq.code.$code"] = uin
        return MockResponse().setResponseCode(302)
            .setHeader("Location", req.param("redirect_uri").orEmpty() + "&code=$code&state=${req.param("state")}")
    }

    private fun sendSms(req: Req, phone: String): Map<String, Any> {
        Catalogue.data.users.firstOrNull { it.source == "qq" && it.phone == phone }
            ?: return mapOf("code" to 20272, "msg" to "手机号未绑定 QQ 音乐账号")
        val code = (100000..999999).random().toString()
        req.standIn.state["qq.sms.$phone"] = code
        println("[stand-in] QQ 音乐短信验证码 $phone: $code")
        return mapOf("code" to 0, "data" to emptyMap<String, Any>())
    }

    private fun smsLogin(req: Req, phone: String, code: String): Map<String, Any> {
        val user = Catalogue.data.users.firstOrNull { it.source == "qq" && it.phone == phone }
        if (user == null || code.isBlank() || req.standIn.state.remove("qq.sms.$phone", code).not()) {
            return mapOf("code" to 20271, "msg" to "验证码错误或已过期")
        }
        return credential(req, user.id)
    }

    private fun refresh(req: Req, refreshKey: String, musicid: String): Map<String, Any> {
        val uin = req.standIn.state["qq.refresh.$refreshKey"] as String?
        if (uin == null || uin != musicid) return mapOf("code" to 1000, "msg" to "refresh_key 无效")
        req.standIn.state.remove("qq.refresh.$refreshKey")
        return credential(req, uin)
    }

    /** A new musickey and refresh_key for [uin], valid for 3 days from now. */
    private fun credential(req: Req, uin: String): Map<String, Any> {
        val user = Catalogue.data.user("qq", uin)!!
        val musickey = "Q_H_L_standin" + newToken()
        val refreshKey = newToken()
        req.standIn.state["qq.musickey.$musickey"] = uin
        req.standIn.state["qq.refresh.$refreshKey"] = uin
        val now = System.currentTimeMillis() / 1000
        return ok(mapOf(
            "musicid" to uin.toLong(), "str_musicid" to uin, "musickey" to musickey, "refresh_key" to refreshKey,
            "openid" to user.openid.orEmpty(), "access_token" to newToken(), "refresh_token" to newToken(),
            "unionid" to "", "encryptUin" to "standin$uin", "musickeyCreateTime" to now, "keyExpiresIn" to 259200,
            "expired_at" to now + 259200,
        ))
    }
}
