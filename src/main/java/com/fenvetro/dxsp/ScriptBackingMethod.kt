package com.fenvetro.dxsp

import com.fenvetro.dxsp.compiler.jreflect.ReflectMeta

/**
 * Metadata of [ScriptClass] implementation method intended for implementing script.
 */
data class ScriptBackingMethod(val reflectMeta: ReflectMeta.ForMethod)
