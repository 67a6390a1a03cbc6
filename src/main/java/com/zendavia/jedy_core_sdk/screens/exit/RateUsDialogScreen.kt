/*
 * Renders a rate-us prompt as one full-width column: a colored header showing the caller's
 * drawable, a title and a subtitle from string resources, a thumbs-down and thumbs-up pair, and a
 * transparent dismiss button. The composable keeps no state of its own. Each of the three choices
 * is passed on only through its callback, so the caller decides what follows. Every color is read
 * from LocalColors.current, so the look follows whatever theme supplies those values. A preview at
 * the end wraps the dialog in JedyThemeSurface with no-op callbacks.
 */
package com.zendavia.jedy_core_sdk.screens.exit

import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.zendavia.jedy_core_sdk.R
import com.zendavia.sdk.features.ui.theme.LocalColors
import com.zendavia.sdk.features.ui.theme.MyDevices
import com.zendavia.sdk.features.ui.theme.JedyThemeSurface

/**
 * The caller's modifier comes first in the chain, so fillMaxWidth, wrapContentHeight and the
 * background are applied after anything the caller passes. The height wraps the children instead
 * of filling the screen.
 */
@Composable
fun RateUsDialog(
    drawable: Drawable,
    onPositiveClick: () -> Unit,
    onNegativeClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column (
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(LocalColors.current.rateUsFilterBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header has a fixed height of 160dp whatever the icon's size, and the icon is
        // centered in it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(LocalColors.current.rateUsFilterHeaderBgColor),
            contentAlignment = Alignment.Center
        ) {
            // The drawable is turned into a bitmap and drawn in a 56dp square with
            // ContentScale.Fit, which keeps its aspect ratio. A null contentDescription marks it
            // as decorative for accessibility services.
            Image(bitmap = drawable.toBitmap().asImageBitmap(), contentDescription = null, modifier = Modifier.size(56.dp), contentScale = ContentScale.Fit)
        }

        // Chained padding adds up: 24dp on each side, plus 20dp above the title only.
        Text(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 20.dp),
            text = stringResource(R.string.jedy_apps_sdk_rate_us_title_text),
            color = LocalColors.current.rateUsFilterTitleTextColor,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Text(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 16.dp),
            text = stringResource(R.string.jedy_apps_sdk_rate_us_subtitle_text),
            color = LocalColors.current.rateUsFilterSubtitleTextColor,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )

        // Arrangement.Center keeps the two thumbs and the spacer centered as one group, not pinned
        // to the edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Order matters here. size(72.dp) then padding(8.dp) leaves 72 − 2×8 = 56dp of drawn
            // icon. Because clickable comes after the padding, only that inner 56dp area responds
            // to taps.
            Image(
                painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_thumb_down),
                contentDescription = "Thumbs down",
                modifier = Modifier
                    .size(72.dp)
                    .padding(8.dp)
                    .clickable {
                        onNegativeClick()
                    }
            )
            // The 48dp spacer is the only gap between the two targets, which keeps a thumbs-down
            // tap from landing on thumbs-up.
            Spacer(modifier = Modifier.width(48.dp))

            Image(
                painter = painterResource(id = R.drawable.ic_jedy_apps_sdk_thumb_up),
                contentDescription = "Thumbs up",
                modifier = Modifier
                    .size(72.dp)
                    .padding(8.dp)
                    .clickable { onPositiveClick() }
            )
        }

        // onDismiss is passed straight in as the click handler. The transparent container leaves
        // only the themed text visible.
        Button(
            onClick = onDismiss,
            modifier = Modifier.padding(vertical = 16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent
            )
        ) {
            Text(text = stringResource(R.string.jedy_apps_sdk_rate_us_filter_dismiss_btn_text), color = LocalColors.current.rateUsDismissBtnTextColor, fontSize = 16.sp)
        }
    }
}

/**
 * The preview uses the launcher background drawable as a sample icon and empty lambdas, so tapping
 * does nothing.
 */
@MyDevices
@Composable
private fun RateUsDialogPreview() {
    JedyThemeSurface {
        RateUsDialog(
            onPositiveClick = {},
            onNegativeClick = {},
            onDismiss = {},
            drawable = ContextCompat.getDrawable(LocalContext.current, com.zendavia.jedy_core_sdk.R.drawable.ic_launcher_background)!!
        )
    }
}
