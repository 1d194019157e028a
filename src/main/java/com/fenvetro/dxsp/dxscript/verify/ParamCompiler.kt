/*
 * Compiles a parameter's default-value expression into a script parameter value. `compile` first
 * runs `ExprVerifier` with a context that resolves no locals, then walks the verified tree with a
 * `ParamCompiler` built from the root's inferred info. Literals become bool, number or string
 * values. Calls become enum, const or domain-series data values, and specializations become
 * references. Dot, if and array expressions are rejected. Each problem is reported to the issue
 * collector, and a `Result` with no value is returned so compilation can continue.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptParamValue
import com.fenvetro.dxsp.ScriptParamValueImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirExprVisitor
import com.fenvetro.dxsp.sc.DomainSeriesScriptClass
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError

/**
 * The private constructor makes `compile` the only entry point, so a visitor always sees a tree
 * that has already been verified.
 */
class ParamCompiler private constructor(
    private val inferredInfo: InferredInfo,
    private val issueCollector: IssueCollector
) : DirExprVisitor<DirContext, ParamCompiler.Result> {

    /**
     * A null `resolvedValue` means no value was produced, either because an issue was reported or
     * because the name stayed unresolved.
     */
    class Result(
        val expr: DirExpr<DirContext>,
        val inferredInfo: InferredInfo,
        val resolvedValue: ScriptParamValueImpl?,
        val typeInfo: TypeInfo?
    ) {
    }

    override fun visitBool(expr: DirExpr.Bool<DirContext>) =
        makeResult(expr, resolvedValue = ScriptParamValueImpl.ofBool(expr.value, expr.region))

    override fun visitNum(expr: DirExpr.Num<DirContext>) =
        makeResult(expr, resolvedValue = ScriptParamValueImpl.ofNum(expr.value, expr.region))

    override fun visitStr(expr: DirExpr.Str<DirContext>) =
        makeResult(expr, resolvedValue = ScriptParamValueImpl.ofStr(expr.value, expr.region))

    override fun visitCall(expr: DirExpr.Call<DirContext>): Result {
        // A call with one numeric-const argument is folded as a unary operator before name
        // resolution; anything else falls through.
        tryVisitUnaryOp(expr)?.let { return it }

        if (expr.args?.args?.isNotEmpty() == true) {
            issueCollector += scriptError(expr.region, "call with args is not allowed for a value")
            // reported, but recovered
            return makeResult(expr)
        }
        // The verifier attaches a resolved value to names bound to enum entries, consts, types,
        // modules or locals.
        val resolvedValue = expr.a.resolvedValueOrNull
        if (resolvedValue != null) {
            return when (resolvedValue) {
                is ResolvedValue.Enum -> makeResult(
                    expr,
                    resolvedValue = ScriptParamValueImpl.ofEnum(
                        resolvedValue.value, expr.a.type.valueType as EnumType, expr.region)
                )
                is ResolvedValue.Local -> throw IllegalStateException("local values are not allowed in expr context")
                is ResolvedValue.Const -> makeResult(
                    expr,
                    resolvedValue = ScriptParamValueImpl.ofConst(resolvedValue.value.value, expr.region)
                )
                is ResolvedValue.Type -> {
                    issueCollector += scriptError(
                        expr.region, "type is not a value: ${resolvedValue.valueType.typeName}"
                    )
                    // reported, but recovered
                    makeResult(expr)
                }
                is ResolvedValue.Module -> {
                    issueCollector += scriptError(
                        expr.region, "module is not a value: ${resolvedValue.moduleName}"
                    )
                    // reported, but recovered
                    makeResult(expr)
                }
            }
        }
        // No dependency means the verifier left the name unresolved, pending or errored and has
        // already recorded that, so no value is produced.
        val depScriptClass = getFunctionDependencyOrNull(expr.symbol) ?: return makeResult(expr)
        // Only domain-series classes yield a data value; other function dependencies are reported
        // and give no value.
        if (depScriptClass !is DomainSeriesScriptClass) {
            issueCollector += scriptError(
                expr.region, "only domain-series mentions can be used as a default parameter value")
            return makeResult(expr)
        }
        // The template is forked with the call's region, so the value points at its use site.
        val dataValue = ScriptParamValueImpl.ofData(depScriptClass.template.fork(region = expr.region))
        return makeResult(expr, resolvedValue = dataValue)
    }

    private fun tryVisitUnaryOp(expr: DirExpr.Call<DirContext>): Result? {
        // Exactly one positional argument qualifies; a named argument (one with `paramSymbol`) is
        // not an operator operand.
        val arg = expr.args?.takeIf { it.args.size == 1 }?.args?.first()
        if (arg == null || arg.paramSymbol != null) return null
        // The operand is compiled recursively, and any issues it reports stay recorded. If this
        // returns null, the one-argument call is then reported as a call with args.
        val res = visitExpr(arg.expr)
        val resolvedValue = res.resolvedValue
        if (resolvedValue == null || resolvedValue.kind != ScriptParamValue.Kind.CONST || !resolvedValue.type.isNum)
            return null
        val v = resolvedValue.valueAsDouble
        // `unaryMinus` builds a new number from the negated double, for example 3.0 becomes -3.0.
        // `unaryPlus` returns the operand's own result, whose expr is the argument rather than the
        // call.
        return when (expr.symbol.name) {
            "unaryMinus" -> makeResult(expr, ScriptParamValueImpl.ofNum(-v, expr.region))
            "unaryPlus" -> res
            else -> null
        }
    }

    override fun visitSpec(expr: DirExpr.Spec<DirContext>): Result {
        if (expr.args?.args?.isNotEmpty() == true) {
            issueCollector += scriptError(expr.region, "specialization is not allowed for a value")
            // reported, but recovered
            return makeResult(expr)
        }
        // Unlike `visitCall`, any dependency class is accepted here and wrapped as a reference.
        val dep = getFunctionDependencyOrNull(expr.symbol) ?: return makeResult(expr)
        val dataValue = ScriptParamValueImpl.ofRef(dep, expr.region)
        return makeResult(expr, resolvedValue = dataValue)
    }

    override fun visitDot(expr: DirExpr.Dot<DirContext>): Result {
        issueCollector += scriptError(expr.region, "dot-operator is not allowed in parameter default value expression")
        return makeResult(expr)
    }

    override fun visitIf(expr: DirExpr.If<DirContext>): Result {
        issueCollector += scriptError(expr.region, "if-expression is not allowed in parameter default value expression")
        return makeResult(expr)
    }

    override fun visitArr(expr: DirExpr.Arr<DirContext>): Result {
        issueCollector += scriptError(expr.region, "array-expression is not allowed in parameter default value expression")
        return makeResult(expr)
    }

    /**
     * The map is keyed by the symbol at the use site and is filled in during verification.
     */
    private fun getFunctionDependencyOrNull(useSymbol: Symbol): ScriptClassImpl? =
        inferredInfo.depFunByUseSymbol[useSymbol]

    /**
     * The verifier context exposes no local scope, so only global names can resolve inside a
     * default value.
     */
    private class ExprVerifierCtx(
        override val compilationContext: CompilationContext,
        private val annotationProvider: () -> DirContext
    ) : VerifierContext {

        override fun createDefaultAnnotation(): DirContext = annotationProvider()

        override fun resolveLocal(useSymbol: Symbol, requireFunction: Boolean): LocalSymbol? = null
    }

    companion object {
        fun compile(
            ctx: CompilationContext,
            expr: DirExpr<DirContext>,
            annotationProvider: () -> DirContext
        ): Result {
            // Verification must come first: it supplies the resolved values and dependency map
            // that the visitor reads.
            val exprVerifierCtx = ExprVerifierCtx(ctx, annotationProvider)
            val vExpr: DirExpr<DirContext> = ExprVerifier.run(expr, exprVerifierCtx)
            // Every `Result` from this run shares the root's inferred info.
            val inferredInfo = vExpr.a.inferredInfo
            return ParamCompiler(inferredInfo, ctx.issueCollector).visitExpr(vExpr)
        }
    }

    /**
     * Unless given, the type info is derived from the value, with purity exact to whether the
     * value is const; with no value it stays null.
     */
    private fun makeResult(
        expr: DirExpr<DirContext>,
        resolvedValue: ScriptParamValueImpl? = null,
        typeInfo: TypeInfo? = resolvedValue?.let { TypeInfo(it.type, Purity.exact(it.isConst)) }
    ): Result = Result(expr, inferredInfo, resolvedValue, typeInfo)
}
