package com.brivito.guard.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Label of the button that turns the timed quiz off
internal val disableTimedQuizButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u5173\u95ed\u5b9a\u65f6\u7b54\u9898", fontSize = 24.sp)
}

// Label of the button that resumes watching
internal val continueWatchingButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u7ee7\u7eed\u89c2\u770b", fontSize = 24.sp)
}
