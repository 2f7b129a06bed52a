/*
 * Walks QqLoginManager through QR login and SMS login against StandIn, then through credential
 * renewal. Each poll of the QR signature advances one state, and the last poll's uin and ptsigx
 * feed authorize. SMS codes are read from StandIn.state. The result's refresh data and expiry go
 * into an Account, which is used to test isCredentialExpired and refreshCredential.
 */
package com.velriro.source.qq

import android.app.Application
import com.velriro.di.AppModule_ProvidePlainOkHttpFactory
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.stubs.StandIn
import com.velriro.ui.login.QqLoginManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QqLoginTest {
    private val standIn = StandIn.install()
    private val login = QqLoginManager(AppModule_ProvidePlainOkHttpFactory.providePlainOkHttp())

    @Test
    fun qrLoginCompletes() = runBlocking {
        // Bytes 1 to 3 of a PNG file are the letters PNG.
        val (png, qrsig) = login.getQrCode()
        assertEquals("PNG", String(png, 1, 3))
        // Three polls come back in order: SCANNED, CONFIRMED, DONE; the DONE poll carries uin and
        // ptsigx.
        val polls = List(3) { login.poll(qrsig) }
        assertEquals(listOf("SCANNED", "CONFIRMED", "DONE"), polls.map { it.status })

        val result = login.authorize(polls.last().uin!!, polls.last().ptsigx!!)
        assertEquals("DONE", result.status)
        assertEquals("20002", result.musicid)
        // The cookie must carry the returned musickey and a p_skey.
        assertTrue(result.cookie, "musickey=${result.musickey}" in result.cookie && "p_skey=" in result.cookie)
    }

    @Test
    fun smsLoginCompletesAndAnExpiredCredentialRenews() = runBlocking {
        val phone = "13900000000"
        assertEquals("SENT", login.sendAuthCode(phone).status)
        // A wrong code gives ERROR; the real code is then read from StandIn.state.
        assertEquals("ERROR", login.phoneLogin(phone, "000000").status)
        val result = login.phoneLogin(phone, standIn.state["qq.sms.$phone"] as String)
        assertEquals("DONE", result.status)

        val account = Account(
            MusicSourceType.QQ, result.musicid, cookie = result.cookie, refreshKey = result.refreshKey,
            refreshToken = result.refreshToken, credentialExpiresAt = result.expiresAt,
        )
        assertFalse(login.isCredentialExpired(account))
        // credentialExpiresAt is in seconds, so one second before now counts as expired.
        val expired = account.copy(credentialExpiresAt = System.currentTimeMillis() / 1000 - 1)
        assertTrue(login.isCredentialExpired(expired))
        val renewed = login.refreshCredential(expired)
        assertEquals("DONE", renewed.status)
        // Renewal issues a new musickey, and the new cookie carries it.
        assertNotEquals(result.musickey, renewed.musickey)
        assertTrue(renewed.cookie, "musickey=${renewed.musickey}" in renewed.cookie)
        // a refresh_key renews once
        assertEquals("ERROR", login.refreshCredential(expired).status)
    }
}
