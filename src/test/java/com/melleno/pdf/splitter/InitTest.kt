package com.melleno.pdf.splitter

import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.Properties
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InitTest : AppTest() {
    private fun update(force: Boolean) =
        """{"versionName":"1.1","content":"修复问题","downloadUrl":"http://localhost/app.apk","force":$force}"""

    @Test
    fun initDataSetsTheMaxFileSize() {
        launch(initAnswer(fileSize = 7))
        assertEquals("/init?versionCode=1", server.takeRequest().path)
        assertEquals(7, state.maxFileSizeMB)
        compose.onNodeWithText("正在加载初始化数据...").assertDoesNotExist()
    }

    @Test
    fun failedInitKeepsTheDefaultAndTheScreenUsable() {
        val failures = listOf(
            MockResponse().setResponseCode(500),
            initAnswer(fileSize = 7, code = 0),
            MockResponse().setBody("""{"code":1,"msg":"ok","data":null}""")
        )
        for (failure in failures) {
            launch(failure)
            assertEquals(15, state.maxFileSizeMB)
            assertTrue(!state.isLoading && !state.showUpdateDialog)
        }
    }

    @Test
    fun updateDialogIsDismissed() {
        launch(initAnswer(update = update(force = false)))
        see("发现新版本 1.1")
        compose.onNodeWithText("修复问题").assertExists()
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithText("发现新版本 1.1").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateOpensTheDownloadAndStays() {
        launch(initAnswer(update = update(force = true)))
        see("发现新版本 1.1")
        compose.onNodeWithText("稍后再说").assertDoesNotExist()
        compose.onNodeWithText("立即更新").performClick()
        compose.waitForIdle()
        assertEquals(Uri.parse("http://localhost/app.apk"), shadowOf(activity).nextStartedActivity.data)
        compose.onNodeWithText("发现新版本 1.1").assertExists()
    }

    @Test
    fun standInServerAnswersFromItsSettings() {
        val settings = Properties().apply { File("stubs/server/init-server.properties").reader().use(::load) }
        val port = ServerSocket(0).use { it.localPort }
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/server/InitServer.java", "$port").start()
        try {
            val base = "http://localhost:$port/"
            val bad = (1..100).firstNotNullOf {
                runCatching { URL("${base}init?versionCode=x").readText() }.getOrElse { Thread.sleep(200); null }
            }
            assertTrue(bad, bad.startsWith("""{"code":0,"msg":"""))
            val latest = URL("${base}init?versionCode=${settings["latestVersionCode"]}").readText()
            assertTrue(latest, latest.contains(""""update":null"""))

            System.setProperty("pdfsplitter.server", base)
            launch()
            see("发现新版本 ${settings["versionName"]}")
            assertEquals(settings["fileSize"], "${state.maxFileSizeMB}")
        } finally {
            process.destroy()
        }
    }
}
