/*
 * Builds DirType trees from parsed type syntax. Named types get their arguments through the shared
 * expression builder. A field list becomes a function type when a kind token is present, or a
 * record type otherwise. The fields are walked once: positional and named entries are split,
 * const-marked types are wrapped, and optional names are recorded. Errors are thrown as script
 * exceptions carrying the source region.
 */
package com.fenvetro.dxsp.dxscript.parser

import com.fenvetro.dxsp.dxscript.dir.DirFactory
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.gen.DxScriptParser
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.validateSimpleName

/**
 * Type AST node builder. Used to construct [DirType] instances from the AST.
 */
internal class TypeBuilder<A>(
    /** Expression AST node builder. */
    private val exprVisitor: ExprBuilder<A>,
    /** Annotation factory. */
    private val annotationProvider: () -> A,
) : AbstractBuilder<DirType<A>>(exprVisitor.srcId), DirFactory<A> {
    /**
     * Each call invokes the provider again rather than reusing one stored annotation.
     */
    override fun createDefaultAnnotation(): A = annotationProvider()

    override fun visitTypeNamed(ctx: DxScriptParser.TypeNamedContext): DirType<A> {
        val name = ctx.name().symbol
        // Args stay null when the syntax has no argument list, and namedType receives that null.
        val args = ctx.args()?.let { with(ExprBuilder) { exprVisitor.buildArgs(it) } }
        return namedType(name, args, ctx.region)
    }

    override fun visitTypeFunc(ctx: DxScriptParser.TypeFuncContext): DirType<A> {
        var hasNamedArgs = false
        val posParams = mutableListOf<DirType<A>>()
        val namedParams = LinkedHashMap<String, DirType<A>>()
        val optParams = HashSet<String>()

        // Field order is enforced: once a named field appears, any later unnamed field is
        // rejected, so (x: int, int) fails on the second field.
        for (param in ctx.recType().fields) {
            val paramName = param.paramName?.text
            val paramType = visit(param.paramType).let {
                if (param.isConst != null) constType(it, it.region) else it
            }

            if (paramName != null) {
                hasNamedArgs = true
                val paramSymbol = paramName.validateSimpleName()

                // The duplicate check uses the validated symbol, so two spellings that validate to
                // the same symbol also collide.
                if (namedParams.containsKey(paramSymbol)) {
                    throw scriptException("duplicate name: $paramName", param.region)
                }
                namedParams[paramSymbol] = paramType

                if (param.isOpt != null) {
                    optParams.add(paramSymbol)
                }
            } else {
                if (hasNamedArgs) throw scriptException(
                    "positional argument follows named argument",
                    param.region
                )

                posParams.add(paramType)
            }
        }

        // A kind token means a function type whose result type is visited here; without one, the
        // fields form a record.
        return ctx.kind
            ?.let { kindToken ->
                // Any token other than the function kind keywords is rejected.
                val kind = when (kindToken.type) {
                    DxScriptParser.PURE -> FunKind.PURE
                    DxScriptParser.LIGHT -> FunKind.LIGHT
                    DxScriptParser.TICKER -> FunKind.TICKER
                    else -> throw scriptException("unexpected function kind: ${kindToken.text}")
                }

                funType(
                    kind, posParams, namedParams, optParams, visit(ctx.resultType), ctx.region
                )
            }
            ?: let {
                // For example, (int, y: int) with no kind fails here, because posParams holds the
                // unnamed int.
                if (posParams.isNotEmpty()) {
                    throw scriptException("record does not support unnamed items", ctx.region)
                }
                recType(namedParams, ctx.region)
            }
    }
}
