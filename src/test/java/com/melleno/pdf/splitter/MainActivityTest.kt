package com.melleno.pdf.splitter

import android.app.AppOpsManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    /** README's start command runs this one and prints what the screen shows. */
    @Test
    fun startShowsTheMainScreen() {
        launch()
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        compose.onNodeWithText("PDF 拆分器").assertExists()
        compose.onNodeWithText("点击选择PDF文件").assertExists()
        compose.onNodeWithText("开始拆分").assertIsNotEnabled()
    }

    @Test
    fun pickingShowsThePdfOrWhyNot() {
        grantStorage()
        launch(initAnswer())
        TestFiles.file("notes.txt").writeText("text")
        compose.onNodeWithText("点击选择PDF文件").performClick()
        compose.waitForIdle()
        val request = nextRequest()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("application/pdf", request.intent.type)
        answer(request, picked("notes.txt"))
        see("请选择有效的PDF文件")

        pick("missing.pdf")
        see("文件读取失败", substring = true)

        TestFiles.file("report.pdf").writeBytes(ByteArray(1536))
        pick("report.pdf")
        see("已选择文件")
        compose.onNodeWithText("report.pdf").assertExists()
        compose.onNodeWithText("1.50 KB").assertExists()
        compose.onNodeWithText("开始拆分").assertIsEnabled()
    }

    @Test
    fun grantedAccessResumesThePick() {
        launch(initAnswer())
        pdf("a.pdf", 1)
        pick("a.pdf")
        compose.onNodeWithText("授予权限").performClick()
        compose.waitForIdle()
        val request = nextRequest()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        grantStorage()
        answer(request)
        val picker = nextRequest()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        answer(picker, picked("a.pdf"))
        see("a.pdf")

        grantStorage(AppOpsManager.MODE_DEFAULT)
        compose.onNodeWithText("开始拆分").performClick()
        compose.onNodeWithText("授予权限").performClick()
        compose.waitForIdle()
        grantStorage()
        answer(nextRequest())
        see("拆分完成")
    }

    @Test
    fun refusedAccessDropsTheAction() {
        launch(initAnswer())
        pdf("a.pdf", 1)
        pick("a.pdf")
        compose.onNodeWithText("授予权限").performClick()
        compose.waitForIdle()
        answer(nextRequest())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(state.requestFilePicker || state.showPermissionDialog)

        pick("a.pdf")
        compose.onNodeWithText("去设置").performClick()
        compose.waitForIdle()
        assertEquals(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(activity).nextStartedActivity.action
        )
        pick("a.pdf")
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("需要存储权限").assertDoesNotExist()
    }
}
