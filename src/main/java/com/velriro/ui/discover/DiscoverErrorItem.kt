/*
 * Shows the error message as a list item whose retry button refreshes the view model.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.DiscoverErrorItem(msg: String, model: DiscoverViewModel) {
    // Remembered per model, so the retry callback stays the same reference across recompositions.
    val onRetry = remember(model) { model::refresh }
    ErrorHint(error = msg, onRetry = onRetry)
}
