package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.IniRec

/**
 * Delegates to IniRec.Builder.build, turning the builder into an IniRec.
 */
private object IniRecBuildRef : (IniRec.Builder) -> IniRec by IniRec.Builder::build
