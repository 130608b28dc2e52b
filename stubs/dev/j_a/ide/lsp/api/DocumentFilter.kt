// Stand-in for the IDE's language-server API (dev.j_a.ide.lsp.api), which no registry serves:
// the API's own document filter value, as DocumentFilterConverters fills it.
package dev.j_a.ide.lsp.api

import org.eclipse.lsp4j.RelativePattern
import org.eclipse.lsp4j.jsonrpc.messages.Either

data class DocumentFilter(
    val language: String?,
    val scheme: String?,
    val pattern: Either<String, RelativePattern>?,
)
