package dev.ide.lsp.capabilities

import dev.j_a.ide.lsp.api.DocumentFilter
import dev.j_a.ide.lsp.api.serverCapabilities.Registrations

// One registration of a method: its id, if it has one, and its options
class Registration(private val id: String?, private val options: OptionsWithFilters) {
    fun id(): String? = id

    fun options(): OptionsWithFilters = options
}

// A registration's options with the document filters it applies to
class OptionsWithFilters(val options: Any?, val filters: List<DocumentFilter>)

// The registrations that get() answers with
class RegistrationsHolder<D>(override val registrations: List<D>) : Registrations<D>
