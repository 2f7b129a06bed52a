/*
 * Closed set of QR states: Waiting, Scanned and Expired are singletons, Success carries a cookie,
 * and Error and Risk carry a message.
 */
package com.velriro.source.netease

sealed class NeteaseQrStatus {
    object Waiting : NeteaseQrStatus()
    object Scanned : NeteaseQrStatus()
    object Expired : NeteaseQrStatus()
    data class Success(val cookie: String) : NeteaseQrStatus()
    data class Error(val message: String) : NeteaseQrStatus()
    /** 风控拦截，带风控信息 */
    data class Risk(val risk: NeteaseRiskControl, val message: String) : NeteaseQrStatus()
}
