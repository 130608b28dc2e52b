// Stand-in for the IDE's language-server API (dev.j_a.ide.lsp.api.serverCapabilities), which no registry serves:
// a request with its static capability and dynamic options, and the two requests that CapabilityRegistry's jobs need.
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.HoverOptions
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

class ServerRequest<D : Any>(
    val method: String,
    val registrationMethod: String,
    val dynamicOptionsType: Class<D>?,
    private val staticCapability: (Any) -> Any?,
    private val staticToDynamic: (Any) -> D?,
) {
    // The static capability of this request on a capabilities object, or null where it has none
    fun getStaticServerCapabilities(obj: Any): Any? = staticCapability(obj)

    // The static capability as dynamic options, or null where it is switched off
    fun convertStaticOptions(options: Any): D? = staticToDynamic(options)
}

object ServerRequests {
    object Workspace {
        val didChangeWorkspaceFolders = ServerRequest(
            "workspace/didChangeWorkspaceFolders",
            "workspace/didChangeWorkspaceFolders",
            WorkspaceFoldersOptions::class.java,
            { (it as? WorkspaceServerCapabilities)?.workspaceFolders },
            { it as? WorkspaceFoldersOptions },
        )
    }

    object TextDocument {
        val hover = ServerRequest(
            "textDocument/hover",
            "textDocument/hover",
            HoverRegistrationOptions::class.java,
            { (it as? ServerCapabilities)?.hoverProvider },
            { provider ->
                val either = provider as? Either<*, *>
                when {
                    either?.left == true -> HoverRegistrationOptions()
                    either?.right is HoverOptions ->
                        HoverRegistrationOptions().apply { workDoneProgress = (either.right as HoverOptions).workDoneProgress }
                    else -> null
                }
            },
        )
    }

    val allRegistered: List<ServerRequest<*>> = listOf(Workspace.didChangeWorkspaceFolders, TextDocument.hover)
}
