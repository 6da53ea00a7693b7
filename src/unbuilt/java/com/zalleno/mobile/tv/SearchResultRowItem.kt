/*
 * Lays out one row of titles as poster cards cardWidth wide and gap apart. A card is focused only
 * when results hold focus, resultRow equals this row's index and resultColumn equals the card's
 * position in the row.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

import com.zalleno.mobile.data.Title

@Composable
fun LazyItemScope.SearchResultRowItem(
    items: List<List<Title>>,
    gap: Dp,
    cardWidth: Dp,
    controller: SearchController,
    index: Int
) {
    val row = items[index]
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top
    ) {
        // Column numbers restart at zero in each row, so the third card of row 2 matches resultRow
        // 2 and resultColumn 2.
        row.forEachIndexed { columnIndex, title ->
            PosterCard(
                title = title,
                posterWidth = cardWidth,
                focused = controller.section == SearchSection.RESULTS && controller.resultRow == index &&
                    controller.resultColumn == columnIndex,
                showTitle = true,
            )
        }
    }
}
