/*
 * Shared SLF4J logger for the capabilities package, named after it.
 */
package dev.ide.lsp.capabilities

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val lspCoreLogger: Logger = LoggerFactory.getLogger("dev.ide.lsp.capabilities")
