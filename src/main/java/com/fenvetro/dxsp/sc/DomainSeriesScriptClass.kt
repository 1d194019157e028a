/*
 * Exposes a domain series template as a script function. Each call forks the template with the
 * call-site arguments and gets or creates the matching domain series. That series is returned with
 * an empty computation, so nothing is done here per tick.
 */
package com.fenvetro.dxsp.sc

import com.fenvetro.dxsp.DomainSeriesTemplateImpl
import com.fenvetro.dxsp.EmptyComputation
import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptConstImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance

internal class DomainSeriesScriptClass(val template: DomainSeriesTemplateImpl) :
  ScriptClassImpl(template.meta) {

  override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
    val template = this.template.fork(createArgs(ctx), ctx.callsiteRegion)
    val data = ctx.init.getOrCreateDomainSeries(template, ctx.callsiteRegion)
    return ScriptInstance(EmptyComputation.INSTANCE, data.series)
  }

  private fun createArgs(ctx: ScriptInitContext): Map<Int, ScriptConstImpl> {
    val params = this.meta.type.params
    // Functions without parameters need no argument map.
    if (params.isEmpty()) return emptyMap()
    // start from the template defaults, then override with the values given at the call site
    val paramsMap = template.meta.paramDefaults.mapValues { it.value.valueAsConst }.toMutableMap()
    for (param in params) {
      // A parameter missing at the call site keeps its template default; a given value must be an
      // IniConst.
      ctx.getParamValue(param.index)?.also { value ->
        paramsMap[param.index] = (value as IniConst).toScriptConst()
      }
    }
    return paramsMap
  }
}
