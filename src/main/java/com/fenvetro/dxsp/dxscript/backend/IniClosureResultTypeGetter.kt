/*
 * Exposes IniClosure's resultType member as an unbound reference taking the closure as receiver.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniClosure

internal val IniClosureResultTypeGetter = IniClosure::resultType;
