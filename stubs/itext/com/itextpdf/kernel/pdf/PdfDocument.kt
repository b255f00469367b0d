/*
 * Stand-in for iText's kernel (com.itextpdf.kernel.pdf), which may not be used here (AGPL). It has
 * only the members that PdfSplitterService calls and hands the work on to Apache PDFBox.
 */
package com.itextpdf.kernel.pdf

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument

/** A PDF file to read; PdfDocument(reader) opens it. */
class PdfReader(internal val file: File) {
    fun close() {}
}

/** A PDF file to write; PdfDocument(writer) saves to it when closed. */
class PdfWriter(internal val file: File) {
    fun close() {}
}

class PdfDocument private constructor(
    private val document: PDDocument,
    private val writer: PdfWriter?
) {
    constructor(reader: PdfReader) : this(Loader.loadPDF(reader.file), null)

    constructor(writer: PdfWriter) : this(PDDocument(), writer)

    val numberOfPages: Int
        get() = document.numberOfPages

    /** Copies pages pageFrom to pageTo, 1-based and inclusive, to the end of toDocument. */
    fun copyPagesTo(pageFrom: Int, pageTo: Int, toDocument: PdfDocument) {
        for (page in pageFrom..pageTo) {
            toDocument.document.importPage(document.getPage(page - 1))
        }
    }

    fun close() {
        writer?.let { document.save(it.file) }
        document.close()
    }
}
