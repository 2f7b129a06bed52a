/*
 * Shows a retry hint in a lazy list, with a loading message when no error is set; retry reloads
 * the square from the start.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.ErrorHintItem(vm: DiscoverViewModel, state: State<DiscoverUiState>) {
    ErrorHint(error = state.value.error ?: "歌单还在加载…", onRetry = { vm.loadSquare(reset = true) })
}
