/*
 * Produces a specialized closure by calling specialize on the given IniClosure with the source
 * region and an Int-keyed map of IniValue parameters.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.source.SourceCodeRegion

internal object SpecializedClosureFactory : (IniClosure, SourceCodeRegion, Map<Int, IniValue>) -> IniClosure {
            override fun invoke(closure: IniClosure, region: SourceCodeRegion, parameters: Map<Int, IniValue>): IniClosure {
                return closure.specialize(region, parameters)
            }
        }
