/*
 * Drives the PDF splitting screen by holding the whole UI state in one StateFlow, which every
 * method replaces with a modified copy. On creation it fetches init data to learn the maximum part
 * size and any pending app update. Picking a file and splitting both require storage permission
 * through a PermissionManager that must be supplied with setPermissionManager first. When
 * permission is missing, the requested action is remembered and a dialog is shown, and
 * onPermissionResult resumes it. A chosen PDF is copied into the cache directory, and that copy is
 * what PdfSplitterService splits.
 */
package com.melleno.pdf.splitter.viewmodel

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melleno.pdf.splitter.data.NetworkModule
import com.melleno.pdf.splitter.service.PdfSplitterService
import com.melleno.pdf.splitter.utils.PermissionManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each update copies the current value, so any field not named in the copy keeps its previous
     * value.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val pdfSplitterService = PdfSplitterService(application)
    /**
     * While this is null, every permission check fails, and requestPermission and openAppSettings
     * only close the dialog.
     */
    private var permissionManager: PermissionManager? = null

    /**
     * Records which action should resume once onPermissionResult reports a grant.
     */
    private var pendingAction: PendingAction = PendingAction.None

    init {
        loadInitData()
    }

    fun setPermissionManager(permissionManager: PermissionManager) {
        this.permissionManager = permissionManager
    }

    /**
     * Server values are applied only when the response succeeds, its body code is 1 and data is
     * present; any other outcome, including an exception, reaches the fallback update, which
     * leaves maxFileSizeMB at its default.
     */
    private fun loadInitData() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val context = getApplication<Application>()
                val currentVersionCode =
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode

                val response = NetworkModule.apiService.getInitData(currentVersionCode)
                if (response.isSuccessful && response.body()?.code == 1) {
                    val data = response.body()?.data
                    if (data != null) {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            initDataLoaded = true,
                            maxFileSizeMB = data.fileSize
                        )
                        // The update dialog appears only when the server returns an update object.
                        if (data.update != null) {
                            _uiState.value = _uiState.value.copy(
                                showUpdateDialog = true,
                                updateInfo = data.update
                            )
                        }
                        // Skips the fallback update, which serves only the failure paths.
                        return@launch
                    }
                }
            } catch (e: Exception) {
                // 初始化失败不阻塞用户操作
            }
            _uiState.value = _uiState.value.copy(isLoading = false, initDataLoaded = true)
        }
    }

    /**
     * The name check is case-insensitive, so "Report.PDF" is accepted, while "doc.txt" sets an
     * error and leaves any earlier selection in place.
     */
    fun onFileSelected(uri: Uri) {
        val pm = permissionManager
        if (pm != null && pm.hasStoragePermission()) {
            viewModelScope.launch {
                try {
                    val context = getApplication<Application>()
                    val contentResolver = context.contentResolver
                    val fileName = getFileName(contentResolver, uri)
                    val fileSize = getFileSize(contentResolver, uri)

                    if (fileName.endsWith(".pdf", ignoreCase = true)) {
                        val tempFile = createTempFile(contentResolver, uri, fileName)
                        _uiState.value = _uiState.value.copy(
                            selectedFile = tempFile,
                            selectedFileUri = uri,
                            fileName = fileName,
                            fileSize = formatFileSize(fileSize),
                            errorMessage = null
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            errorMessage = "请选择有效的PDF文件"
                        )
                    }
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(
                        errorMessage = "文件读取失败: ${e.message}"
                    )
                }
            }
        } else {
            // The uri is not kept here; after a grant, onPermissionResult asks the UI to open the
            // picker again.
            pendingAction = PendingAction.PickFile
            _uiState.value = _uiState.value.copy(showPermissionDialog = true)
        }
    }

    /**
     * Falls back to "unknown.pdf" on a null or empty cursor, a missing column or a null value, so
     * such files pass the ".pdf" check.
     */
    private suspend fun getFileName(contentResolver: ContentResolver, uri: Uri): String =
        withContext(Dispatchers.IO) {
            var name = "unknown.pdf"
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: "unknown.pdf"
                }
            }
            name
        }

    /**
     * Returns 0 when the size is unknown, which formatFileSize shows as "0 B".
     */
    private suspend fun getFileSize(contentResolver: ContentResolver, uri: Uri): Long =
        withContext(Dispatchers.IO) {
            var size = 0L
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0) size = cursor.getLong(sizeIndex)
                }
            }
            size
        }

    private suspend fun createTempFile(
        contentResolver: ContentResolver,
        uri: Uri,
        fileName: String
    ): File = withContext(Dispatchers.IO) {
        // The copy is named after the display name, so selecting another file with the same name
        // overwrites the earlier copy.
        val context = getApplication<Application>()
        // Keep only the last path segment so the copy stays inside the cache directory
        val tempFile = File(context.cacheDir, File(fileName).name)
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }
        tempFile
    }

    /**
     * The dialog closes whether or not a manager is set; the grant or denial arrives later through
     * onPermissionResult.
     */
    fun requestPermission() {
        permissionManager?.requestStoragePermission()
        _uiState.value = _uiState.value.copy(showPermissionDialog = false)
    }

    fun openAppSettings() {
        permissionManager?.openAppSettings()
        _uiState.value = _uiState.value.copy(showPermissionDialog = false)
    }

    fun dismissPermissionDialog() {
        _uiState.value = _uiState.value.copy(showPermissionDialog = false)
    }

    fun dismissUpdateDialog() {
        _uiState.value = _uiState.value.copy(showUpdateDialog = false, updateInfo = null)
    }

    /**
     * For a forced update, the dialog stays open and updateInfo is kept; otherwise this behaves
     * like dismissUpdateDialog.
     */
    fun onUpdateConfirmed() {
        val updateInfo = _uiState.value.updateInfo
        if (updateInfo != null && updateInfo.force) {
            // 强制更新：不关闭弹窗，让用户必须更新
            _uiState.value = _uiState.value.copy(showUpdateDialog = true)
        } else {
            _uiState.value = _uiState.value.copy(showUpdateDialog = false, updateInfo = null)
        }
    }

    /**
     * Returns silently when no file is selected. Progress only moves from 0 to 1, with no
     * intermediate values. The catch handles exceptions that are thrown rather than returned
     * inside the Result.
     */
    fun startSplitting() {
        val pm = permissionManager
        if (pm != null && pm.hasStoragePermission()) {
            val file = _uiState.value.selectedFile ?: return

            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(
                    isSplitting = true,
                    splitProgress = 0f,
                    errorMessage = null
                )

                try {
                    val result = pdfSplitterService.splitPdf(
                        file,
                        _uiState.value.maxFileSizeMB
                    )

                    result.fold(
                        onSuccess = { splitFiles ->
                            _uiState.value = _uiState.value.copy(
                                splitProgress = 1f,
                                isSplitting = false,
                                splitComplete = true,
                                outputFiles = splitFiles
                            )
                        },
                        onFailure = { error ->
                            _uiState.value = _uiState.value.copy(
                                isSplitting = false,
                                errorMessage = "PDF拆分失败: ${error.message}"
                            )
                        }
                    )
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(
                        isSplitting = false,
                        errorMessage = "拆分过程中发生错误: ${e.message}"
                    )
                }
            }
        } else {
            pendingAction = PendingAction.StartSplit
            _uiState.value = _uiState.value.copy(showPermissionDialog = true)
        }
    }

    fun resetState() {
        // initDataLoaded stays true so the init flow does not appear to rerun. All other fields,
        // including the server-provided maxFileSizeMB, revert to UiState defaults.
        _uiState.value = UiState(initDataLoaded = true)
    }

    /**
     * A denial discards the pending action, so the user must start the action again.
     */
    fun onPermissionResult(granted: Boolean) {
        if (!granted) {
            pendingAction = PendingAction.None
            return
        }
        when (pendingAction) {
            PendingAction.PickFile -> {
                _uiState.value = _uiState.value.copy(requestFilePicker = true)
            }
            PendingAction.StartSplit -> {
                // Cleared before the call, so that if the check still fails, startSplitting can
                // store StartSplit again and show the dialog.
                pendingAction = PendingAction.None
                startSplitting()
                // Returning here keeps the reset below from wiping a pending action that
                // startSplitting may have just set again.
                return
            }
            PendingAction.None -> {}
        }
        pendingAction = PendingAction.None
    }

    /**
     * The UI must call this after opening the picker; otherwise requestFilePicker stays true.
     */
    fun onFilePickerHandled() {
        _uiState.value = _uiState.value.copy(requestFilePicker = false)
    }

    /**
     * Uses 1024-based units, so 1,572,864 bytes gives 1536 KB, shown as "1.50 MB"; 2048 gives
     * "2.00 KB"; 500 gives "500 B". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private fun formatFileSize(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        if (mb >= 1.0) {
            return String.format("%.2f MB", mb)
        }
        if (kb >= 1.0) {
            return String.format("%.2f KB", kb)
        }
        return "$bytes B"
    }
}
