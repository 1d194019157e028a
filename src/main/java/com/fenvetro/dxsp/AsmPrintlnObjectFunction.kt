package com.fenvetro.dxsp

import java.io.PrintStream

internal object AsmPrintlnObjectFunction : (PrintStream, Any?) -> Unit {
    /**
     * The Any? overload prints whatever println(Object) prints for p2, including null.
     */
    override operator fun invoke(p1: PrintStream, p2: Any?) = p1.println(p2)
}
