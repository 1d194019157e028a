/*
 * Prints a nullable string and a line separator to the given stream.
 */
package com.fenvetro.dxsp

import java.io.PrintStream

internal object AsmPrintlnStringFunction : (PrintStream, String?) -> Unit {
    override operator fun invoke(stream: PrintStream, value: String?) = stream.println(value)
}
