package com.melleno.pdf.splitter.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melleno.pdf.splitter.utils.FolderOpener
import java.io.File

/**
 * 拆分完成对话框，点击文件名可打开该文件
 */
@Composable
fun SuccessDialog(
    outputFiles: List<File>,
    onDismiss: () -> Unit,
    onOpenFolder: () -> Unit
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("拆分完成") },
        text = {
            Column {
                Text("共生成 ${outputFiles.size} 个文件，保存在 Download/轻办公助手：")
                outputFiles.forEach { file ->
                    Text(
                        text = file.name,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier
                            .clickable { FolderOpener.openFile(context, file) }
                            .padding(vertical = 4.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onOpenFolder) { Text("打开文件夹") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    )
}
