/*
 * Draws the discover screen's horizontal row of category chips from view-model state. The item
 * entry reads the current categories and selection, and the row puts the "全部" label in front of
 * them. Each chip checks itself against the selection and sends taps back, turning the "全部" label
 * into an empty string.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.pressable

@Composable
fun LazyItemScope.CategoryChipsItem(vm: DiscoverViewModel, state: State<DiscoverUiState>) {
    val s = state.value
    // The method reference sends each tap straight to selectCategory, and a blank selectedCategory
    // makes the "全部" chip the highlighted one.
    CategoryChips(s.categories, s.selectedCategory, vm::selectCategory)
}

/** 广场分类条：“全部”在最前，其后是接口给出的分类。 */
@Composable
internal fun CategoryChips(categories: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Example: categories [A, B] give items [全部, A, B], so index 0 is always the "全部" chip and the
    // row has categories.size + 1 chips.
    val items = listOf("全部") + categories
    LazyRow(
        contentPadding = PaddingValues(horizontal = UiTokens.spaceL, vertical = UiTokens.spaceS),
        horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS),
    ) {
        // The label is the key, so the category names must be distinct.
        items(
            items.size,
            key = CategoryChipsKey({ it }, items),
            contentType = CategoryChipsContentType(CategoryChipsNoContentType, items),
        ) { i -> CategoryChip(items, i, selected, onSelect) }
    }
}

@Composable
private fun LazyItemScope.CategoryChip(
    items: List<String>, i: Int,
    selected: String,
    onSelect: (String) -> Unit,
) {
    val s = items[i]
    // A blank selection counts as "全部", so both "" and "  " highlight the first chip.
    val active = (if (selected.isBlank()) "全部" else selected) == s
    val shape = CircleShape
    val bg = if (active) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
    // Keyed on onSelect and the label, so the same click lambda is reused across recompositions
    // until either of them changes.
    val onClick = remember(onSelect, s) {
        {
            // “全部”以空串回传
            onSelect(if (s == "全部") "" else s)
        }
    }
    // Clip comes before background so the fill takes the circle shape. Padding is applied after
    // pressable, so the tap area covers the whole padded chip.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .pressable(0.94f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(
            text = s,
            style = MaterialTheme.typography.labelMedium,
            color = if (active) MaterialTheme.colorScheme.onPrimary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}
