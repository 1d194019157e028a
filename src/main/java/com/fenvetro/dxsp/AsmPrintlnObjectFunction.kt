package com.fenvetro.dxsp

import java.io.PrintStream

internal object AsmPrintlnObjectFunction : (PrintStream, Any?) -> Unit {
    /**
     * The Any? overload prints whatever println(Object) prints for value, including null.
     */
    override operator fun invoke(stream: PrintStream, value: Any?) = stream.println(value)
}
