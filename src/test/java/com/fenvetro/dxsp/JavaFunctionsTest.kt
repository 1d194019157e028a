package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.type.FunKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * A caller's own Java functions: a static `@Fun` method, a `@Fun` computation class with a record
 * result, and an unannotated method.
 */
class JavaFunctionsTest {
    private val hypot = Math::class.java.getMethod("hypot", Double::class.java, Double::class.java)

    @Test
    fun callerFunctionsRunInScripts() {
        // collectAnnotated picks up the @Fun members of MyFunctions, both the method and the
        // computation class.
        val shell = newShellBuilder()
            .addSources(JvmReflectSourceCode.collectAnnotated(MyFunctions::class.java))
            .addSources(listOf(JvmMethodSourceCode.of(hypot, JvmReflectSourceCode.Config("my", "hyp", FunKind.PURE, ""))))
            .build().valueOrThrow
        val script = shell.compile("""
            import my.*
            def r = range(close)
            out = scale(r.hi - r.lo, k = 10) + hyp(close, 4)
        """.trimIndent())
        // close 3, 5, 1, 4: hi - lo 0, 2, 4, 4; hypot(3, 4) is 5
        assertEquals(
            listOf(5.0, 20 + Math.hypot(5.0, 4.0), 40 + Math.hypot(1.0, 4.0), 40 + Math.hypot(4.0, 4.0)),
            script.run(listOf(3.0, 5.0, 1.0, 4.0)).map { it?.get("") },
        )
    }

    @Test
    fun faultyFunctionsAreReported() {
        // The build still yields a shell, with an error per faulty function.
        val report = newShellBuilder()
            .addSources(JvmReflectSourceCode.collectAnnotated(MyFunctions.Faulty::class.java)).build()
        // Compared as a set, so the order in which the report lists the errors does not matter.
        assertEquals(
            setOf("source method must be static", "unsupported parameter type: int",
                "fun must not have default and named out simultaneously"),
            report.errors.map { it.message }.toSet(),
        )
    }
}
