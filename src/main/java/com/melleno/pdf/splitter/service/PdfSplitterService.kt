/*
 * Splits a PDF into page-range files on the IO dispatcher, choosing how many parts to make from
 * the input's byte size and writing each part into a fixed folder under the public Downloads
 * directory. splitPdf opens the source once, copies consecutive page ranges into new documents
 * named by generateOutputFileName, and returns the files in page order inside a Result.
 */
package com.melleno.pdf.splitter.service

import android.content.Context
import android.os.Environment
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfSplitterService(
    private val context: Context
) {
    companion object {
        private const val OUTPUT_FOLDER_NAME = "轻办公助手"
    }

    /**
     * Sizes are counted in whole megabytes. A maxFileSizeMB of 0 makes the division throw, and
     * that comes back as a failed Result.
     */
    suspend fun splitPdf(inputFile: File, maxFileSizeMB: Int = 15): Result<List<File>> = withContext(Dispatchers.IO) {
        var sourceDoc: PdfDocument? = null
        try {
            val outputDir = createOutputDirectory()
            
            // 按文件大小计算拆分份数
            val totalSize = inputFile.length()
            // The count is an integer division plus one more part. A 40 MB file with the 15 MB
            // default gives 40/15 = 2, so 3 parts, and any file under 15 MB gives 1 part.
            val numParts = (totalSize / (1024 * 1024) / maxFileSizeMB).toInt() + 1

            // 读取原始PDF
            val reader = PdfReader(inputFile)
            sourceDoc = PdfDocument(reader)
            val totalPages = sourceDoc.numberOfPages
            // The +1 rounds up so every page fits. For example, 10 pages over 3 parts gives 4
            // pages per part, with ranges 1-4, 5-8 and 9-10.
            val pagesPerPart = (totalPages / numParts) + 1

            val outputFiles = mutableListOf<File>()

            for (i in 0 until numParts) {
                val startPage = i * pagesPerPart + 1
                val endPage = minOf((i + 1) * pagesPerPart, totalPages)

                // Because of the round-up, the pages can run out before all parts are made. For
                // example, 2 pages over 3 parts gives 1-1 and 2-2, then the loop stops.
                if (startPage > totalPages) {
                    break
                }

                val outputFileName = generateOutputFileName(inputFile.nameWithoutExtension, startPage, endPage)
                val outputFile = File(outputDir, outputFileName)

                // 创建输出文档
                val writer = PdfWriter(outputFile)
                val destDoc = PdfDocument(writer)

                // 复制指定页面范围到新文档
                try {
                    sourceDoc.copyPagesTo(startPage, endPage, destDoc)
                } finally {
                    destDoc.close()
                    writer.close()
                }

                outputFiles.add(outputFile)
            }

            sourceDoc.close()
            reader.close()
            Result.success(outputFiles)
        } catch (e: Exception) {
            // Errors are returned, not thrown, once the source is closed. Files written before the
            // error stay in the output folder.
            sourceDoc?.close()
            Result.failure(e)
        }
    }

    /**
     * Reuses the folder if it already exists; otherwise it is created along with any missing
     * parent folders.
     */
    private fun createOutputDirectory(): File {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val outputDir = File(downloadDir, OUTPUT_FOLDER_NAME)
        
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        
        return outputDir
    }

    private fun generateOutputFileName(originalName: String, startPage: Int, endPage: Int): String {
        // For example, "report" with pages 1 to 4 gives "report_1-4.pdf", so running again on the
        // same input produces the same names.
        return "${originalName}_${startPage}-${endPage}.pdf"
    }
}
