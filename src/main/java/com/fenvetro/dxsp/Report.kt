package com.fenvetro.dxsp

/**
 * The outcome of an operation: a value, errors, or both. A value may come with errors, and
 * [valueOrNull] hands it back even then.
 */
class Report<out T> private constructor(val valueOrNull: T?, val errors: List<ScriptError>) {

    /**
     * Throws a [ScriptException] with the errors when there is no value.
     */
    val valueOrThrow: T get() = valueOrNull ?: throw ScriptException(errors)

    companion object {
        /**
         * The errors are copied, so a live list passed in is not seen through later.
         */
        @JvmStatic
        fun <T> of(value: T?, errors: Collection<ScriptError>): Report<T> = Report(value, errors.toList())

        // A null value here gives a report with neither value nor errors, and its valueOrThrow
        // throws with an empty list.
        @JvmStatic
        fun <T> ofValue(value: T): Report<T> = Report(value, emptyList())

        // Report<Nothing> fits any Report<T> because T is covariant.
        @JvmStatic
        fun ofErrors(errors: Collection<ScriptError>): Report<Nothing> = Report(null, errors.toList())
    }
}
