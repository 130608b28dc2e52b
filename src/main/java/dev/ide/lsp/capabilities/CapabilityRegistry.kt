/*
 * Keeps a language server's capabilities as a per-method set of registrations, each pairing an
 * optional id with options and converted document filters. init stores the static
 * ServerCapabilities and turns every static capability that a known request can convert into a
 * registration. register and unregister then add or remove dynamic registrations, and both notify
 * the listeners attached to that method through addListener. get answers a request with a snapshot
 * of the options registered for its method. Log texts, assertion messages and some getter and JSON
 * key names come from a companion string table that is decoded on first use.
 */
package dev.ide.lsp.capabilities

import com.google.common.collect.ListMultimap
import com.google.common.collect.MultimapBuilder
import com.google.common.collect.Multimaps
import com.google.common.collect.SetMultimap
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.Registrations
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.lsp4j.DocumentFilterConverters
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either

class CapabilityRegistry : ServerCapabilitiesStore {
    /**
     * Guava's synchronized wrapper locks each single call, but iterating a view returned by get
     * needs an explicit synchronized block on this multimap, as get does below. Linked hash set
     * values keep registrations in insertion order and skip an entry equal to one already stored
     * for the method.
     */
    private val registrationsByMethod: SetMultimap<String, Registration> =
        Multimaps.synchronizedSetMultimap(
            MultimapBuilder.hashKeys().linkedHashSetValues().build()
        )

    /**
     * Unlike the registrations, this multimap has no synchronized wrapper. Array-list values keep
     * duplicates, so a listener added twice for a method is called twice per change.
     */
    private val listenersByMethod: ListMultimap<String, ServerCapabilitiesListener> =
        MultimapBuilder.hashKeys().arrayListValues().build()

    /**
     * Stays null until init runs; afterwards it holds the object passed to init.
     */
    override var staticCapabilities: ServerCapabilities? = null
        private set

    val isEmpty: Boolean
        get() = registrationsByMethod.isEmpty

    /**
     * Scans the top-level capability object, then its workspace sub-object, because some static
     * capabilities sit on one and some on the other. Each call adds registrations and never clears
     * earlier ones.
     */
    fun init(serverCapabilities: ServerCapabilities) {
        staticCapabilities = serverCapabilities
        registerStaticCapabilities(serverCapabilities)
        registerStaticCapabilities(serverCapabilities.workspace)
    }

    /**
     * Registers no listeners. A null object, such as a missing workspace section, is skipped.
     */
    private fun registerStaticCapabilities(capabilities: Any?) {
        if (capabilities == null) return

        // Every known request tries to extract its own static capability from the object; a
        // request that finds none returns null and is passed over.
        for (request in ServerRequests.allRegistered) {
            val staticServerCapabilities = request.getStaticServerCapabilities(capabilities)
            if (staticServerCapabilities != null) {
                // Converts the static form into the request's dynamic options type. A null result
                // means no registration is added, though the workspace-folders check below still
                // sees that null.
                val dynamicOptions = request.convertStaticOptions(staticServerCapabilities)
                if (dynamicOptions != null) {
                    // the registration id may sit on the options object itself or on either side of an Either
                    var registrationId = readStringOption(
                        staticServerCapabilities, decryptString(-14205, -15279)
                    )
                    // The fallback lookups only apply when the static value is an Either, trying
                    // its left side first and then its right.
                    if (registrationId == null && staticServerCapabilities is Either<*, *>) {
                        registrationId = readStringOption(staticServerCapabilities.left, decryptString(-14205, -15279))
                    }
                    if (registrationId == null && staticServerCapabilities is Either<*, *>) {
                        registrationId = readStringOption(staticServerCapabilities.right, decryptString(-14205, -15279))
                    }

                    // A selector is taken only when the static value itself is a
                    // TextDocumentRegistrationOptions; one wrapped in an Either yields no filters.
                    val documentSelector = if (staticServerCapabilities is TextDocumentRegistrationOptions) {
                        staticServerCapabilities.documentSelector
                    } else {
                        null
                    }

                    // addRegistration may still fill in a missing id from the dynamic options.
                    addRegistration(registrationId, request.registrationMethod, dynamicOptions, documentSelector)
                }

                if (dynamicOptions is WorkspaceFoldersOptions) {
                    // changeNotifications is an Either whose left side is a string id; a boolean
                    // on the right side gives null here, so nothing extra is registered.
                    val changeNotificationsId = dynamicOptions.changeNotifications?.left
                    if (changeNotificationsId != null) {
                        // Goes through register with null options, so didChangeWorkspaceFolders
                        // gets default-constructed options and its listeners are notified during
                        // init.
                        register(
                            changeNotificationsId,
                            ServerRequests.Workspace.didChangeWorkspaceFolders.registrationMethod,
                            null
                        )
                    }
                }
            }
        }
    }

    // Reads a public, non-synthetic String getter by name; null if it is absent or has another return type
    private fun readStringOption(obj: Any?, methodName: String): String? {
        if (obj == null) return null
        return try {
            val method = obj.javaClass.getMethod(methodName)
            // getMethod finds public methods, including inherited ones. An exact String return
            // type is required, so a getter typed Any or CharSequence yields null even if it
            // returns a string.
            if (method.isSynthetic) null else if (method.returnType == String::class.java) method.invoke(obj) as? String else null
        } catch (ignored: NoSuchMethodException) {
            null
        }
    }

    /**
     * Adds one dynamic registration. Options may come in as raw JSON, as an instance of the
     * request's options type, or as null. The method name must belong to a known ServerRequest, or
     * the call only logs a warning and returns.
     */
    fun register(registrationId: String?, method: String, registerOptions: Any?) {
        // These checks run only when the JVM has assertions enabled. Otherwise an empty id or
        // method passes through, and an empty method is then rejected by the lookup below.
        assert(registrationId == null || registrationId.isNotEmpty()) { decryptString(-14206, -15510) }
        assert(method.isNotEmpty()) { decryptString(-14206, -15510) }

        val serverRequest = ServerRequests.allRegistered.find { it.registrationMethod == method }
        if (serverRequest == null) {
            lspCoreLogger.warn(decryptString(-14195, -22816) + method)
            return
        }

        // JSON is parsed into the request's options type. An object already of that type is used
        // unchanged, and any other object is dropped with a warning. Null options fall back to a
        // no-arg instance of the type, or to null if the request has no type or construction
        // throws.
        val dynamicOptions = when {
            registerOptions is JsonObject -> parseDynamicOptions(serverRequest, registerOptions)
            registerOptions != null && serverRequest.dynamicOptionsType?.isInstance(registerOptions) == true -> registerOptions
            registerOptions != null -> {
                lspCoreLogger.warn(decryptString(-14202, 16071) + registerOptions)
                null
            }
            else -> try {
                serverRequest.dynamicOptionsType?.getConstructor()?.newInstance()
            } catch (err: Exception) {
                lspCoreLogger.warn(decryptString(-14194, 30907) + method, err)
                null
            }
        }

        // Filters come either from a key in the raw JSON or from the selector of an options
        // object. JSON lacking the key, and every other input, gives null, which addRegistration
        // turns into an empty filter list.
        val documentFilters = when {
            registerOptions is JsonObject && registerOptions.has(decryptString(-14203, 6496)) -> {
                val documentSelector = registerOptions.get(decryptString(-14208, -9214))
                if (documentSelector != null) parseDocumentFilters(documentSelector) else null
            }
            registerOptions is TextDocumentRegistrationOptions -> registerOptions.documentSelector
            else -> null
        }

        // The registration is stored before listeners run, so a listener that calls get already
        // sees the new options.
        addRegistration(registrationId, method, dynamicOptions, documentFilters)

        for (listener in listenersByMethod.get(method)) {
            listener.serverCapabilitiesChanged(this, method)
        }
    }

    /**
     * Removes every registration of the method whose id equals registrationId. A registration
     * stored with a null id never matches.
     */
    fun unregister(registrationId: String, method: String) {
        lspCoreLogger.debug(decryptString(-14196, -8775) + registrationId + decryptString(-14204, 14619) + method)
        val registrations = registrationsByMethod.get(method)
        val removed = registrations.removeIf { registration ->
            matchesRegistration(registrationId, registration)
        }
        // Only checked with assertions on; with them off, an unknown id is ignored silently and
        // listeners are still notified.
        assert(removed) { decryptString(-14207, 15485) }

        for (listener in listenersByMethod.get(method)) {
            listener.serverCapabilitiesChanged(this, method)
        }
    }

    /**
     * The isEmpty check reads the live view without the lock, so a registration added right after
     * it can be missed by this call. That is harmless, because registering notifies listeners
     * afterwards.
     */
    override fun <D : Any> get(serverRequest: ServerRequest<D>): Registrations<D> {
        val matchedRegistrations: Set<Registration> = registrationsByMethod.get(serverRequest.registrationMethod)
        if (matchedRegistrations.isEmpty()) return emptyRegistrations as Registrations<D>
        // Mapping inside the multimap's lock copies the options into a new list, so the returned
        // holder does not change if registrations change later. Entries keep registration order.
        val options = synchronized(registrationsByMethod) { matchedRegistrations.map { it.options() } }
        // Both casts are unchecked. They rely on each stored options value matching the request's
        // D.
        return RegistrationsHolder(options) as Registrations<D>
    }

    fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener) {
        // Listeners are keyed by registration method, so every request sharing that method shares
        // its listeners.
        listenersByMethod.get(request.registrationMethod).add(listener)
    }

    /**
     * Shared by init and register to build and store one registration. With no explicit id, it
     * asks the options for a String getter named from the string table. With no options either,
     * the id stays null.
     */
    private fun addRegistration(registrationId: String?, methodName: String, registerOptions: Any?, selectors: List<DocumentFilter>?) {
        var resolvedId = registrationId
        if (resolvedId == null && registerOptions != null) {
            val stringOption = readStringOption(registerOptions, decryptString(-14193, 25885))
            if (stringOption != null) {
                resolvedId = stringOption
            }
        }

        // Each lsp4j DocumentFilter is converted through DocumentFilterConverters. A null selector
        // becomes an empty list, so the stored filters are never null.
        val filters = selectors?.map(DocumentFilterConverters.converter::convert) ?: emptyList()

        registrationsByMethod.put(methodName, Registration(resolvedId, OptionsWithFilters(registerOptions, filters)))
    }

    private fun parseDocumentFilters(json: JsonElement): List<DocumentFilter>? {
        return try {
            // The element is read as a JSON array of filters. A JSON null yields null from Gson,
            // and the safe call keeps that as null.
            LanguageServerGson.getDefaultGson().fromJson(json, Array<DocumentFilter>::class.java)?.toList()
        } catch (err: JsonParseException) {
            // A malformed selector is logged at debug level only; the registration is still
            // stored, just without filters.
            lspCoreLogger.debug(decryptString(-14201, 12875) + json, err)
            null
        }
    }

    private fun <D : Any> parseDynamicOptions(request: ServerRequest<D>, json: JsonObject): D? {
        return try {
            // When the request has no options type, this call passes Gson a null type. Only
            // JsonParseException is caught here.
            LanguageServerGson.getDefaultGson().fromJson(json, request.dynamicOptionsType)
        } catch (err: JsonParseException) {
            lspCoreLogger.warn("Could not parse the registration options of " + request.registrationMethod + ": " + json, err)
            null
        }
    }

    /**
     * Compares ids by equality, so a null registration id is never equal to the non-null id passed
     * by unregister.
     */
    private fun matchesRegistration(registrationId: String, registration: Registration): Boolean {
        return registration.id() == registrationId
    }

    companion object {
        /**
         * Holds twelve packed entries filled by the init block below. decryptString turns each one
         * into readable text when it is first requested.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Starts all null; decryptString fills a slot the first time it decodes that slot.
         */
        private val decryptedStrings: Array<String?>

        // Unpacks the string table from two packed blocks of length-prefixed, XOR-masked chunks
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            // Each packed block is a run of chunks, each chunk preceded by one char whose code is
            // its length. The first chunk's length is set here rather than read from the block.
            var chunkLength = '$'.code
            var offset = -1
            var key = 49
            var lastBlock = false
            while (true) {
                // Starts at -1 so this step lands on 0 for the first chunk. Later it steps past
                // the length char just read.
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles through seven values by position in the chunk, and is
                    // combined with the block's key.
                    val mask = when (index % 7) {
                        0 -> 45
                        1 -> 33
                        2 -> 14
                        3 -> 106
                        4 -> 20
                        5 -> 66
                        else -> 106
                    }
                    // For example, with key 49 and index 0 the mask is 45, so the first char is
                    // xored with 49 xor 45 = 28.
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                // Moves to the char right after the chunk, which is the next chunk's length if any
                // text remains.
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                // Exactly two blocks are read. The second has its own first-chunk length and key,
                // and entries keep counting on from the first block.
                if (lastBlock) break
                lastBlock = true
                packed = ""
                packedLength = packed.length
                chunkLength = '\u001f'.code
                offset = -1
                key = 122
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(12)
        }

        /**
         * One shared holder with no options. get casts it to any D because it contains no values
         * of that type.
         */
        private val emptyRegistrations = RegistrationsHolder<Any>(emptyList())

        // Decodes a table entry on first use and caches the result
        private fun decryptString(index: Int, seed: Int): String {
            // Only the low 16 bits of index xor the constant are kept. The result must fall in
            // 0..11, or the array access throws.
            val slot = (index xor 0xffffc887.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The shift comes from the low byte of the entry's first stored char, looked up in
                // a fixed table. The one byte value not listed, 255, gives 45.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 102
                    1 -> 55
                    2 -> 237
                    3 -> 236
                    4 -> 122
                    5 -> 234
                    6 -> 161
                    7 -> 181
                    8 -> 192
                    9 -> 180
                    10 -> 201
                    11 -> 247
                    12 -> 68
                    13 -> 207
                    14 -> 233
                    15 -> 16
                    16 -> 63
                    17 -> 227
                    18 -> 42
                    19 -> 249
                    20 -> 60
                    21 -> 232
                    22 -> 138
                    23 -> 253
                    24 -> 26
                    25 -> 46
                    26 -> 27
                    27 -> 152
                    28 -> 185
                    29 -> 225
                    30 -> 224
                    31 -> 100
                    32 -> 186
                    33 -> 159
                    34 -> 21
                    35 -> 87
                    36 -> 53
                    37 -> 67
                    38 -> 90
                    39 -> 97
                    40 -> 103
                    41 -> 65
                    42 -> 7
                    43 -> 242
                    44 -> 238
                    45 -> 199
                    46 -> 127
                    47 -> 43
                    48 -> 80
                    49 -> 78
                    50 -> 209
                    51 -> 143
                    52 -> 38
                    53 -> 137
                    54 -> 113
                    55 -> 150
                    56 -> 44
                    57 -> 64
                    58 -> 135
                    59 -> 241
                    60 -> 109
                    61 -> 12
                    62 -> 74
                    63 -> 187
                    64 -> 252
                    65 -> 166
                    66 -> 205
                    67 -> 75
                    68 -> 92
                    69 -> 4
                    70 -> 123
                    71 -> 157
                    72 -> 196
                    73 -> 133
                    74 -> 184
                    75 -> 83
                    76 -> 37
                    77 -> 208
                    78 -> 81
                    79 -> 251
                    80 -> 197
                    81 -> 59
                    82 -> 139
                    83 -> 114
                    84 -> 104
                    85 -> 163
                    86 -> 56
                    87 -> 239
                    88 -> 190
                    89 -> 121
                    90 -> 24
                    91 -> 231
                    92 -> 126
                    93 -> 96
                    94 -> 3
                    95 -> 76
                    96 -> 50
                    97 -> 204
                    98 -> 72
                    99 -> 25
                    100 -> 245
                    101 -> 40
                    102 -> 146
                    103 -> 32
                    104 -> 178
                    105 -> 254
                    106 -> 110
                    107 -> 132
                    108 -> 219
                    109 -> 218
                    110 -> 140
                    111 -> 89
                    112 -> 203
                    113 -> 160
                    114 -> 214
                    115 -> 183
                    116 -> 62
                    117 -> 131
                    118 -> 235
                    119 -> 35
                    120 -> 243
                    121 -> 73
                    122 -> 34
                    123 -> 23
                    124 -> 112
                    125 -> 82
                    126 -> 70
                    127 -> 142
                    128 -> 167
                    129 -> 158
                    130 -> 202
                    131 -> 115
                    132 -> 17
                    133 -> 165
                    134 -> 217
                    135 -> 1
                    136 -> 229
                    137 -> 176
                    138 -> 182
                    139 -> 18
                    140 -> 168
                    141 -> 244
                    142 -> 54
                    143 -> 156
                    144 -> 212
                    145 -> 172
                    146 -> 193
                    147 -> 130
                    148 -> 5
                    149 -> 15
                    150 -> 136
                    151 -> 223
                    152 -> 47
                    153 -> 248
                    154 -> 144
                    155 -> 200
                    156 -> 31
                    157 -> 48
                    158 -> 85
                    159 -> 170
                    160 -> 213
                    161 -> 220
                    162 -> 88
                    163 -> 86
                    164 -> 129
                    165 -> 108
                    166 -> 51
                    167 -> 29
                    168 -> 2
                    169 -> 39
                    170 -> 71
                    171 -> 145
                    172 -> 22
                    173 -> 149
                    174 -> 194
                    175 -> 66
                    176 -> 195
                    177 -> 6
                    178 -> 210
                    179 -> 226
                    180 -> 98
                    181 -> 198
                    182 -> 9
                    183 -> 125
                    184 -> 0
                    185 -> 250
                    186 -> 154
                    187 -> 28
                    188 -> 84
                    189 -> 171
                    190 -> 119
                    191 -> 246
                    192 -> 19
                    193 -> 230
                    194 -> 128
                    195 -> 61
                    196 -> 79
                    197 -> 151
                    198 -> 162
                    199 -> 221
                    200 -> 11
                    201 -> 58
                    202 -> 177
                    203 -> 179
                    204 -> 57
                    205 -> 240
                    206 -> 8
                    207 -> 228
                    208 -> 91
                    209 -> 106
                    210 -> 14
                    211 -> 173
                    212 -> 148
                    213 -> 124
                    214 -> 216
                    215 -> 255
                    216 -> 164
                    217 -> 36
                    218 -> 211
                    219 -> 101
                    220 -> 105
                    221 -> 107
                    222 -> 206
                    223 -> 30
                    224 -> 69
                    225 -> 169
                    226 -> 141
                    227 -> 94
                    228 -> 117
                    229 -> 13
                    230 -> 134
                    231 -> 33
                    232 -> 93
                    233 -> 49
                    234 -> 174
                    235 -> 10
                    236 -> 120
                    237 -> 222
                    238 -> 41
                    239 -> 147
                    240 -> 175
                    241 -> 20
                    242 -> 188
                    243 -> 77
                    244 -> 95
                    245 -> 99
                    246 -> 191
                    247 -> 111
                    248 -> 116
                    249 -> 153
                    250 -> 189
                    251 -> 215
                    252 -> 52
                    253 -> 118
                    254 -> 155
                    else -> 45
                }
                // The seed's low byte, minus the shift and wrapped into 0..255, starts the key for
                // even positions. For example, 10 - 102 = -92, plus 256 gives 164.
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The seed's second byte, shifted down by 8 and treated the same way, starts the
                // key for odd positions; bits above 16 are ignored.
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = (c.code xor evenKey).toChar()
                        // After each char, the key is rotated right by 3 within 8 bits and then
                        // xored with the just-decoded char. For example, 9 (00001001) rotates to
                        // 33 (00100001). Each key therefore depends on every earlier decoded char
                        // at its parity, so decoding must run from the start.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caching means each slot is decoded at most once per successful call, and later
                // calls return the same interned string.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
