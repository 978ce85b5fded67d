/*
 * Holds ready-made composable lambdas for the scanner screen: a scan label, back arrows and torch
 * icons. Because they are vals on an object, each lambda is created once and the same instance is
 * passed wherever it is used. Their text and drawables come from app resources, so they must be
 * invoked inside a composition.
 */
package ch.globus.mlscan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.globus.R

/**
 * Class which contains singleton instances of composable components.
 */
object MLBarcodeScannerSingletons {
    /**
     * Centers the scan text across the full available width, whatever the width of the parent.
     */
    internal val scanLabel: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.scan),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Passes no content description, so accessibility services do not announce this arrow.
     */
    internal val backArrowIcon: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    /**
     * Rounded arrow tinted black, with a spoken description unlike the filled variant.
     */
    internal val backArrowRoundedIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack, "Navigates back", tint = Color.Black
        )
    }

    // Content of the torch button, drawn inside the button's row scope
    internal val torchButtonIcon: @Composable RowScope.() -> Unit = @Composable {
        // Padding is applied after the 72 dp size, so the drawable itself gets 72 minus 2 times
        // 14, or 44 dp.
        Icon(
            painter = painterResource(R.drawable.flashlight),
            contentDescription = "Torch",
            modifier = Modifier
                .size(72.dp)
                .padding(horizontal = 14.dp, vertical = 14.dp),
            tint = Color.White,
        )
    }

    /**
     * Same content as torchButtonIcon, but with no RowScope receiver, so it can be used outside a
     * row.
     */
    internal val torchIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.flashlight),
            contentDescription = "Torch",
            modifier = Modifier
                .size(72.dp)
                .padding(horizontal = 14.dp, vertical = 14.dp),
            tint = Color.White,
        )
    }

    /**
     * Draws the same icon as backArrowRoundedIcon, but as a separate lambda instance, so the two
     * are not equal by reference.
     */
    internal val backArrowRoundedIconAlt: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            "Navigates back",
            tint = Color.Black,
        )
    }
}
