package com.velriro.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class WeakToggleItem(private val weakCount: Int, private val vm: SearchViewModel) :
    @Composable
    LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The toggle flips vm.showWeak as it is at click time, not the showWeak read here.
        val showWeak = vm.showWeak
        WeakResultsToggle(
            weakCount = weakCount,
            showWeak = showWeak,
            onToggle = { vm.showWeak = !vm.showWeak })
    }

}
