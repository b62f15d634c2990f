@file:Suppress("unused")

package live.xproject.xplay.ui.sports

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import live.xproject.xplay.R
import live.xproject.xplay.ui.theme.XMuted

// Back arrow icon for the sports screen top bar.
internal val backIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// Credit line shown as a list item at the end of the sports list.
internal val creditItemContent: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.sports_credit),
        modifier = Modifier.fillMaxWidth()
            .padding(top = 14.dp),
        color = XMuted,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}
