/*
 * Reads source id, playlist id and name from a back-stack entry and shows the playlist detail
 * screen, mapping its callbacks to a pop or to pushes of the now-playing, login, artist and album
 * routes.
 */
package com.velriro.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.library.PlaylistDetailScreen

class PlaylistDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Absent ids become empty strings.
        val sourceId = entry.arguments?.getString("sourceId") ?: ""
        val playlistId = entry.arguments?.getString("playlistId") ?: ""
        // Only the name is percent-decoded, so a stored "Road%20Trip" is shown as "Road Trip"; the
        // two ids are passed on exactly as stored.
        val playlistName = Uri.decode(
            entry.arguments?.getString("playlistName") ?: ""
        )
        PlaylistDetailScreen(
            sourceId = sourceId,
            playlistId = playlistId,
            playlistName = playlistName,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToNowPlaying = { navController.navigate("nowplaying") },
            onNavigateToNeteaseLogin = { navController.navigate("neteaselogin") },
            onNavigateToArtist = { artistId -> navController.navigate(Destinations.artist(artistId)) },
            onNavigateToAlbum = { albumId -> navController.navigate(Destinations.album(albumId)) }
        )
    }
}
