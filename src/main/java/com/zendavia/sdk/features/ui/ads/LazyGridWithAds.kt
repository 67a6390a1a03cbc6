/*
 * Lays out a vertical lazy grid that mixes ad slots in among the caller's items, plus a preview
 * that shows it in use. The grid makes one cell for each item and one for each ad index. A cell
 * whose position is listed in adIndices shows a DisplayAd. Any other cell maps back to an item by
 * subtracting the number of ads at or before its position.
 */
package com.zendavia.sdk.features.ui.ads

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zendavia.sdk.features.ui.theme.MyDevices

/**
 * Every grid option other than items, adIndices and itemContent is passed unchanged to
 * LazyVerticalGrid.
 */
@Composable
fun <T> LazyGridWithAds(
    /**
     * Ordered items to render.
     */
    items: List<T>,

    /**
     * Position of the ads in the MIXED list.
     * If empty, no ads appear.
     */
    adIndices: List<Int>,

    modifier: Modifier = Modifier,

    /**
     * Number of columns or adaptive width.
     */
    cells: GridCells = GridCells.Fixed(2),

    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical =
        if (!reverseLayout)
            Arrangement.Top
        else
            Arrangement.Bottom,

    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,

    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    userScrollEnabled: Boolean = true,

    /**
     * How to render each *non-ad* item.
     * Receives the original item.
     */
    itemContent: @Composable (item: T) -> Unit,
) {
    // Each ad index adds one cell, so 20 items and 5 ads give 25 cells.
    val totalCount = items.size + adIndices.size

    LazyVerticalGrid(
        columns = cells,
        modifier = modifier,
        contentPadding = contentPadding,
        reverseLayout = reverseLayout,
        verticalArrangement = verticalArrangement,
        horizontalArrangement = horizontalArrangement,
        flingBehavior = flingBehavior,
        userScrollEnabled = userScrollEnabled,
    ) {
        items(totalCount) { mixedIndex ->
            // Ads at or before this mixed index
            val adsSoFar = remember(adIndices) {
                // Cached per cell and recomputed only when adIndices changes; with ads at 2, 5, 8,
                // 12 and 15, cell 6 counts 2 and 5, so adsSoFar is 2.
                adIndices.count { it <= mixedIndex }
            }

            // Every ad cell uses the same ad unit name and takes one grid cell, like any item.
            if (adIndices.contains(mixedIndex)) {
                DisplayAd(
                    "Small_Bidder_AdUnits",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                )
            } else {
                // shift index back by number of ads before
                val originalIndex = mixedIndex - adsSoFar
                // Cell 6 maps to item 4 (6 - 2). With 3 items and adIndices [10], cell 3 maps to
                // index 3, so this check leaves that cell empty.
                if (originalIndex < items.size) {
                    itemContent(items[originalIndex])
                }
            }
        }
    }
}

// Preview
@MyDevices
@Composable
private fun ExampleUsage() {

    val items = List(20) { "Item $it" }
    // These positions index the mixed grid, so the last cell, 24, maps to item 24 - 5 = 19.
    val adPositions = listOf(2, 5, 8, 12, 15)

    LazyGridWithAds(
        items = items,
        adIndices = adPositions,
        modifier = Modifier.fillMaxSize(),
        cells = GridCells.Fixed(2),
        contentPadding = PaddingValues(16.dp),
        itemContent = { item ->
            ItemCard(
                text = "$item Hello!"
            )
        }
    )
}

/**
 * Black card with white text that fills the cell width; only the preview uses it.
 */
@Composable
private fun ItemCard(text: String) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black
        )
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(8.dp),
            color = Color.White
        )
    }
}
