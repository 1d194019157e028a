/*
 * Matches one call's arguments against a function's parameter signature, collecting errors instead
 * of throwing. The caller passes each argument to resolveArg in call order, then calls
 * checkNoMissing, then reads result. Positional arguments bind by their position, while named ones
 * bind by lookup, and any positional argument after a named one is rejected. argIndices records
 * which parameter each argument filled and drives both the missing check and the result. Arguments
 * are type-checked by unification, and const parameters also get a purity check.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunParamSignature
import com.fenvetro.dxsp.typesAreEqual
import com.fenvetro.dxsp.unifyTypes
import com.fenvetro.dxsp.makeTypeErrorMsg

internal class FunParamSignatureResolver(
  private val callsiteSymbol: Symbol,
  private val paramSignature: FunParamSignature
) {
  private val paramCount = paramSignature.params.size
  /**
   * Unnamed parameters are left out, so they can only be filled positionally.
   */
  private val paramsByName = paramSignature.params.filter { it.name != null }.associateBy { it.name!! }
  private var seenNamed = false
  /**
   * Maps parameter index to argument position; for example, f(x, b = y) against (a, b) yields {0
   * to 0, 1 to 1}.
   */
  private val argIndices = mutableMapOf<Int, Int>()
  private val puredCallerParams = mutableSetOf<String>()
  /**
   * Ensures the too-many-arguments error is added at most once per call.
   */
  private var tooManyArgs = false

  private val errors: MutableList<ScriptError> = mutableListOf()

  /**
   * Run this only after every argument is resolved, because any required parameter not yet in
   * argIndices is reported.
   */
  fun checkNoMissing() {
    paramSignature.params.filterNot { it.isOptional }.filterNot { it.index in argIndices }.map { param ->
      scriptError(callsiteSymbol.region, "missing required ${param.textDescription}")
    }.let { errors.addAll(it) }
  }

  class Result(
    val paramSignature: FunParamSignature,
    val argIndices: Map<Int, Int>,
    val puredCallerParams: Set<String>,
    val errors: List<ScriptError>
  )

  /**
   * Wraps the resolver's own collections, so read it once resolution is finished.
   */
  val result get() = Result(paramSignature, argIndices, puredCallerParams, errors)

  fun resolveArg(argIndex: Int, argCallsiteSymbol: Symbol?, argType: TypeInfo?, region: SourceCodeRegion) {
    require(argIndex >= 0)
    if (argIndex >= paramCount && !tooManyArgs) {
      tooManyArgs = true
      errors.add(scriptError(callsiteSymbol.region, "too many arguments: expected maximum $paramCount"))
    }
    /**
     * Overflowing named arguments are still looked up by name, so they can report their own
     * errors.
     */
    if (argCallsiteSymbol != null) resolveNamedArg(argIndex, argCallsiteSymbol, argType, region)
    else resolvePositionalArg(argIndex, argType, region)
  }

  private fun resolvePositionalArg(argIndex: Int, argType: TypeInfo?, region: SourceCodeRegion) {
    if (seenNamed) {
      errors.add(scriptError(region, "positional argument appears after named"))
      return
    }
    // Extra positional arguments were already reported above and are dropped here.
    if (argIndex >= paramCount) return
    val param = paramSignature.params[argIndex]
    checkArg(param, argType, region)
    argIndices[param.index] = argIndex
  }

  private fun resolveNamedArg(argIndex: Int, argCallsiteSymbol: Symbol, argType: TypeInfo?, region: SourceCodeRegion) {
    seenNamed = true
    val argCallsiteName = argCallsiteSymbol.name
    val param = paramsByName[argCallsiteName] ?: run {
      errors.add(scriptError(argCallsiteSymbol.region, "no such parameter '$argCallsiteName'"))
      return
    }
    // This also catches a name that repeats a positional argument, e.g. f(1, a = 2) when a is the
    // first parameter.
    if (param.index in argIndices) {
      errors.add(scriptError(argCallsiteSymbol.region, "duplicate argument '$argCallsiteName'"))
      return
    }
    checkArg(param, argType, region)
    argIndices[param.index] = argIndex
  }

  private fun checkArg(param: FunParamSignature.Param, argType: TypeInfo?, region: SourceCodeRegion): Boolean {
    val argValueType = argType?.valueType
    if (argValueType != null) {
      val paramType = param.type
      val unifiedType = unifyTypes(paramType, argValueType)
      // If unifying with the argument changes the parameter type, the argument does not fit the
      // parameter.
      if (!typesAreEqual(paramType, unifiedType)) {
        val errorMessage = buildString {
          append("argument type does not match for ${param.textDescription}\n")
          append(makeTypeErrorMsg(paramType, argValueType))
        }
        errors.add(scriptError(region, errorMessage))
        return false
      }
    }

    // Unknown purity passes, as does any argument for a non-const parameter.
    val argPurity = argType?.purity ?: return true
    if (!param.isConst) return true
    return when (argPurity) {
      Purity.Pure -> true
      Purity.Impure -> {
        errors.add(scriptError(region, "expected const value for ${param.textDescription}"))
        false
      }
      is Purity.Depends -> {
        puredCallerParams.addAll(argPurity.autoPurityParams)
        true
      }
    }
  }

}
