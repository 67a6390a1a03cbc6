/*
 * Renders a horizontally scrolling lazy row that mixes ad slots in among the caller's items. The
 * row has one position per item plus one per entry in adIndices. A position listed in adIndices
 * shows a DisplayAd. Any other position maps back to an item by subtracting the number of ad
 * positions at or before it. A preview feeds twenty strings and five ad positions through a simple
 * card renderer.
 */
package com.zendavia.sdk.features.ui.ads

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zendavia.sdk.features.ui.theme.MyDevices

/**
 * adIndices are positions in the combined row, not indices into items. State, padding, arrangement
 * and fling settings pass straight through to LazyRow.
 */
@Composable
fun <T> LazyRowWithAds(
    items: List<T>,
    adIndices: List<Int>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    state: LazyListState = rememberLazyListState(),
    horizontalArrangement: Arrangement.Horizontal =
        if (!reverseLayout) Arrangement.Start else Arrangement.End,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    userScrollEnabled: Boolean = true,
    itemContent: @Composable (item: T) -> Unit,
) {
    // Calculate the total count including ads
    val totalCount = items.size + adIndices.size

    LazyRow(
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        reverseLayout = reverseLayout,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment,
        flingBehavior = flingBehavior,
        userScrollEnabled = userScrollEnabled
    ) {
        items(count = totalCount) { index ->
            // Count how many ads are placed at or before this position
            val adsBefore = remember(adIndices) {
                // Example with ads at 2, 5, 8, 12 and 15: position 6 has two ads at or before it
                // (2 and 5), so it shows item 4.
                adIndices.count { it <= index }
            }
            // Check if this is an ad position
            val isAdPosition = adIndices.contains(index)
            if (isAdPosition) {
                // The ad slot uses the same 100dp width and 16dp padding as ItemCard, so ads and
                // items line up in size.
                DisplayAd(
                    placement = "Small_Bidder_AdUnits",
                    modifier = Modifier
                        .width(100.dp)
                        .padding(16.dp),
                )
            } else {
                // This is a regular item
                // Calculate the actual index in the items list
                val actualIndex = index - adsBefore
                // Duplicate ad positions, or ad positions beyond the row's length, add trailing
                // positions whose computed index passes the end of items. Those positions render
                // nothing.
                if (actualIndex < items.size) {
                    itemContent(items[actualIndex])
                }
            }
        }
    }
}

// Example usage with a card item
@MyDevices
@Composable
private fun ExampleUsage() {
    // Sample data
    val items = List(20) { "Item $it" }
    // Twenty items and five ads give 25 positions. After the last ad at 15, positions 16 to 24
    // show items 11 to 19.
    val adIndices = listOf(2, 5, 8, 12, 15)
    LazyRowWithAds(
        items = items,
        adIndices = adIndices,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
    ) { item ->
        ItemCard(item)
    }
}

/**
 * A fixed-width black card with the item text in white.
 */
@Composable
private fun ItemCard(item: String) {
    Card(
        modifier = Modifier
            .width(100.dp)
            .padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black)
    ) {
        Text(
            text = item,
            modifier = Modifier.padding(8.dp),
            color = Color.White
        )
    }
}
