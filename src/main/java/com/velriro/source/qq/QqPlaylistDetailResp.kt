/*
 * Wraps a single optional req_0 entry, so songs are reached through req_0, then data, then
 * songlist, and each step may be null.
 */
package com.velriro.source.qq

data class QqPlaylistDetailResp(val req_0: QqPlaylistDetailReq0? = null)
