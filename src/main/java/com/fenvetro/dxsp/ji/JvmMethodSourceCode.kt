/*
 * Wraps a reflected JVM method as script source, with module, name, doc and kind taken from a
 * Config instead of from annotations.
 */
package com.fenvetro.dxsp.ji

import com.fenvetro.dxsp.type.FunKind
import java.lang.reflect.Method

class JvmMethodSourceCode private constructor(
    val sourceMethod: Method,
    config: Config,
) : JvmReflectSourceCode(config.moduleName, config.name, config.doc) {

    val kind: FunKind = config.kind

    /**
     * Overloads that share one method name get the same id.
     */
    override val sourceCodeId: String get() = "${sourceMethod.declaringClass.name}#${sourceMethod.name}"

    companion object {
        @JvmStatic
        fun of(method: Method, config: Config): JvmMethodSourceCode = JvmMethodSourceCode(method, config)
    }
}
