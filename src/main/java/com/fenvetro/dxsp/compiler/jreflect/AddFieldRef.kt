/*
 * Exposes IniRec.Builder::addField as a named singleton KFunction3 by delegating to that method
 * reference.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.IniValue
import kotlin.reflect.KFunction3

internal object AddFieldRef : KFunction3<IniRec.Builder, String, IniValue, IniRec.Builder> by IniRec.Builder::addField
