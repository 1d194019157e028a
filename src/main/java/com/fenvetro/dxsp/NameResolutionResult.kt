/*
 * Represents the outcome of resolving a name, either resolved shell elements with function keys or
 * the full names still pending. Builder merges several outcomes, and build yields Pending as soon
 * as any pending full name was collected, dropping everything resolved so far.
 */
package com.fenvetro.dxsp

/**
 * Result of resolving of name.
 */
sealed class NameResolutionResult {

    class Resolved(val group: ShellElementGroup, val funKeys: Set<ShellFunKey> = emptySet()) : NameResolutionResult() {
        /**
         * True when either the group or the function keys hold something, so an empty Resolved
         * counts as nothing found.
         */
        fun hasResolved(): Boolean = !group.isEmpty() || funKeys.isNotEmpty()
    }

    class Pending(val pendingFullNames: Set<String>) : NameResolutionResult()

    class Builder {
        private val group = ShellElementGroup()
        private val funKeys = mutableSetOf<ShellFunKey>()
        private val pendingFullNames = mutableSetOf<String>()

        fun add(other: NameResolutionResult) {
            when (other) {
                is Resolved -> {
                    group.add(other.group)
                    funKeys.addAll(other.funKeys)
                }
                is Pending -> pendingFullNames.addAll(other.pendingFullNames)
            }
        }

        fun build(): NameResolutionResult {
            return if (pendingFullNames.isNotEmpty()) {
                Pending(pendingFullNames)
            } else {
                Resolved(group, funKeys)
            }
        }
    }
}
