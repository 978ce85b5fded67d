/*
 * Builds a light Material 3 colour scheme from the app's colour resources and wraps the content in
 * MaterialTheme with it. Roles not named keep lightColorScheme's defaults, and there is no dark
 * variant, so the system dark setting leaves these colours unchanged.
 */
package ch.globus.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ch.globus.R

@Composable
fun CustomerTheme(content: @Composable () -> Unit) {
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.purple_500),
        onPrimary = colorResource(R.color.white),
        primaryContainer = colorResource(R.color.purple_200),
        secondary = colorResource(R.color.teal_700),
        onSecondary = colorResource(R.color.white),
        tertiary = colorResource(R.color.teal_200),
        background = colorResource(R.color.white),
        onBackground = colorResource(R.color.black),
        surface = colorResource(R.color.white),
        onSurface = colorResource(R.color.black),
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
