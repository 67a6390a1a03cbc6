/*
 * Renders a full-screen premium offer page in Jetpack Compose from a list of feature rows and
 * optional Google Play Billing product details. PremiumPageScreen stacks a header image, a title,
 * a two-column feature comparison list and a bottom purchase area, and the list takes all leftover
 * height so the purchase area stays at the bottom of the screen. Clicks go out through callbacks,
 * and loading and enabled state come from the caller, so the screen keeps no state of its own. The
 * bottom area checks the product type to choose between subscription and one-time texts.
 * getDescriptionText and parsePeriodString turn billing phases into the price line.
 */
package com.zendavia.jedy_core_sdk.screens.premium

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.zendavia.jedy_core_sdk.R
import com.zendavia.jedy_core_sdk.models.SubscriptionPeriod
import com.zendavia.sdk.features.data.models.OfferFeature
import com.zendavia.sdk.features.ui.theme.JedyTheme
import com.zendavia.sdk.features.ui.theme.JedyThemeSurface
import com.zendavia.sdk.features.ui.theme.LocalColors
import com.zendavia.sdk.features.ui.theme.MyDevices
import kotlinx.collections.immutable.PersistentList

/**
 * Top-level offer page. details may be null, for example while product details are still loading;
 * then no price line is shown and the button uses the one-time purchase label. termsOfServiceUrl
 * and cancelAnyTimeUrl become tappable links in the footer, and the cancel link appears only for
 * subscriptions.
 */
@Composable
fun PremiumPageScreen(
    onCloseClick: () -> Unit,
    onStartTrialClick: () -> Unit,
    onLimitedVersionClick: () -> Unit,
    features: PersistentList<OfferFeature>,
    details: ProductDetails?,
    showCloseButton: Boolean = true,
    showLimitedVersionButton: Boolean = true,
    isPurchaseEnabled: Boolean = true,
    isLoading: Boolean = false,
    termsOfServiceUrl: String,
    cancelAnyTimeUrl: String,
    modifier: Modifier = Modifier
) {
    // Read here because LocalColors.current can only be read during composition, and the
    // drawBehind lambda below runs in a DrawScope, which is not composable.
    val colors = LocalColors.current
    // Modifier order matters: background is applied before the display cutout padding, so the
    // shape colour also fills the cutout area. drawBehind comes after the padding and fillMaxSize,
    // so its rectangle covers only the padded area and leaves a one-pixel strip of the shape
    // colour at its top.
    Box(
        modifier = modifier
            .background(colorResource(id = R.color.jedy_apps_sdk_offer_shape_background))
            .windowInsetsPadding(WindowInsets.displayCutout)
            .fillMaxSize()
            .drawBehind {
                // Paint the page background, starting one pixel below the top edge
                drawRect(
                    color = colors.offerPageBackgroundColor,
                    topLeft = Offset(0f, 1f)
                )
            },
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize(),
            horizontalAlignment = Alignment.Start
        ) {
            // The header sits outside the inner column, so its image runs edge to edge without the
            // 16dp side padding.
            PremiumHeader(showCloseButton, onCloseClick, isLoading)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                PremiumTitleSection()
                PremiumFeatureHeader()
                // weight(1f) gives the LazyColumn whatever height the title, feature header and
                // bottom section leave. Long lists scroll inside that space instead of pushing the
                // purchase button off screen.
                PremiumFeaturesList(
                    features = features,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 16.dp)
                )
                PremiumBottomSection(
                    details = details,
                    showLimitedVersionButton = showLimitedVersionButton,
                    isPurchaseEnabled = isPurchaseEnabled,
                    isLoading = isLoading,
                    onStartTrialClick = onStartTrialClick,
                    onLimitedVersionClick = onLimitedVersionClick,
                    termsOfServiceUrl = termsOfServiceUrl,
                    cancelAnyTimeUrl = cancelAnyTimeUrl
                )
            }
        }
    }
}

/**
 * Full-width header. The background image decides the Box's height, and the centred icon and the
 * optional close button are laid over it.
 */
@Composable
private fun PremiumHeader(
    showCloseButton: Boolean,
    onCloseClick: () -> Unit,
    isLoading: Boolean
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // FillWidth scales the image to the screen width and keeps its aspect ratio, so the header
        // height changes with screen width.
        Image(
            painter = painterResource(R.drawable.ic_jedy_apps_offer_page_2_header_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // The button takes systemBarsPadding because the page itself only avoids the display
        // cutout, not the status bar. zIndex(4f) keeps it above the centre icon, which is declared
        // later and would otherwise draw on top where the two overlap.
        if (showCloseButton) {
            IconButton(
                onClick = onCloseClick,
                modifier = Modifier
                    .systemBarsPadding()
                    .padding(start = 8.dp, top = 4.dp)
                    .wrapContentSize()
                    .align(Alignment.TopStart)
                    .zIndex(4f),
            ) {
            }
        }

        Image(
            painter = painterResource(R.drawable.ic_jedy_apps_sdk_offer_page_2_header_icon),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * Centred title and subtitle. Only the title gets the Lato family from JedyTheme, and the subtitle
 * uses the default font.
 */
@Composable
private fun PremiumTitleSection() {
    val colors = LocalColors.current
    val LatoFontFamily = JedyTheme.fonts.LatoFontFamily

    Text(
        text = stringResource(R.string.jedy_apps_sdk_offer_page_header_title_text),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        color = colors.offerPageTextColor,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LatoFontFamily,
        letterSpacing = 0.1.sp,
        textAlign = TextAlign.Center
    )

    Text(
        text = stringResource(R.string.jedy_apps_sdk_offer_page_header_subtitle_text),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 24.dp),
        color = colors.offerPageTextSecondaryColor,
        fontSize = 16.sp,
        letterSpacing = 0.1.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Column labels for the comparison list, pushed to the end of the row. Their fixed end paddings
 * and the icon spacing in FeatureItem together decide whether the labels line up over the icon
 * columns, so they need to change together.
 */
@Composable
private fun PremiumFeatureHeader() {
    val colors = LocalColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 18.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = stringResource(R.string.jedy_apps_sdk_offer_page_feature_premium_text),
            modifier = Modifier.padding(end = 32.dp),
            color = colors.offerPageTextSecondaryColor,
            fontSize = 14.sp,
            letterSpacing = 0.1.sp,
        )

        Text(
            text = stringResource(R.string.jedy_apps_sdk_offer_page_feature_basic_text),
            color = colors.offerPageTextSecondaryColor,
            fontSize = 14.sp,
            letterSpacing = 0.1.sp,
        )
    }
}

/**
 * Passes each item's position to FeatureItem for row striping. No keys are given, so rows are
 * matched by position when the list changes.
 */
@Composable
private fun PremiumFeaturesList(
    features: PersistentList<OfferFeature>,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier
    ) {
        itemsIndexed(
            items = features
        ) { index, item ->
            FeatureItem(
                text = item.title,
                isLocked = item.isLocked,
                index = index,
            )
        }
    }
}

/**
 * One comparison row: the title on the left, then two icon slots. The first slot always shows a
 * check, and the second shows a lock when isLocked is true and a check otherwise.
 */
@Composable
fun FeatureItem(
    text: String,
    isLocked: Boolean,
    index: Int,
    modifier: Modifier = Modifier
) {
    val colors = LocalColors.current

    // Zebra striping by position: index 0 is transparent, index 1 is shaded, index 2 is
    // transparent again, and so on. The rounded 20dp shape applies only to the shaded rows.
    val backgroundColor = if (index % 2 != 0) colors.offerShapeBackground else Color.Transparent

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the width the fixed icons leave and wrap onto more lines.
        // A line height equal to the 13sp font size keeps wrapped lines tight.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.offerPageTextColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.1.sp,
            lineHeight = 13.sp
        )
        Spacer(modifier = Modifier.width(16.dp))

        Row(
            modifier = Modifier.padding(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 28dp end padding adds to the row's 24dp spacedBy, so the two icon centres sit
            // 52dp plus one icon width apart.
            Image(
                painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_check_2),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 28.dp)
                    .size(24.dp)

            )

            if (isLocked) {
                Image(
                    painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_lock),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_check_2),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                )
            }
        }
    }
}

/**
 * Bottom purchase area. It is built from the optional price description, the main action button
 * with a loading overlay, an optional limited-version link, the terms line and, for subscriptions
 * only, the auto-renew line.
 */
@Composable
private fun PremiumBottomSection(
    details: ProductDetails?,
    showLimitedVersionButton: Boolean,
    isPurchaseEnabled: Boolean,
    isLoading: Boolean,
    onStartTrialClick: () -> Unit,
    onLimitedVersionClick: () -> Unit,
    termsOfServiceUrl: String,
    cancelAnyTimeUrl: String
) {
    val colors = LocalColors.current
    // A null details compares unequal to SUBS, so with no product loaded the page acts as a
    // one-time purchase: it shows the purchase label and hides the auto-renew line.
    val isSubscription = details?.productType == BillingClient.ProductType.SUBS

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The price line appears only when details are present. For unsupported product types
        // getDescriptionText returns an empty string, but the Text and its 8dp bottom padding are
        // still laid out.
        details?.let {
            Text(
                text = getDescriptionText(it),
                modifier = Modifier.padding(bottom = 8.dp),
                color = colors.offerPageTextSecondaryColor,
                fontSize = 12.sp,
                letterSpacing = 0.1.sp,
            )
        }

        // The Box centres both children, so while loading the spinner is drawn over the middle of
        // the button instead of replacing it.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The button also turns off during loading, which blocks repeated purchase taps while
            // a request is in progress.
            val isButtonEnabled = isPurchaseEnabled && !isLoading

            Button(
                onClick = onStartTrialClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = isButtonEnabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primaryColor,
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 4.dp,
                )
            ) {
                // The label comes from the subscription flag: the free-trial text for SUBS, the
                // purchase text otherwise. It is upper-cased in code, so the string resources can
                // stay in normal case.
                Text(
                    text = stringResource(
                        if (isSubscription) R.string.jedy_apps_sdk_offer_page_free_trial_btn_text else R.string.jedy_apps_sdk_offer_one_time_page_purchase_btn_text
                    ).uppercase(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colors.offerPageAccentColor
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // A plain clickable Text rather than a Button, so it has no enabled state and still
        // responds during loading.
        if (showLimitedVersionButton) {
            Text(
                text = stringResource(R.string.jedy_apps_sdk_offer_page_try_limited_version_btn_text).uppercase(),
                modifier = Modifier.clickable { onLimitedVersionClick() },
                color = colors.primaryColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
            )
        }

        val termsString = buildAnnotatedString {
            val termsAnnotatedStringPartOne =
                stringResource(R.string.jedy_apps_sdk_offer_page_terms_privacy_agree_text)
            val termsAnnotatedStringPartTwo =
                stringResource(R.string.jedy_apps_sdk_offer_page_privacy_text)
            append(termsAnnotatedStringPartOne.removeSuffix(termsAnnotatedStringPartTwo))
            withLink(LinkAnnotation.Url(url = termsOfServiceUrl)) {
                withStyle(
                    style = SpanStyle(
                        color = colors.offerPageTextSecondaryColor,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append(termsAnnotatedStringPartTwo)
                }
            }
        }

        // The base colour applies to the whole string, and the SpanStyle in the link part
        // overrides it with the lighter secondary colour plus underline.
        Text(
            text = termsString,
            modifier = Modifier.padding(top = 16.dp),
            color = colors.offerPageTextSecondaryDarkColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = 0.1.sp,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp
        )

        // Shown only for subscription products, because it links to cancellation of a recurring
        // charge.
        if (isSubscription) {
            val cancelTextPreString = stringResource(R.string.jedy_apps_sdk_offer_page_subscription_auto_renew_text)
            val cancelTextString = stringResource(R.string.jedy_apps_sdk_offer_page_cancel_anytime)

            val cancelString = buildAnnotatedString {
                // The suffix removed includes a trailing period, but the appended link text does
                // not. For example, "Renews automatically. Cancel anytime." with "Cancel anytime"
                // becomes "Renews automatically. " followed by a linked "Cancel anytime".
                val annotatedPart = cancelTextPreString.removeSuffix("$cancelTextString.")
                append(annotatedPart)
                withLink(LinkAnnotation.Url(url = cancelAnyTimeUrl)) {
                    withStyle(
                        style = SpanStyle(
                            color = colors.offerPageTextSecondaryColor,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(cancelTextString)
                    }
                }
            }

            Text(
                text = cancelString,
                color = colors.offerPageTextSecondaryDarkColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.1.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Converts a single-unit ISO 8601 period such as a billing period into approximate days. It drops
 * the leading P and the trailing unit letter and reads what is between as an integer. "P3D" gives
 * 3, "P2W" gives 14, "P1M" gives 30 and "P1Y" gives 365. Input without a leading P, a middle part
 * that is not a number, or an unknown unit letter gives 0.
 */
private fun parsePeriodString(periodString: String): Int {
    if (periodString.startsWith("P")) {
        val valueString = periodString.substring(1, periodString.length - 1)
        val value = valueString.toIntOrNull() ?: 0
        return when (periodString.last()) {
            'D' -> value
            'W' -> value * 7
            'M' -> value * 30
            'Y' -> value * 365
            else -> 0
        }
    }
    return 0
}

/**
 * Builds the price line from Play Billing product details. Calls that match no branch, such as a
 * null one-time offer, no subscription offer or no pricing phases, return an empty
 * AnnotatedString.
 */
@Composable
private fun getDescriptionText(details: ProductDetails): AnnotatedString {
    return buildAnnotatedString {
        when (details.productType) {
            // One-time products produce the formatted price, a slash and a bold description, for
            // example a price of 4.99 plus the description text in bold.
            BillingClient.ProductType.INAPP -> {
                details.oneTimePurchaseOfferDetails?.let { price ->
                    val descriptionString =
                        stringResource(R.string.jedy_apps_sdk_offer_one_time_page_desc_text)
                    val formattedPrice: String = price.formattedPrice
                    this.append(formattedPrice)
                    this.append(" / ")
                    this.withStyle(
                        SpanStyle(fontWeight = FontWeight.Bold)
                    ) {
                        this.append(descriptionString)
                    }
                }
            }

            BillingClient.ProductType.SUBS -> {
                // Only the first subscription offer is used, even if the product has several.
                val offerDetails = details.subscriptionOfferDetails?.firstOrNull()

                offerDetails?.let {
                    // The last pricing phase is taken as the recurring price. The first phase with
                    // a price of zero micros counts as the free trial, so a discounted but
                    // non-zero intro phase is not treated as a trial.
                    val phases = it.pricingPhases.pricingPhaseList
                    val regularPhase = phases.lastOrNull()
                    val trialPhase = phases.firstOrNull { phase -> phase.priceAmountMicros == 0L }

                    // SubscriptionPeriod.entries.first throws NoSuchElementException when no
                    // entry's key equals the phase's billingPeriod. Every regular billing period
                    // the store returns must therefore have a matching entry.
                    regularPhase?.let { phase ->
                        val period =
                            SubscriptionPeriod.entries.first { period -> period.key == phase.billingPeriod }
                        // Maps the period to a display unit. Multi-unit periods pass a count and a
                        // plural unit word as the two arguments of the ph_2_spaced format
                        // resource.
                        val periodText = when (period) {
                            SubscriptionPeriod.PER_WEEK -> stringResource(R.string.jedy_apps_sdk_offer_page_week_text)
                            SubscriptionPeriod.PER_FOUR_WEEKS -> stringResource(
                                R.string.jedy_apps_sdk_ph_2_spaced,
                                "4",
                                stringResource(R.string.jedy_apps_sdk_offer_page_weeks_text)
                            )

                            SubscriptionPeriod.PER_MONTH -> stringResource(R.string.jedy_apps_sdk_offer_page_month_text)
                            SubscriptionPeriod.PER_THREE_MONTHS -> stringResource(
                                R.string.jedy_apps_sdk_ph_2_spaced,
                                "3",
                                stringResource(R.string.jedy_apps_sdk_offer_page_months_text)
                            )

                            SubscriptionPeriod.PER_SIX_MONTHS -> stringResource(
                                R.string.jedy_apps_sdk_ph_2_spaced,
                                "6",
                                stringResource(R.string.jedy_apps_sdk_offer_page_months_text)
                            )

                            SubscriptionPeriod.PER_YEAR -> stringResource(R.string.jedy_apps_sdk_offer_page_year_text)
                        }
                        val formattedPrice: String = phase.formattedPrice

                        // With no free trial, the line is the regular formatted price and the
                        // period text filled into the no-trial format string.
                        if (trialPhase == null) {
                            // there is no free trial for this subscription
                            append(
                                stringResource(
                                    R.string.jedy_apps_sdk_offer_page_subscription_info_no_trial_text,
                                    formattedPrice, periodText
                                )
                            )
                        } else {
                            val trialPeriod = trialPhase.billingPeriod
                            // The trial length is sent as a whole number of days. A trial period
                            // of "P7D" or "P1W" both give "7", which goes into the format with the
                            // text_1 and text_2 resources around the price and period.
                            val trialDays = parsePeriodString(trialPeriod)
                            val daysFreeThenText =
                                stringResource(R.string.jedy_apps_sdk_offer_page_subscription_info_text_1)
                            append(
                                stringResource(
                                    R.string.jedy_apps_sdk_offer_page_subscription_info_text,
                                    trialDays.toString(),
                                    daysFreeThenText,
                                    formattedPrice,
                                    periodText,
                                    stringResource(R.string.jedy_apps_sdk_offer_page_subscription_info_text_2)
                                )
                            )
                        }
                    }
                }
            }

            else -> {
                // Appending an empty string leaves the built text empty, so unsupported product
                // types show no price information.
                this.append("")
            }
        }
    }
}

/**
 * Preview that composes only an empty JedyThemeSurface; PremiumPageScreen itself is not rendered
 * here.
 */
@MyDevices
@Composable
private fun PremiumPagePreview() {
    JedyThemeSurface {}
}
