package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.IniValue

/**
 * Delegates to IniRec.Builder.addField; receiver first, then field name and value.
 */
private object AddFieldRef : (IniRec.Builder, String, IniValue) -> IniRec.Builder by IniRec.Builder::addField
