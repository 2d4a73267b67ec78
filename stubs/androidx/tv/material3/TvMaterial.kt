/*
 * Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry here
 * serves. It holds only the members this app calls, each handing on to androidx.compose.material3.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Each member hands on to the phone Material 3 composable, so unlike tv-material, ColorScheme here
 * is Material 3's class and Button has no focus-driven scale or colour change.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme

fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme()

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    androidx.compose.material3.Surface(modifier = modifier, content = content)

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    androidx.compose.material3.Button(onClick = onClick, modifier = modifier, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
)
