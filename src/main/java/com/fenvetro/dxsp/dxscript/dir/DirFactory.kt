/*
 * Builds DIR expression, type and statement nodes, filling any omitted source region and
 * annotation from two overridable defaults. Implementers need to supply only
 * createDefaultAnnotation, and the region falls back to an unknown source position. Kotlin
 * evaluates default arguments on every call, so each node built without an explicit annotation
 * gets its own result of createDefaultAnnotation. The top-level dir function turns a lambda into
 * such a factory and runs a builder block with it as receiver.
 */
package com.fenvetro.dxsp.dxscript.dir

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunKind

interface DirFactory<A> {
    /**
     * Invoked once for every node, argument or argument list built without an explicit annotation.
     */
    fun createDefaultAnnotation(): A
    fun createDefaultRegion(): SourceCodeRegion = SourceCodeRegion.ofUnknown()

    fun symbol(name: String, region: SourceCodeRegion = createDefaultRegion()): Symbol =
        Symbol(name, region)

    fun boolExpr(value: Boolean, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Bool(value, region, a)

    fun numExpr(value: Double, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Num(value, region, a)

    fun strExpr(value: String, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Str(value, region, a)

    /**
     * Leaving args out passes null, not an empty Args node, whereas args() with no parameters
     * builds an empty one.
     */
    fun callExpr(
        symbol: Symbol,
        args: DirExpr.Args<A>? = null,
        region: SourceCodeRegion = createDefaultRegion(),
        a: A = createDefaultAnnotation()
    ) = DirExpr.Call(symbol, args, region, a)

    fun specExpr(
        symbol: Symbol,
        args: DirExpr.Args<A>? = null,
        region: SourceCodeRegion = createDefaultRegion(),
        a: A = createDefaultAnnotation()
    ) = DirExpr.Spec(symbol, args, region, a)

    /**
     * callArgs stays null when omitted, just as args does in callExpr and specExpr.
     */
    fun dotExpr(
        left: DirExpr<A>,
        symbol: Symbol,
        callArgs: DirExpr.Args<A>? = null,
        region: SourceCodeRegion = createDefaultRegion(),
        a: A = createDefaultAnnotation()
    ) = DirExpr.Dot(left, symbol, callArgs, region, a)

    fun ifExpr(
        condi: DirExpr<A>,
        left: DirExpr<A>,
        right: DirExpr<A>,
        region: SourceCodeRegion = createDefaultRegion(),
        a: A = createDefaultAnnotation()
    ) = DirExpr.If(condi, left, right, region, a)

    fun arrExpr(items: List<DirExpr<A>>, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Arr(items, region, a)


    /**
     * With no list given, this yields an Args node holding zero arguments.
     */
    fun args(args: List<DirExpr.Arg<A>> = emptyList(), region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Args(args, region, a)

    fun arg(expr: DirExpr<A>, paramSymbol: Symbol? = null, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirExpr.Arg(expr, paramSymbol, region, a)


    fun constType(type: DirType<A>, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirType.Const(type, region, a)

    fun namedType(symbol: Symbol, args: DirExpr.Args<A>? = null, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirType.Named(symbol, args, region, a)

    fun recType(fields: Map<String, DirType<A>>, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirType.Rec(fields, region, a)

    /**
     * The parameter lists have no defaults, so callers always pass positional, named and optional
     * explicitly, even when they are empty.
     */
    fun funType(
        kind: FunKind,
        positional: List<DirType<A>>,
        named: Map<String, DirType<A>>,
        optional: Set<String>,
        result: DirType<A>,
        region: SourceCodeRegion = createDefaultRegion(),
        a: A = createDefaultAnnotation()
    ) = DirType.Fun(kind, positional, named, optional, result, region, a)

    /**
     * Only symbol is required, and every other field stays null unless given.
     */
    fun paramStmt(symbol: Symbol,
                  type: DirType<A>? = null,
                  inputDefault: DirExpr<A>? = null,
                  exprText: String? = null,
                  doc: String? = null,
                  region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirStmt.Param(symbol, type, inputDefault, exprText, doc, region, a)

    fun declStmt(role: DeclRole,
                 symbol: Symbol,
                 type: DirType<A>? = null,
                 initExpr: DirExpr<A>? = null,
                 defaultExpr: DirExpr<A>? = null,
                 doc: String? = null, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirStmt.Decl(role, symbol, type, initExpr, defaultExpr, doc, region, a)

    fun assignStmt(symbol: Symbol, expr: DirExpr<A>, region: SourceCodeRegion = createDefaultRegion(), a: A = createDefaultAnnotation()) =
        DirStmt.Assign(symbol, expr, region, a)

    /**
     * Unlike the other builders, region has no default here, so every if statement needs an
     * explicit source region.
     */
    fun ifStmt(condi: DirExpr<A>, trueBlock: List<DirStmt<A>>, falseBlock: List<DirStmt<A>>, region: SourceCodeRegion, a: A = createDefaultAnnotation()) =
        DirStmt.If(condi, trueBlock, falseBlock, region, a)

}

/**
 * Runs [block] on a factory whose default annotation is supplied by [provideAnnotation].
 */
fun <A, R> dir(provideAnnotation: () -> A, block: DirFactory<A>.() -> R): R {
    // The anonymous factory overrides only createDefaultAnnotation and inherits the unknown-region
    // default and every builder.
    val factory = object : DirFactory<A> {
        // provideAnnotation runs afresh each time a builder needs a default, not once per dir
        // call.
        override fun createDefaultAnnotation(): A = provideAnnotation()
    }
    // with makes the factory the receiver, so dir({ 0 }) { numExpr(1.0) } returns a Num holding
    // 1.0, annotation 0 and an unknown region.
    return with(factory) { block() }
}
