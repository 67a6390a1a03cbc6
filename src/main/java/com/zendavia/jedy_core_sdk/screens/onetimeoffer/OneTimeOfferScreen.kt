/*
 * Renders a full-screen, one-time discount offer in Jetpack Compose: a header with a close button,
 * a countdown, a two-column feature comparison list, old and new prices, and a purchase button.
 * OneTimeOfferPage is the public entry point and owns the layout, handing the header to
 * OneTimeHeader and each feature row to FeatureItem. It passes each row's index so rows alternate
 * their styling. No state is kept here: all data arrives as parameters, and user actions leave
 * only through the close and purchase callbacks. The isLoading flag disables the purchase button
 * and swaps its label for a spinner, and all colors are read from LocalColors during composition.
 */
package com.zendavia.jedy_core_sdk.screens.onetimeoffer

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.zendavia.jedy_core_sdk.R
import com.zendavia.sdk.features.data.models.OfferFeature
import com.zendavia.sdk.features.ui.theme.JedyThemeSurface
import com.zendavia.sdk.features.ui.theme.LocalColors
import com.zendavia.sdk.features.ui.theme.MyDevices

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * timeLeft and both prices are shown exactly as given, so the caller formats them and recomposes
 * with a new timeLeft to move the countdown. features is a PersistentList, so the list cannot
 * change behind the composable's back.
 */
@Composable
fun OneTimeOfferPage(
    features: PersistentList<OfferFeature>,
    timeLeft: String,
    regularPrice: String,
    discountedPrice: String,
    isLoading: Boolean = false,
    onCloseClick: () -> Unit,
    onPurchaseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because a CompositionLocal can only be read during composition; the drawBehind
    // lambda runs at draw time and cannot call LocalColors.current.
    val primaryColor = LocalColors.current.primaryColor
    // Modifier order matters here. The offer background is painted over the full incoming bounds
    // before the cutout inset is applied. drawBehind then works only inside the inset area. Its
    // rect starts at y = 1 with the default size shrunk by that offset, so it covers everything
    // from the second pixel row down. Only the cutout strip and that one top row show the offer
    // background color.
    Box(
        modifier = modifier
            .background(colorResource(id = R.color.jedy_apps_sdk_offer_shape_background))
            .windowInsetsPadding(WindowInsets.displayCutout)
            .fillMaxSize()
            .drawBehind {
                // Fill everything below the first pixel row with the primary color
                drawRect(
                    topLeft = Offset(0f, 1f),
                    color = primaryColor,
                )
            }
    ) {
        // The header is measured first, and the body Column's fillMaxSize then gets only the
        // height the header leaves.
        Column(modifier = Modifier.fillMaxSize()) {
            OneTimeHeader(onCloseClick = onCloseClick, isLoading = isLoading)
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.jedy_apps_sdk_offer_one_time_page_header_title_text),
                    modifier = Modifier.padding(top = 16.dp),
                    color = LocalColors.current.primaryTextColor,
                    letterSpacing = 0.1.sp,
                    fontSize = 16.sp
                )
                // Shown verbatim in large type, so a string such as "23:59:59" must already be
                // formatted by the caller.
                Text(
                    text = timeLeft,
                    modifier = Modifier.padding(top = 4.dp),
                    color = LocalColors.current.secondaryColor,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Medium
                )
                // uppercase() applies capitals in code, so the string resource can be stored in
                // normal case.
                Text(
                    text = stringResource(id = R.string.jedy_apps_sdk_offer_one_time_page_desc_text).uppercase(),
                    modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                    color = LocalColors.current.primaryTextColor,
                    fontSize = 14.sp,
                    letterSpacing = 0.1.sp,
                )
                // Column headings for the feature list, right-aligned. Basic ends 32dp from the
                // screen edge, and the last icon in a FeatureItem row ends 16 + 16 + 8 = 40dp from
                // it. The headings sit roughly over the two icon columns.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 32.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The 30dp end padding pushes Premium left of Basic, toward the first icon
                    // column.
                    Text(
                        text = stringResource(id = R.string.jedy_apps_sdk_offer_page_feature_premium_text),
                        modifier = Modifier.padding(end = 30.dp),
                        color = LocalColors.current.primaryTextColor,
                        fontSize = 14.sp,
                    )
                    Text(
                        text = stringResource(id = R.string.jedy_apps_sdk_offer_page_feature_basic_text),
                        color = LocalColors.current.primaryTextColor,
                        fontSize = 14.sp,
                    )
                }
                // weight(1f) gives the list only the height left between the headings and the
                // price block. The price block stays pinned at the bottom and extra features
                // scroll. With an empty list this area is simply blank.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // The position index, not any field of the item, decides the stripe styling in
                    // FeatureItem.
                    itemsIndexed(features) { index, item ->
                        FeatureItem(text = item.name, isLocked = item.isLocked, index = index)
                    }
                }
                // navigationBarsPadding keeps the button above the navigation bar, and the 24dp
                // bottom padding adds further space on top of that inset.
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)
                        .navigationBarsPadding(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The regular price is struck through and shown in the secondary text
                        // color, so it reads as replaced by the discounted price beside it.
                        Text(
                            text = regularPrice,
                            modifier = Modifier.padding(end = 12.dp),
                            color = LocalColors.current.secondaryTextColor,
                            textDecoration = TextDecoration.LineThrough,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = discountedPrice,
                            color = LocalColors.current.primaryTextColor,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        text = stringResource(id = R.string.jedy_apps_sdk_offer_one_time_page_desc_second_text),
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                        color = LocalColors.current.secondaryTextColor,
                        letterSpacing = 0.1.sp,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // enabled = !isLoading blocks repeated taps while a purchase is in progress.
                    // The fixed 50dp height keeps the button the same size when its content
                    // switches between text and spinner.
                    Button(
                        onClick = onPurchaseClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LocalColors.current.secondaryColor
                        )
                    ) {
                        // A 24dp spinner replaces the label while loading and fits inside the
                        // fixed 50dp height.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = LocalColors.current.primaryTextColor,
                            )
                        } else {
                            Text(
                                text = stringResource(id = R.string.jedy_apps_sdk_offer_one_time_page_purchase_btn_text).uppercase(),
                                color = LocalColors.current.primaryTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks three layers in a full-width Box. The background image uses ContentScale.FillWidth, so
 * its height follows the image's aspect ratio at the screen width. The close button sits at the
 * top start, and a tinted icon is centered over the background image.
 */
@Composable
private fun OneTimeHeader(
    onCloseClick: () -> Unit,
    isLoading: Boolean,
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.drawable.ic_jedy_apps_sdk_one_time_2_header_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // systemBarsPadding moves the button below the status bar, because the page itself pads
        // only for the display cutout. zIndex(4f) draws it above the centered icon, which is
        // declared later and would otherwise be drawn on top in Box order.
        IconButton(
            onClick = onCloseClick,
            modifier = Modifier
                .systemBarsPadding()
                .padding(start = 8.dp, top = 4.dp)
                .wrapContentSize()
                .align(Alignment.TopStart)
                .zIndex(4f),
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
            )
        }
        // Tinted with the theme's primary color, so one drawable matches any theme.
        Image(
            painter = painterResource(R.drawable.ic_jedy_apps_sdk_one_time_2_header_icon),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center),
            colorFilter = ColorFilter.tint(LocalColors.current.primaryColor),
        )
    }
}

/**
 * One comparison row: the feature name on the left takes the spare width, then two icons. The
 * Premium column always shows a check; the Basic column shows a lock when isLocked is true and a
 * check otherwise.
 */
@Composable
private fun FeatureItem(text: String, isLocked: Boolean, index: Int, modifier: Modifier = Modifier) {
    // Only odd indexes get a fill and a stroke, giving a striped list. Index 0 is plain, 1 is
    // shaded, 2 is plain, and so on.
    val backgroundColor =
        if (index % 2 != 0) LocalColors.current.primaryDarkColor else Color.Transparent
    val borderColor =
        if (index % 2 != 0) LocalColors.current.offerFeatureStroke else Color.Transparent
    // background and border share the 16dp rounded shape, and the padding comes after them, so the
    // 10dp and 16dp gaps fall inside the shaded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(16.dp))
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(16.dp))
            .padding(vertical = 10.dp, horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes a long name wrap instead of pushing the icons off the row. lineHeight
        // equal to fontSize keeps the wrapped lines tight.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = LocalColors.current.primaryTextColor,
            fontSize = 14.sp,
            letterSpacing = 0.1.sp,
            lineHeight = 14.sp
        )
        // Keeps at least 16dp between the name and the icons, even when the text fills its
        // weighted width.
        Spacer(Modifier.width(16.dp))
        Row(
            modifier = Modifier.padding(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Premium column always shows a check. Its 28dp end padding plus the Row's 24dp
            // spacing puts 52dp between the two icons.
            Image(
                painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_check_2),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 28.dp)
                    .size(24.dp),
                colorFilter = ColorFilter.tint(LocalColors.current.secondaryColor)
            )
            // A locked feature shows a lock, tinted with the secondary text color, in the Basic
            // column.
            if (isLocked) {
                Image(
                    painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_lock),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(LocalColors.current.secondaryTextColor),
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_check_2),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(LocalColors.current.secondaryColor),
                )
            }
        }
    }
}

/**
 * Preview with an empty feature list, so the list area renders blank, and no-op callbacks.
 * isLoading keeps its default of false, so the purchase label is shown.
 */
@MyDevices
@Composable
private fun OneTimeOfferPagePreview() {
    JedyThemeSurface {
        OneTimeOfferPage(
            features = persistentListOf(),
            timeLeft = "23:59:59",
            regularPrice = "\$9.99",
            discountedPrice = "\$4.99",
            onCloseClick = {},
            onPurchaseClick = {},
        )
    }
}
