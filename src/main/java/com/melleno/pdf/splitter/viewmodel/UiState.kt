package com.melleno.pdf.splitter.viewmodel

import android.net.Uri
import com.melleno.pdf.splitter.data.UpdateInfo
import java.io.File

/**
 * UI 状态数据类
 */
data class UiState(
    val isLoading: Boolean = false,
    val initDataLoaded: Boolean = false,
    val selectedFile: File? = null,
    val selectedFileUri: Uri? = null,
    val fileName: String = "",
    val fileSize: String = "",
    val splitProgress: Float = 0f,
    val isSplitting: Boolean = false,
    val splitComplete: Boolean = false,
    val outputFiles: List<File> = emptyList(),
    val errorMessage: String? = null,
    val showPermissionDialog: Boolean = false,
    val showUpdateDialog: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val maxFileSizeMB: Int = 15,
    val requestFilePicker: Boolean = false
)
