package com.melleno.pdf.splitter

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melleno.pdf.splitter.viewmodel.MainViewModel
import com.melleno.pdf.splitter.viewmodel.UiState
import java.io.ByteArrayInputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowEnvironment

/** Starts the real MainActivity against a MockWebServer and plays the system's part. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = MockWebServer()
    lateinit var activity: MainActivity

    val state: UiState
        get() = ViewModelProvider(activity)[MainViewModel::class.java].uiState.value

    @Before
    fun setUpDevice() {
        ShadowEnvironment.addExternalDir("storage")
        // As on a device, Download lies under external storage. One folder for the whole run, as
        // FileProvider keeps the roots that it first finds.
        val storage = File("target/external-storage").absoluteFile.apply { deleteRecursively() }.toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        grantStorage(AppOpsManager.MODE_DEFAULT) // as on a new device: no all-files access yet
        Robolectric.setupContentProvider(TestFiles::class.java, "test.files")
    }

    @After
    fun stopServer() = server.shutdown()

    /** With no answers the app asks the server that its setting names. */
    fun launch(vararg answers: MockResponse) {
        if (answers.isNotEmpty()) {
            answers.forEach(server::enqueue)
            System.setProperty("pdfsplitter.server", server.url("/").toString())
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitUntil(15_000) { state.initDataLoaded }
    }

    /** All-files access, as the user sets it on its settings page. */
    fun grantStorage(mode: Int = AppOpsManager.MODE_ALLOWED) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            mode
        )
    }

    fun nextRequest(): IntentForResult = shadowOf(activity).nextStartedActivityForResult

    /** Answers a request that the activity started, as the system would. */
    fun answer(request: IntentForResult, data: Intent? = null) {
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    fun see(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun pick(name: String) {
        compose.onNodeWithText("点击选择PDF文件").performClick()
        compose.waitForIdle()
        answer(nextRequest(), picked(name))
    }

    /** What the picker returns for a file of [TestFiles]. */
    fun picked(name: String): Intent = Intent().setData(Uri.parse("content://test.files/$name"))

    /** A PDF of [pages] pages, each padded with [padding] bytes of uncompressed content. */
    fun pdf(name: String, pages: Int, padding: Int = 0): File = PDDocument().use { document ->
        repeat(pages) {
            val page = PDPage()
            val content = "%" + "x".repeat(padding) + "\n"
            page.setContents(PDStream(document, ByteArrayInputStream(content.toByteArray())))
            document.addPage(page)
        }
        TestFiles.file(name).also { document.save(it) }
    }
}

fun initAnswer(fileSize: Int = 15, update: String = "null", code: Int = 1): MockResponse =
    MockResponse().setBody("""{"code":$code,"msg":"ok","data":{"fileSize":$fileSize,"update":$update}}""")

/** The content provider behind a picked file: names and sizes files from the app's files dir. */
class TestFiles : ContentProvider() {
    companion object {
        fun file(name: String) = File(RuntimeEnvironment.getApplication().filesDir, name)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(uri.lastPathSegment, file(uri.lastPathSegment!!).length()))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
