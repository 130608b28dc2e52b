// Stand-in for the IDE's language-server API (dev.j_a.ide.lsp.api.json), which no registry serves:
// only what CapabilityRegistry calls, handing on to lsp4j's own JSON handler.
package dev.j_a.ide.lsp.api.json

import com.google.gson.Gson
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

object LanguageServerGson {
    private val gson: Gson by lazy { MessageJsonHandler(emptyMap()).gson }

    // A Gson with lsp4j's type adapters (Either, enums and the rest)
    fun getDefaultGson(): Gson = gson
}
