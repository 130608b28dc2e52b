/*
 * Exercises CapabilityRegistry in a fixed order: init seeds static capabilities, then a hover
 * listener is added, a dynamic hover registration is made under the id "hover-1", and that same id
 * is unregistered, with registration counts printed at each step.
 */
package dev.ide.lsp.example

import com.google.gson.JsonParser
import dev.ide.lsp.capabilities.CapabilityRegistry
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.WorkspaceServerCapabilities

// A caller of CapabilityRegistry: static capabilities, one dynamic hover registration, a listener, and its removal
fun main() {
    val hover = ServerRequests.TextDocument.hover
    val workspaceFolders = ServerRequests.Workspace.didChangeWorkspaceFolders
    val registry = CapabilityRegistry()

    registry.init(ServerCapabilities().apply {
        // Setting true makes hoverProvider a left-side Either, which the hover request's converter
        // turns into an empty HoverRegistrationOptions.
        setHoverProvider(true)
        workspace = WorkspaceServerCapabilities(WorkspaceFoldersOptions().apply {
            supported = true
            setChangeNotifications("workspace-folders")
        })
    })
    println("static hover: ${registry.get(hover).registrations.size}, workspace folders: ${registry.get(workspaceFolders).registrations.size}")

    registry.addListener(hover, ServerCapabilitiesListener { _, method -> println("changed: $method") })
    // Raw JSON options whose one document selector entry matches kotlin files with the file
    // scheme.
    val options = JsonParser.parseString("""{"documentSelector": [{"language": "kotlin", "scheme": "file"}]}""").asJsonObject
    registry.register("hover-1", hover.registrationMethod, options)
    println("hover registrations: ${registry.get(hover).registrations}")
    println("empty: ${registry.isEmpty}")

    // Uses the same id and registration method as the register call above.
    registry.unregister("hover-1", hover.registrationMethod)
    println("hover registrations after unregister: ${registry.get(hover).registrations.size}")
}
