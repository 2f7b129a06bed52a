/*
 * Hosts PhoneLoginScreen; onNavigateToHome does the same single popBackStack as onNavigateBack, so
 * a completed login lands on the screen beneath it in the stack.
 */
package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velriro.ui.login.PhoneLoginScreen

class PhoneLoginRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        PhoneLoginScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToHome = { navController.popBackStack() },
        )
    }
}
