/*
 * Holds script text in memory as a TextSourceCode. A Builder collects the id, module, simple name
 * and content, and the language name is fixed when newBuilder creates it.
 */
package com.fenvetro.dxsp.source

/**
 * A text source held in memory. The module name defaults to the root module "".
 */
class StringSourceCode private constructor(
    override val langName: String,
    override val sourceCodeId: String,
    override val moduleName: String,
    override val simpleName: String,
    private val content: String
) : TextSourceCode {

    /**
     * Returns the stored text, so this never performs I/O.
     */
    override fun readSourceAsString(): String = content

    override fun toString(): String = sourceCodeId

    class Builder internal constructor(private val langName: String) {
        private var sourceCodeId: String? = null
        /**
         * Stays empty unless set, which places the source in the root module; the other fields
         * have no default.
         */
        private var moduleName: String = ""
        private var simpleName: String? = null
        private var content: String? = null

        fun setSourceCodeId(sourceCodeId: String): Builder = apply { this.sourceCodeId = sourceCodeId }

        fun setModuleName(moduleName: String): Builder = apply { this.moduleName = moduleName }

        fun setSimpleName(simpleName: String): Builder = apply { this.simpleName = simpleName }

        fun setContent(content: String): Builder = apply { this.content = content }

        /**
         * Throws IllegalStateException for the first unset field, checked in the order id, simple
         * name, content. The builder is not reset, so it can be changed and built again.
         */
        fun build(): StringSourceCode = StringSourceCode(
            langName,
            checkNotNull(sourceCodeId) { "source code id is not set" },
            moduleName,
            checkNotNull(simpleName) { "simple name is not set" },
            checkNotNull(content) { "content is not set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(langName: String): Builder = Builder(langName)
    }
}
