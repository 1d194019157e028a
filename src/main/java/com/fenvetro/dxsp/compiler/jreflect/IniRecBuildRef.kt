/*
 * Singleton KFunction1 delegating to IniRec.Builder::build, turning a builder into an IniRec.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec
import kotlin.reflect.KFunction1

internal object IniRecBuildRef : KFunction1<IniRec.Builder, IniRec> by IniRec.Builder::build
