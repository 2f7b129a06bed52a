/*
 * Hosts NeteaseLoginScreen with both its back and home callbacks popping the stack once, so a
 * finished login returns to whichever screen opened it, not to a separate home route.
 */
package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.login.NeteaseLoginScreen

class NeteaseLoginRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        NeteaseLoginScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToHome = { navController.popBackStack() },
        )
    }
}
