package com.velriro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velriro.ui.comments.CommentsScreen

/** 评论路由内容：返回时出栈，需要登录时跳转到网易云登录页。 */
internal class CommentsRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The callbacks are remembered per navController, so each recomposition passes the same
        // lambda instances to CommentsScreen. "neteaselogin" is also a route without the bottom
        // nav.
        CommentsScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onNeteaseLogin = remember(navController) { { navController.navigate("neteaselogin") } },
        )
    }
}
