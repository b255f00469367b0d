package com.melleno.pdf.splitter.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 存储权限说明对话框
 */
@Composable
fun PermissionDialog(
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("需要存储权限") },
        text = { Text("读取所选的PDF文件并把拆分结果保存到 Download/轻办公助手，需要存储权限。") },
        confirmButton = {
            TextButton(onClick = onRequestPermission) { Text("授予权限") }
        },
        dismissButton = {
            TextButton(onClick = onOpenSettings) { Text("去设置") }
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
