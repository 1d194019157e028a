package com.fenvetro.dxsp.source

import java.io.IOException

/**
 * A source whose content is text.
 */
interface TextSourceCode : SourceCode {
    /**
     * Declared for Java callers, who must handle IOException as a checked exception.
     */
    @Throws(IOException::class)
    fun readSourceAsString(): String
}
