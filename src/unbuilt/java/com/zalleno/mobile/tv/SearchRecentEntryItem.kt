/*
 * Renders the recent entry at index, shown as focused only while results hold focus and the
 * controller's resultRow equals index.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SearchRecentEntryItem(items: List<String>, controller: SearchController, index: Int) {
    val entry = items[index]
    RecentEntry(entry, controller.section == SearchSection.RESULTS && controller.resultRow == index)
}
