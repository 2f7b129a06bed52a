package com.velriro.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.velriro.ui.nowplaying.NowPlayingScreen
import com.velriro.ui.search.SearchScreen

/**
 * AppRoot 的 Scaffold 内容：按当前路由决定内边距并承载 NavHost。
 */
internal class AppRootContent(
    private val route: String?,
    private val navController: NavHostController,
    private val bgPath: State<String>,
    private val vm: MainViewModel,
) {
    /**
     * The route is fixed when this object is built, so the padding choice changes only when a new
     * instance is made for a new route. On "nowplaying" the Scaffold padding is dropped so the
     * player draws edge to edge.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // 播放器页全屏，不使用外层内边距
            val pad = if (route == "nowplaying") PaddingValues(0.dp) else padding
            // These fades apply to every destination that sets none of its own. "nowplaying"
            // replaces them with a slide from a quarter of its height plus a fade.
            // startDestination must name a route registered below.
            NavHost(
                navController = navController,
                startDestination = "library",
                modifier = Modifier.padding(pad),
                enterTransition = { fadeIn(tween(260, easing = FastOutSlowInEasing)) },
                exitTransition = { fadeOut(tween(160)) },
                popEnterTransition = { fadeIn(tween(260, easing = FastOutSlowInEasing)) },
                popExitTransition = { fadeOut(tween(160)) },
            ) {
                // This is the start destination, so renaming or removing this route breaks the
                // NavHost's startDestination.
                composable("library", libraryContent(navController, bgPath))
                composable(
                    route = "source/{sourceId}",
                    arguments = listOf(navArgument("sourceId") { type = NavType.StringType }),
                    content = sourceContent(navController, bgPath),
                )
                composable("settings", settingsContent(navController, bgPath))
                // 播放器：从底部滑入
                composable(
                    route = "nowplaying",
                    enterTransition = {
                        slideInVertically(
                            initialOffsetY = { it / 4 },
                        ) + fadeIn(animationSpec = tween(260))
                    },
                    exitTransition = {
                        slideOutVertically(
                            targetOffsetY = { it / 4 },
                        ) + fadeOut(animationSpec = tween(200))
                    },
                    content = {
                        NowPlayingScreen(
                            onBack = { navController.popBackStack() },
                            onCoverSeedChange = { vm.updateCoverSeed(it) },
                            onOpenComments = { song ->
                                val originSrc = song.extra["originSource"] as String?
                                    ?: song.source.id
                                navController.navigate(
                                    Destinations.comments(
                                        song.id, originSrc, song.title, song.artist,
                                    ),
                                )
                            },
                            onOpenArtist = { song ->
                                song.entityId("arId")?.let { artistId ->
                                    navController.navigate(Destinations.artist(artistId))
                                }
                            },
                            onOpenAlbum = { song ->
                                song.entityId("alId")?.let { albumId ->
                                    navController.navigate(Destinations.album(albumId))
                                }
                            },
                        )
                    },
                )
                // Reached from the player. sourceId is the song's extra["originSource"] when
                // present, otherwise song.source.id. Title and artist each travel as one path
                // segment, so a value containing "/" must be encoded before navigating, or the
                // route will not match.
                composable(
                    route = "comments/{songId}/{sourceId}/{title}/{artist}",
                    arguments = listOf(
                        navArgument("songId") { type = NavType.StringType },
                        navArgument("sourceId") { type = NavType.StringType },
                        navArgument("title") { type = NavType.StringType },
                        navArgument("artist") { type = NavType.StringType },
                    ),
                    content = commentsContent(navController),
                )
                // 登录
                composable(
                    route = "login",
                    content = loginContent(navController),
                )
                // 手机号登录
                composable(route = "phonelogin", content = phoneLoginContent(navController))
                // 网易云账号登录
                composable("neteaselogin", neteaseLoginContent(navController))
                // playlistName is also a single path segment, so it follows the same "/" rule as
                // the comments route.
                composable(
                    route = "playlist/{sourceId}/{playlistId}/{playlistName}",
                    arguments = listOf(
                        navArgument("sourceId") { type = NavType.StringType },
                        navArgument("playlistId") { type = NavType.StringType },
                        navArgument("playlistName") { type = NavType.StringType },
                    ),
                    content = playlistContent(navController),
                )
                // The player navigates here only when the song has an "arId" entity id. Without
                // one, the tap does nothing.
                composable(
                    route = "artist/{artistId}",
                    arguments = listOf(
                        navArgument("artistId") { type = NavType.StringType },
                    ),
                    content = artistContent(navController),
                )
                // Follows the same rule as the artist route, keyed on "alId".
                composable(
                    route = "album/{albumId}",
                    arguments = listOf(
                        navArgument("albumId") { type = NavType.StringType },
                    ),
                    content = albumContent(navController),
                )
                composable(
                    route = "discover",
                    content = discoverContent(navController),
                )
                // 按音源搜索
                composable(
                    route = "search/{sourceId}",
                    arguments = listOf(
                        navArgument("sourceId") { type = NavType.StringType; defaultValue = "" },
                    ),
                    content = {
                        SearchScreen(
                            sourceId = {it.arguments?.getString("sourceId") ?: ""}(),
                            onBack = { navController.popBackStack() },
                            onOpenNowPlaying = { navController.navigate("nowplaying") },
                        )
                    },
                )
            }
    }

}
