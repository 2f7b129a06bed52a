/*
 * Shows the artist screen for the id stored in a back-stack entry, wiring its back and album
 * callbacks to the NavHostController.
 */
package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.entity.ArtistScreen

class ArtistRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val artistId = entry.arguments?.getString("artistId") ?: ""
        // onNavigateToAlbum uses only its first argument, the album id, and ignores the second.
        ArtistScreen(
            artistId = artistId,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToAlbum = { albumId, _ -> navController.navigate(Destinations.album(albumId)) },
        )
    }
}
