/*
 * The rows of MeScreen: the profile header, the account info, the settings item that raises the
 * logout confirmation, and the texts of that dialog.
 */
package com.example.crm.feature.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.crm.data.Profile
import com.example.crm.ui.theme.BrandIndigo
import com.example.crm.ui.theme.BrandRose

/**
 * The headline falls back from the nickname to the account, and then to the not-logged-in text
 * when there is no profile. ifBlank turns a blank nickname into null, so a nickname of "" with the
 * account "alice" shows "alice".
 */
@Composable
internal fun profileHeader(profile: Profile?) {
    ListItem(
        leadingContent = { Icon(Icons.Filled.AccountCircle, null, tint = BrandIndigo) },
        headlineContent = { Text(profile?.nickname?.ifBlank { null } ?: profile?.account ?: "未登录") },
        supportingContent = { Text(profile?.tenantName.orEmpty()) },
    )
}

/**
 * Every read is null-tolerant, so a null profile still draws the account and ID rows, with empty
 * values.
 */
@Composable
internal fun accountInfo(profile: Profile?) {
    Column {
        Text("账号：${profile?.account.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
        Text("用户 ID：${profile?.id ?: ""}", style = MaterialTheme.typography.bodyMedium)
        // The roles line is left out when there is no profile or the role list is empty. Otherwise
        // the roles are joined with joinToString's default ", " separator.
        if (!profile?.gatewayRoles.isNullOrEmpty()) {
            Text("角色：${profile?.gatewayRoles?.joinToString()}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun divider() = HorizontalDivider()

/**
 * A tap only sets confirmLogoutState to true; logging out waits for the confirmation dialog that
 * this flag raises.
 */
@Composable
internal fun settings(confirmLogoutState: MutableState<Boolean>) {
    ListItem(
        leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null, tint = BrandRose) },
        headlineContent = { Text("退出登录", color = BrandRose) },
        modifier = Modifier.fillMaxWidth().clickable { confirmLogoutState.value = true },
    )
}

/**
 * A muted small label closing the page.
 */
@Composable
internal fun footer() =
    Text("仅查看，新增请到管理台", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * These texts serve the logout confirmation dialog, beside the item that opens it.
 */
@Composable
internal fun logoutText() = Text("退出")

@Composable
internal fun cancelText() = Text("取消")

@Composable
internal fun confirmTitle() = Text("退出登录")

@Composable
internal fun confirmMessage() = Text("确定要退出当前账号吗？")
