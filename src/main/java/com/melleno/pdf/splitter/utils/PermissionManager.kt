/*
 * Asks for storage access. Files are written by path under the public Download folder, so on
 * Android 11 and later that is all-files access, asked for on its settings page and read when the
 * user comes back; below that, the WRITE_EXTERNAL_STORAGE runtime permission.
 */
package com.melleno.pdf.splitter.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * 存储权限管理类
 */
class PermissionManager(
    private val activity: ComponentActivity,
    onResult: (Boolean) -> Unit
) {
    // Registration must happen before the activity reaches STARTED, as in FilePicker.
    private val allFilesAccessLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onResult(hasStoragePermission()) }

    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onResult(granted) }

    fun hasStoragePermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }

    fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            allFilesAccessLauncher.launch(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri())
            )
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * 打开应用详情设置页
     */
    fun openAppSettings() {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()))
    }

    private fun packageUri(): Uri = Uri.parse("package:${activity.packageName}")
}
