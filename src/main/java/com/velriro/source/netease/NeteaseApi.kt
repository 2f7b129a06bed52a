/*
 * Declares Retrofit suspend calls, each sending its arguments as query parameters and returning a
 * typed response body.
 */
package com.velriro.source.netease

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 网易云音乐 Retrofit2 接口
 */
interface NeteaseApi {

    /**
     * Phone and password go as query parameters even on this POST; the country code defaults to
     * 86.
     */
    @POST("login/cellphone")
    suspend fun login(
        @Query("phone") phone: String,
        @Query("password") password: String,
        @Query("countrycode") countrycode: String = "86",
    ): LoginResponse

    /**
     * Retrofit leaves a null cookie out of the query, so the call goes without one.
     */
    @GET("user/playlist")
    suspend fun userPlaylist(
        @Query("uid") uid: String,
        @Query("cookie") cookie: String? = null,
    ): UserPlaylistResponse

    @GET("playlist/detail")
    suspend fun playlistDetail(
        @Query("id") id: String,
        @Query("cookie") cookie: String? = null,
    ): PlaylistDetailResponse

    /**
     * The defaults ask for the first 30 results of type 1, and offset moves through later pages.
     */
    @GET("search")
    suspend fun search(
        @Query("keywords") keywords: String,
        @Query("type") type: Int = 1,
        @Query("limit") limit: Int = 30,
        @Query("offset") offset: Int = 0,
    ): SearchResponse

    @GET("song/url")
    suspend fun songUrl(
        @Query("id") id: String,
        @Query("br") br: Int = 320000,
    ): SongUrlResponse

    @GET("lyric")
    suspend fun lyric(
        @Query("id") id: String,
    ): LyricResponse

}
