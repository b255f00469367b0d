package com.melleno.pdf.splitter.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import com.melleno.pdf.splitter.data.UpdateInfo

/**
 * 新版本更新对话框。强制更新时没有取消按钮，点击外部也不会关闭。
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit,
    onUpdate: () -> Unit
) {
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = { if (!updateInfo.force) onDismiss() },
        title = { Text("发现新版本 ${updateInfo.versionName}") },
        text = { Text(updateInfo.content) },
        confirmButton = {
            TextButton(onClick = {
                uriHandler.openUri(updateInfo.downloadUrl)
                onUpdate()
            }) { Text("立即更新") }
        },
        dismissButton = if (updateInfo.force) null else {
            { TextButton(onClick = onDismiss) { Text("稍后再说") } }
        }
    )
}
