/*
 * Exposes IniValues.findCommonOffset as a function value that reduces a flag and IniValue array to
 * an offset.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues

internal object OutOffsetFinder : (Boolean, Array<IniValue>) -> Int by IniValues::findCommonOffset
