package com.velriro.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.CategoryChipsItem(vm: DiscoverViewModel, state: State<DiscoverUiState>) {
    // Reading state.value here recomposes this item whenever the UI state changes.
    val s = state.value
    CategoryChips(s.categories, s.selectedCategory, vm::selectCategory)
}
