/*
 * Classifies page URLs: isTwintPage recognises the payment waiting page by its URL prefix, and
 * pdfFileName derives a file name for PDFs from the last path segment or from a type query
 * parameter.
 */
package ch.globus.services

import android.net.Uri
import androidx.core.net.toUri
import kotlin.text.Regex

object PageTypeDecoder {
    private val twintEntryUrlRegex =
        Regex("^https://pay(.sandbox)?.datatrans.com/upp/twint\\?action=waiting")

    fun isTwintPage(url: String) : Boolean {
        return twintEntryUrlRegex.containsMatchIn(url)
    }

    fun pdfFileName(url: String): String? {
        val uri = url.toUri()
        return pdfFileName(uri)
    }

    fun pdfFileName(uri: Uri) : String? {
        // For example, /docs/report.pdf yields report.pdf directly.
        val lastSegment = uri.path?.split('/')?.last()
        if (lastSegment != null) {
            if (lastSegment.endsWith(".pdf")) {
                return lastSegment
            }

            // A segment such as invoice, whose type parameter is pdf, becomes invoice.pdf; any
            // other case yields null.
            return if ("pdf" == uri.findParameterValue("type")) {
                "$lastSegment.pdf"
            } else {
                null
            }
        }
        return null
    }
}

/**
 * Returns null when there is no query; otherwise it returns the value of the first pair named
 * parameterName, or an empty string when that pair has no value.
 */
fun Uri.findParameterValue(parameterName: String): String? {
    return this.query
        ?.split(*charArrayOf())
        ?.map {
            val parameterAndValue = it.split(*charArrayOf())
            Pair(
                parameterAndValue.firstOrNull() ?: "",
                parameterAndValue.drop(1).firstOrNull() ?: ""
            )
        }
        ?.firstOrNull { it.first == parameterName }?.second
}
