/*
 * Shows the discover screen and turns its back, playlist and now-playing callbacks into calls on
 * the NavHostController; the back-stack entry is accepted but no arguments are read from it.
 */
package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.discover.DiscoverScreen

class DiscoverRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A playlist pick forwards source id, playlist id and name unchanged to
        // Destinations.playlist.
        DiscoverScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToPlaylist = { sid, pid, name ->
                navController.navigate(Destinations.playlist(sid, pid, name))
            },
            onNavigateToNowPlaying = { navController.navigate("nowplaying") },
        )
    }
}
