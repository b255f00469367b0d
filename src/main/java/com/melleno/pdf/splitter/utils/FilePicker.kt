/*
 * Lets a ComponentActivity pick one PDF through the system content picker: pickPdfFile stores the
 * callback and launches the request, and the registered handler forwards the returned Uri to it.
 */
package com.melleno.pdf.splitter.utils

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * 文件选择器工具类
 */
class FilePicker(private val activity: ComponentActivity, onResult: ((Uri?) -> Unit)? = null) {
    private val filePickerLauncher: ActivityResultLauncher<String>
    // Given at construction too, so a pick that returns to a recreated activity still arrives.
    private var onFileSelected: ((Uri?) -> Unit)? = onResult

    init {
        // Registration must happen before the activity reaches STARTED, so construct this during
        // the activity's creation. A cancelled pick delivers null.
        filePickerLauncher = activity.registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri ->
            onFileSelected?.invoke(uri)
        }
    }

    /**
     * 启动文件选择器
     */
    fun pickPdfFile(onResult: (Uri?) -> Unit) {
        // A second call before a result arrives replaces the callback, so only the latest caller
        // is notified.
        onFileSelected = onResult
        filePickerLauncher.launch("application/pdf")
    }
}
