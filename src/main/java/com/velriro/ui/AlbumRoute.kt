/*
 * Reads the album id from a back-stack entry and shows the album screen, turning its back, artist
 * and now-playing callbacks into calls on the shared NavHostController.
 */
package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.entity.AlbumScreen

class AlbumRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing argument bundle or key yields an empty id instead of null, and the screen
        // still opens.
        val albumId = entry.arguments?.getString("albumId") ?: ""
        AlbumScreen(
            albumId = albumId,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToArtist = { artistId, _ -> navController.navigate(Destinations.artist(artistId)) },
            onNavigateToNowPlaying = { navController.navigate("nowplaying") },
        )
    }
}
