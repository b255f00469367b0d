/*
 * Runs the PDF splitter's single screen. The activity builds the view model, a file picker and a
 * permission manager, then draws MainScreen from the view model's UI state. Taps call view-model
 * methods, and state flags come back to decide what is shown: the loading indicator, the error
 * card, the progress view and the permission, update and success dialogs. A file pick starts
 * either from the selector's click or from a requestFilePicker flag in the state. Both routes
 * reach the picker lambda built in onCreate, and a non-null Uri is passed to onFileSelected.
 */
package com.melleno.pdf.splitter

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.melleno.pdf.splitter.ui.components.FileSelector
import com.melleno.pdf.splitter.ui.components.PermissionDialog
import com.melleno.pdf.splitter.ui.components.SplittingProgress
import com.melleno.pdf.splitter.ui.components.SuccessDialog
import com.melleno.pdf.splitter.ui.components.UpdateDialog
import com.melleno.pdf.splitter.utils.FilePicker
import com.melleno.pdf.splitter.utils.FolderOpener
import com.melleno.pdf.splitter.utils.PermissionManager
import com.melleno.pdf.splitter.viewmodel.MainViewModel

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the view model to this activity, so the same instance and its state
     * survive configuration changes such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both register activity-result launchers, so they are made during creation.
        val onPicked: (Uri?) -> Unit = { uri -> uri?.let { viewModel.onFileSelected(it) } }
        val filePicker = FilePicker(this, onPicked)
        val permissionManager = PermissionManager(this) { granted ->
            viewModel.onPermissionResult(granted)
        }
        // The view model gets the manager here, before setContent, so it is already set by the
        // time the permission dialog can call requestPermission or openAppSettings.
        viewModel.setPermissionManager(permissionManager)
        setContent {
            MaterialTheme {
                MainScreen(viewModel = viewModel) {
                    // This lambda is the only way the screen opens the picker, whether from the
                    // FileSelector click or the requestFilePicker flag.
                    filePicker.pickPdfFile(onPicked)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onFileSelect: () -> Unit
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new emission
    // recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The context is read here during composition because the onOpenFolder lambda later runs
    // outside composition, where LocalContext can't be read.
    val context = LocalContext.current

    // 监听文件选择器请求
    if (uiState.requestFilePicker) {
        // The effect is keyed on the flag, so it launches once when the flag turns true and
        // doesn't restart on recompositions while the flag stays true; it runs again only after
        // the flag goes false and back to true.
        LaunchedEffect(uiState.requestFilePicker) {
            // 在 LaunchedEffect 中只调用文件选择器
            onFileSelect()
            // The view model is told the request was handled only after the picker has been
            // opened.
            viewModel.onFilePickerHandled()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("PDF 拆分器") })
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 加载指示器
            if (uiState.isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // This indicator is drawn above the selector and doesn't block it; it only
                        // shows while isLoading is true.
                        CircularProgressIndicator()
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("正在加载初始化数据...")
                    }
                }
            }

            // 文件选择区域
            FileSelector(
                fileName = uiState.fileName,
                fileSize = uiState.fileSize,
                isFileSelected = uiState.selectedFile != null,
                onClick = onFileSelect
            )

            // 错误信息
            uiState.errorMessage?.let { error ->
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Text(
                        text = error,
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }

            // 开始拆分按钮
            Button(
                onClick = { viewModel.startSplitting() },
                modifier = Modifier.fillMaxWidth(),
                enabled = uiState.selectedFile != null && !uiState.isSplitting
            ) {
                // The button around this label is enabled only when a file is selected and no
                // split is running, so a second split can't start while one is in progress.
                Text(
                    text = if (uiState.isSplitting) "正在拆分..." else "开始拆分",
                    fontSize = MaterialTheme.typography.titleMedium.fontSize
                )
            }

            // 拆分进度
            SplittingProgress(
                progress = uiState.splitProgress,
                isVisible = uiState.isSplitting
            )
        }
    }


    // 权限请求对话框
    if (uiState.showPermissionDialog) {
        // All three callbacks only forward to the view model, which decides whether
        // showPermissionDialog stays true.
        PermissionDialog(
            onRequestPermission = { viewModel.requestPermission() },
            onOpenSettings = { viewModel.openAppSettings() },
            onDismiss = { viewModel.dismissPermissionDialog() }
        )
    }

    // 新版本更新对话框
    uiState.updateInfo?.let { updateInfo ->
        if (uiState.showUpdateDialog) {
            // The update dialog needs both a non-null updateInfo and showUpdateDialog; updateInfo
            // alone shows nothing.
            UpdateDialog(
                updateInfo = updateInfo,
                onDismiss = { viewModel.dismissUpdateDialog() },
                onUpdate = { viewModel.onUpdateConfirmed() }
            )
        }
    }
    // 拆分完成对话框
    if (uiState.splitComplete && uiState.outputFiles.isNotEmpty()) {
        // The dialog shows only when the split is complete and at least one output file exists.
        // Both of its buttons call resetState, and opening the folder launches the file manager
        // first.
        SuccessDialog(
            outputFiles = uiState.outputFiles,
            onDismiss = { viewModel.resetState() },
            onOpenFolder = {
                // 打开文件管理器
                FolderOpener.intoFileManager(context)
                viewModel.resetState()
            }
        )
    }
}
