package com.brivito.guard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Label of the button that opens the accessibility settings
internal val openAccessibilitySettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u6253\u5f00\u65e0\u969c\u788d\u8bbe\u7f6e", fontSize = 18.sp)
}
