/*
 * The small building blocks the screens share: the page header, a coloured tag, the empty-list
 * text, the loading-more footer, a stat tile and the loading/error/data switch of a UiState.
 */
package com.example.crm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.crm.core.ui.UiState

/** 页面标题：大标题 + 可选的副标题。 */
@Composable
fun PageHeader(title: String, subtitle: String? = null) {
    // Only start, end and top are padded; the header leaves the space below it to the content that
    // follows.
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // Only a null subtitle is skipped; an empty string still draws an empty second line.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 状态标签：标签色底 + 字色。 */
@Composable
fun CrmTag(label: Label) {
    // The background is applied before the padding, so the rounded coloured box includes the 8 dp
    // by 2 dp padding around the text.
    Text(
        label.text,
        color = label.onColor,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.background(label.color, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** 空列表提示。 */
@Composable
fun EmptyBox(text: String) {
    // Drawn as a plain row inside a list rather than filling the screen like the error text of
    // StateContent.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** 列表底部的"加载更多"。 */
@Composable
fun LoadingMoreItem() {
    // Full width with the text centred, so the footer sits in the middle under the last row.
    Box(Modifier.fillMaxWidth().padding(14.dp), Alignment.Center) {
        Text("加载更多…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 加载中显示转圈，失败显示错误文案，成功时显示 [content]。 */
@Composable
fun <T> StateContent(state: UiState<T>, content: @Composable (T) -> Unit) {
    // The when covers all three UiState cases, so content runs only with loaded data. Loading and
    // Error each fill the space they are given and centre a spinner or the message.
    when (state) {
        is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
        }
        is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(state.message) }
        is UiState.Success -> content(state.data)
    }
}

/** 统计卡片：图标 + 数值 + 说明。 */
@Composable
fun StatCard(icon: ImageVector, accent: Color, value: String, label: String, modifier: Modifier = Modifier) {
    // A 1 dp shadow on the surface colour lifts the card slightly off the page background.
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp)) {
            // The icon sits on a 32 dp tile of the accent colour at 15% alpha and is itself tinted
            // with the full accent colour.
            Box(Modifier.size(32.dp).background(accent.copy(alpha = 0.15f), RoundedCornerShape(8.dp)), Alignment.Center) {
                Icon(icon, null, tint = accent, modifier = Modifier.size(20.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
