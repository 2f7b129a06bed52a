package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velriro.ui.login.LoginScreen

internal class LoginRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both back and done pop the stack, so login always returns to the screen that opened it.
        // The callbacks are remembered per navController.
        LoginScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onDone = remember(navController) { { navController.popBackStack() } },
        )
    }
}
