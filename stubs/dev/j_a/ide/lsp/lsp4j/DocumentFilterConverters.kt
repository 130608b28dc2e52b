// Stand-in for the IDE's language-server API (dev.j_a.ide.lsp.lsp4j), which no registry serves:
// only the converter that CapabilityRegistry calls.
package dev.j_a.ide.lsp.lsp4j

import dev.j_a.ide.lsp.api.DocumentFilter
import org.eclipse.lsp4j.DocumentFilter as Lsp4jDocumentFilter

object DocumentFilterConverters {
    val converter = DocumentFilterConverter()

    class DocumentFilterConverter {
        fun convert(filter: Lsp4jDocumentFilter): DocumentFilter =
            DocumentFilter(filter.language, filter.scheme, filter.pattern)
    }
}
