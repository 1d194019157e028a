/*
 * Builds the three directive-name sets from shell options: each option value is split on commas
 * into trimmed names, any name holding '.' throws a script exception, and named output and named
 * attribute names may not overlap. A missing option yields an empty set.
 */
package com.fenvetro.dxsp

/**
 * Options, specifying what and how to use directives
 */
class DirectiveOptions(
    val outDirectives: Set<String> = emptySet(),
    val namedOutDirectives: Set<String> = emptySet(),
    val namedAttrDirectives: Set<String> = emptySet(),
) {
    companion object {
        fun from(opts: ShellOpts): DirectiveOptions {
            val outDirectives = opts.get(DxsCompiler.OPT_OUT_DIRECTIVES)?.parseCsvLine().orEmpty()
            outDirectives.forEach { if ('.' in it) throw scriptException("output directives must not contain '.': `$it`") }

            val namedOutDirectives = opts.get(DxsCompiler.OPT_NAMED_OUT_DIRECTIVES)?.parseCsvLine()?.toSet()
            namedOutDirectives?.forEach { if ('.' in it) throw scriptException("named output directives must not contain '.': `$it`") }

            val namedAttrDirectives = opts.get(DxsCompiler.OPT_NAMED_ATTR_DIRECTIVES)?.parseCsvLine()?.toSet()
            namedAttrDirectives?.forEach { if ('.' in it) throw scriptException("named attribute directives must not contain '.': `$it`") }

            // Both options must be present for a clash to exist; an absent option contributes no
            // names.
            if (namedOutDirectives != null && namedAttrDirectives != null) {
                val clashedNamedDirs = namedOutDirectives intersect namedAttrDirectives
                if (clashedNamedDirs.isNotEmpty()) throw scriptException("named output and attribute directives must not clash: $clashedNamedDirs")
            }

            // Duplicate output directive names collapse only here, when the list becomes a set.
            return DirectiveOptions(outDirectives.toSet(), namedOutDirectives.orEmpty(), namedAttrDirectives.orEmpty())
        }

        private fun String.parseCsvLine(): List<String> {
            // Empty pieces are dropped, so " a, ,b," gives [a, b].
            return split(",").mapNotNull {
                it.trim().takeIf(String::isNotEmpty)
            }
        }
    }
}
