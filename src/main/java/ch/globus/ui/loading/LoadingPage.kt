/*
 * Draws one full-screen box in the splash background with an indeterminate spinner centred in it,
 * both colours taken from resources. It takes no parameters and decides nothing itself;
 * MainActivityTest finds it by its indeterminate progress semantics and sees it leave once the
 * local page answers the ping.
 */
package ch.globus.ui.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import ch.globus.R

/**
 * Covers the page in the splash colour until the local page is ready.
 */
@Composable
fun LoadingPage() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.splash_background)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = colorResource(R.color.purple_500))
    }
}
