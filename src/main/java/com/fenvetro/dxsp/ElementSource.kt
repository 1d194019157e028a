package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunParamSignature

/**
 * An element source that can be compiled to the corresponding [ShellElement].
 *
 * This interface can be implemented to represent source of the element in [ScriptLibrary].
 * For example:
 *  - source code of a file
 *  - source code of a function
 *  - binary library
 *
 * See also [ShellLibrary].
 *
 * See also [ScriptLibraryBuilder.addElement].
 */
interface ElementSource {

    /**
     * Module name to which this element belongs.
     */
    val moduleName: String

    /**
     * Simple name of the element: `FunctionName` for example.
     */
    val simpleName: String

    /**
     * Qualified (full) name of the element: `com.fenvetro.dxsp.FunctionName` for example.
     */
    val fullName: String

    /**
     * The symbol of the element.
     */
    val symbol: Symbol

    /**
     * Compiles the element with the provided [context] to the instance of [ShellElement].
     *
     * _This method can be invoked several times with the same parameters,
     * but the [ShellElement] expected to be the same._
     */
    fun compile(context: ElementCompilationContext): Report<CompilationResult>

    /**
     * Outcome of one compile attempt: a finished element, a failure, or a wait for dependencies to
     * be compiled first.
     */
    sealed class CompilationResult {
        class Compiled(
            val element: ShellElement
        ) : CompilationResult()

        // Failure carries no element; the optional parameter signature is the only detail kept for
        // callers.
        class Errored(
            val paramSignature: FunParamSignature? = null,
        ) : CompilationResult()

        // The source to retry, possibly replaced by one with resolved dependencies, plus the full
        // names still awaited.
        class Pending(
            /**
             * An element source that can be compiled to an instance of [ShellElement].
             * It can be the same object or another one with having resolved dependencies.
             */
            val elementSource: ElementSource,
            val paramSignature: FunParamSignature? = null,
            /**
             * Pending full names of dependencies that required for compilation
             */
            val pendingFullNames: Set<String>,
        ) : CompilationResult() {

            /**
             * A pending result with nothing to wait for could never be retried to completion, so
             * an empty set is rejected at construction.
             */
            init {
                require(pendingFullNames.isNotEmpty()) {
                    "expected pending names"
                }
            }
        }
    }
}
