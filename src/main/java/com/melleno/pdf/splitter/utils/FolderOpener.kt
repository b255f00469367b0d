/*
 * Opens system screens for the app's output folder under the public Downloads directory, opens
 * single files in a viewer, and opens a generic picker for any openable content. openOutputFolder
 * first makes sure the folder exists. On Android 10 and later it then tries a fixed chain of
 * intent helpers in order and stops at the first one that starts without throwing. If none does, a
 * toast shows the path so the user can navigate there by hand. Each helper catches its own
 * exceptions and reports success as a Boolean.
 */
package com.melleno.pdf.splitter.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * 打开输出文件夹工具类
 */
object FolderOpener {

    /**
     * 打开系统文件选择器
     * @param context 上下文
     */
    fun intoFileManager(context: Context) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // This call is not wrapped in try/catch, so a failure to start, such as no matching
        // activity, reaches the caller.
        context.startActivity(intent)
    }

    /**
     * 打开输出文件夹的主函数
     * @param context 上下文
     */
    fun openOutputFolder(context: Context) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        Log.i("FolderOpener", "Downloads directory: ${downloadsDir.path}")

        // The same name builds both the document id and the fallback path, so the two stay tied to
        // this folder.
        val folderName = "轻办公助手"
        val targetFolder = File(downloadsDir, folderName)
        Log.i("FolderOpener", "Target folder: ${targetFolder.path}")

        // 创建文件夹（如果不存在）
        if (!targetFolder.exists()) {
            // The result of mkdirs is ignored, so the opening steps below run whether or not the
            // folder was created.
            targetFolder.mkdirs()
        }

        // Android 10+ 适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Android 10 only the DocumentsContract attempt runs, and its result is not
            // checked, so no fallback toast is shown there.
            openWithScopedStorage(context, folderName)
        } else {
            openWithDocumentsContract(context, folderName)
        }
    }

    /**
     * Android 10+ Scoped Storage 方式打开
     */
    private fun openWithScopedStorage(context: Context, folderName: String) {
        // 尝试多种方式打开
        listOf(
            { openWithDocumentsContract(context, folderName) },
            { openWithMediaStore(context, folderName) },
            { openWithDownloadsFolder(context) },
            { openWithSystemFileManager(context) }
        ).forEach { attemptFunction ->
            try {
                // Because forEach is inline, a true result returns from openWithScopedStorage
                // itself. A false result or an exception moves on to the next attempt.
                if (attemptFunction()) return
            } catch (e: Exception) {
                // 继续尝试下一种方式
            }
        }

        // 所有方式都失败，显示手动指引
        showFallbackMessage(context, "/sdcard/Download/$folderName")
    }

    /**
     * Documents Contract 方式（推荐）
     */
    private fun openWithDocumentsContract(context: Context, folderName: String): Boolean {
        return try {
            // The document id is primary:Download/ plus folderName, which points at the folder
            // created above on primary external storage.
            val folderUri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Download/$folderName"
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // MIME_TYPE_DIR asks for an app that can browse a directory. A true result only
                // means some activity was started.
                setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Media Store 方式
     */
    private fun openWithMediaStore(context: Context, folderName: String): Boolean {
        return try {
            // This targets the media downloads collection, so success shows all downloads rather
            // than the app folder.
            val mediaUri = Uri.parse("content://media/external/downloads")

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(mediaUri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Downloads 文件夹方式
     */
    private fun openWithDownloadsFolder(context: Context): Boolean {
        return try {
            // A file Uri for the whole Downloads directory, not for the app subfolder.
            val downloadsUri = Uri.fromFile(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(downloadsUri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Android 9 及以下版本的传统方式
     */
    private fun openWithLegacyMethod(context: Context, folder: File): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val folderUri = Uri.fromFile(folder)
                setDataAndType(folderUri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 调用系统文件管理器
     */
    private fun openWithSystemFileManager(context: Context): Boolean {
        return try {
            // Opens the all-files-access settings page for this package. Reaching that page counts
            // as success and ends the chain.
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 显示备用提示信息
     */
    private fun showFallbackMessage(context: Context, folderPath: String) {
        // The path shown uses a fixed /sdcard/Download prefix, not the downloadsDir resolved
        // earlier.
        Toast.makeText(
            context,
            "请手动打开文件管理器，导航到：\n$folderPath",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 打开文件函数
     * @param context 上下文
     * @param file 文件
     */
    fun openFile(context: Context, file: File) {
        // Any exception while building or starting the intent becomes a short toast naming the
        // file, so callers never see an error.
        try {
            // A content Uri from the FileProvider in the manifest, as Android 7 and later refuse a
            // file Uri that leaves the app.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, getMimeType(file))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(intent)

        } catch (e: Exception) {
            Toast.makeText(context, "无法打开文件：${file.name}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 获取 MIME 类型
     */
    private fun getMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "txt" -> "text/plain"
            else -> "*/*"
        }
    }
}
