package com.fenvetro.dxsp

import java.io.PrintStream

internal object AsmPrintlnStringFunction : (PrintStream, String?) -> Unit {
    /**
     * Null is passed through to println rather than rejected.
     */
    override operator fun invoke(p1: PrintStream, p2: String?) = p1.println(p2)
}
