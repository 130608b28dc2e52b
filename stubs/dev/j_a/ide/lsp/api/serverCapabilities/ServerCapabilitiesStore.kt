// Stand-in for the IDE's language-server API (dev.j_a.ide.lsp.api.serverCapabilities), which no registry serves:
// the store, its answer and its listener, with the members that CapabilityRegistry implements and calls.
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

interface ServerCapabilitiesStore {
    val staticCapabilities: ServerCapabilities?

    fun <D : Any> get(serverRequest: ServerRequest<D>): Registrations<D>
}

interface Registrations<D> {
    // The registrations held for one request, each with its options and document filters
    val registrations: List<Any?>
}

fun interface ServerCapabilitiesListener {
    fun serverCapabilitiesChanged(store: ServerCapabilitiesStore, method: String)
}
