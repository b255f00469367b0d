package com.melleno.pdf.splitter

import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melleno.pdf.splitter.utils.FolderOpener
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SplitTest : AppTest() {
    private val outputDir
        get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "轻办公助手")

    private fun split(name: String, maxFileSizeMB: Int = 15) {
        grantStorage()
        launch(initAnswer(fileSize = maxFileSizeMB))
        pick(name)
        see("已选择文件")
        compose.onNodeWithText("开始拆分").performClick()
    }

    @Test
    fun splitWritesPartsByPageRange() {
        pdf("big.pdf", 10, padding = 260_000)
        split("big.pdf", maxFileSizeMB = 1)
        see("拆分完成")
        val pages = listOf("big_1-4.pdf", "big_5-8.pdf", "big_9-10.pdf").map { name ->
            compose.onNodeWithText(name).assertExists()
            Loader.loadPDF(File(outputDir, name)).use { it.numberOfPages }
        }
        assertEquals(listOf(4, 4, 2), pages)
        compose.onNodeWithText("关闭").performClick()
        see("点击选择PDF文件")
    }

    @Test
    fun resultDialogOpensAPartAndTheFolder() {
        pdf("small.pdf", 2)
        split("small.pdf")
        see("small_1-2.pdf")
        compose.onNodeWithText("small_1-2.pdf").performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals("application/pdf", viewer.type)
        // Android 7 and later refuse a file:// Uri that leaves the app.
        assertEquals("content", viewer.data!!.scheme)
        activity.contentResolver.openInputStream(viewer.data!!)!!.use { Loader.loadPDF(it.readBytes()).close() }
        compose.onNodeWithText("打开文件夹").performClick()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type)
        see("点击选择PDF文件")
    }

    @Test
    fun invalidPdfFailsTheSplit() {
        TestFiles.file("x.pdf").writeText("not a pdf")
        split("x.pdf")
        see("PDF拆分失败", substring = true)
    }

    @Test
    fun folderOpenerOpensOrTellsWhereToLook() {
        launch(initAnswer())
        FolderOpener.openOutputFolder(activity)
        assertTrue(outputDir.isDirectory)
        assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, shadowOf(activity).nextStartedActivity.type)

        // Outside an activity no intent starts without FLAG_ACTIVITY_NEW_TASK.
        val app = RuntimeEnvironment.getApplication()
        FolderOpener.openOutputFolder(app)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/sdcard/Download/轻办公助手"))
        FolderOpener.openFile(app, File(outputDir, "a.pdf"))
        assertEquals("无法打开文件：a.pdf", ShadowToast.getTextOfLatestToast())
    }
}
