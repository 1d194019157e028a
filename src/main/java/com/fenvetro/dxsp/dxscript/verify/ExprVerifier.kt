/*
 * Type-checks and resolves a tree of DirExpr nodes. Each visit verifies the children first, works
 * out a value type and a Purity, writes them into the node's annotation `a`, and returns the node,
 * a copy holding the verified children, or a replacement node such as a Dot rewritten into a Call.
 * Names are looked up in locals through the VerifierContext first, then among the non-local
 * constants, types, functions and modules of the compilation context. Calls go through a
 * FunctionResolver that uses lookup callbacks from this class. Each error goes both to the shared
 * IssueCollector and into the node's issue report, while lookups that hit pending names only add
 * those names to the InferredInfo, which the companion `run` attaches to the root.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ShellElement
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirExprVisitor
import com.fenvetro.dxsp.makeTypeErrorMsg
import com.fenvetro.dxsp.mergeFullName
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.typesAreEqual
import com.fenvetro.dxsp.unifyTypes
import com.fenvetro.dxsp.ExceededMaxArrayLengthScriptException
import com.fenvetro.dxsp.IssueCollector

/**
 * Built only by the companion `run`, so one verifier and one InferredInfo serve one whole
 * expression tree.
 */
@Suppress("LocalVariableName")
class ExprVerifier private constructor(
    private val ctx: VerifierContext,
    private val info: InferredInfo
) : DirExprVisitor<DirContext, DirExpr<DirContext>> {

    /**
     * Every error attached to a node is also added here, so it is reported to the compilation as
     * well as stored on the expression.
     */
    private val issueCollector: IssueCollector = ctx.compilationContext.issueCollector

    /**
     * Literals get a fixed primitive type and are always Pure.
     */
    override fun visitBool(expr: DirExpr.Bool<DirContext>): DirExpr<DirContext> =
        expr.withType(PrimType.BOOL, Purity.Pure)

    override fun visitNum(expr: DirExpr.Num<DirContext>): DirExpr<DirContext> =
        expr.withType(PrimType.NUM, Purity.Pure)

    override fun visitStr(expr: DirExpr.Str<DirContext>): DirExpr<DirContext> =
        expr.withType(PrimType.STR, Purity.Pure)

    /**
     * Lookup order for a bare name: an argument list (even an empty one) makes it a function call;
     * otherwise locals come before non-local names, so a local hides a global with the same name;
     * then non-local elements; then module names; if none match, the name is reported as
     * unresolved.
     */
    override fun visitCall(expr: DirExpr.Call<DirContext>): DirExpr<DirContext> {
        expr.args?.let { return visitFunctionCall(expr) }

        ctx.resolveLocal(expr.symbol, false)?.let { return visitLocalMentionCall(it, expr) }

        val symbol = expr.symbol
        val res = ctx.compilationContext.resolveNonLocal(symbol)

        // Pending names are recorded and the node is returned unchanged, with no error reported
        // for it.
        if (res.pendingFullNames.isNotEmpty()) {
            info.addPendingFullNames(res.pendingFullNames)
            return expr
        }
        if (res.hasResolved()) {
            return visitOuterResolutionResult(res, symbol, expr.args, expr.region, expr.a)
        }
        // A name that matches no element but is a module name becomes a module value, which
        // visitDot can then use as the left side of `module.member`.
        val tentativeModuleName = symbol.name
        if (ctx.compilationContext.hasModule(tentativeModuleName)) {
            return expr.withType(ModuleType(tentativeModuleName), Purity.Pure)
                .also { it.a.resolvedValue = ResolvedValue.Module(tentativeModuleName) }
        }

        return symbol.toUnresolvedRefError().let { issueCollector += it; expr.withError(it) }
    }

    /**
     * Resolves a function reference rather than a call, so the resolver runs with isRef = true.
     * With no argument list, `vcExpr` keeps `args == null` and the resolver sees an empty list
     * instead.
     */
    override fun visitSpec(expr: DirExpr.Spec<DirContext>): DirExpr<DirContext> {
        val symbol = expr.symbol
        val vArgs = expr.args?.let { visitCallArgs(it) }
        val vcExpr = expr.copy(args = vArgs)
        val args = vArgs ?: makeEmptyArgs(symbol.region)
        val resolver: FunctionResolver = createFunctionResolver(symbol, args, true)
        when (val result = resolver.resolve()) {
            // The callee itself failed; only the InferredInfo flag is set, and no error is
            // attached here.
            FunctionResolver.Result.ErroredCallee -> recordErroredDependency()
            is FunctionResolver.Result.Pending -> info.run {
                addPendingFullNames(result.pendingFullNames)
                // Clears the type on the annotation, so a pending reference never carries a type.
                vcExpr.a.typeOrNull = null
            }
            is FunctionResolver.Result.Unresolved -> {
                // a callee was found but some args are not typed yet: leave the expression unreported
                if (vArgs == null || vArgs.isResolved() || !result.foundAny) {
                    // Reported only when there is nothing to wait for: no args, all args typed, or
                    // no candidate found at all. For `f(x)` with `x` still untyped and some `f`
                    // found, nothing is reported.
                    result.error.let {
                        issueCollector += it
                        vcExpr.withError(it)
                        vcExpr.a.typeOrNull = null
                    }
                }
            }
            is FunctionResolver.Result.Resolved -> vcExpr.run {
                val resolvedFunCall = result.resolvedFunCall
                info.recordFunUse(symbol, resolvedFunCall)
                issueCollector += result.errors
                withErrors(result.errors)
                // The expression's type is the specialized function type itself, not its result
                // type, and naming a function is treated as Pure.
                a.type = TypeInfo(resolvedFunCall.specializedFunType, Purity.Pure)
                a.resolvedFunCall = resolvedFunCall
            }
        }
        return vcExpr
    }

    override fun visitDot(expr: DirExpr.Dot<DirContext>): DirExpr<DirContext> {
        // The left side is verified before the args, and dispatch depends on the left side's
        // verified type.
        val left = expr.left.verifyExpr()
        val args = expr.args?.let { visitCallArgs(it) }
        val vExpr = expr.copy(left = left, args = args)
        // If the left side has no type, its error or pending state already covers it, so the Dot
        // is returned untyped without a new error.
        val leftType = left.a.typeOrNull?.valueType ?: return vExpr
        return when (leftType) {
            is TypeType -> vExpr.visitTypeMemberCall(leftType.valueType)
            is ModuleType -> vExpr.visitModuleMemberCall(leftType.moduleName)
            is RecType -> vExpr.visitRecMemberCall(leftType as RecTypeImpl)
            else -> vExpr.visitDotCall()
        }
    }

    /**
     * Plain field access happens only when there is no argument list and the field exists. In that
     * case the result takes the field's type and the left side's purity. `r.f()` or an unknown
     * field falls through to a receiver-style call.
     */
    private fun DirExpr.Dot<DirContext>.visitRecMemberCall(recType: RecTypeImpl): DirExpr<DirContext> {
        val memberName = symbol.name
        val valueType = recType.getField(memberName)?.type
        when {
            args == null && valueType != null -> return withType(valueType, left.a.typeOrNull?.purity)
            else -> return visitDotCall()
        }
    }

    private fun DirExpr.Dot<DirContext>.visitModuleMemberCall(moduleName: String): DirExpr<DirContext> {
        val symbol = this.symbol
        val memberName = symbol.name
        val args = this.args
        // The member name is joined to the module name, and the joined name is resolved like a
        // bare name.
        val fullName = mergeFullName(moduleName, memberName)
        val fullNameSymbol = symbol.copy(name = fullName)
        val res = ctx.compilationContext.resolveNonLocal(fullNameSymbol)
        if (res.pendingFullNames.isNotEmpty()) {
            info.addPendingFullNames(res.pendingFullNames)
            return this
        }
        if (res.hasResolved()) {
            // The original member symbol is passed on for error reporting and as the symbol of the
            // new Call, while the lookup used the joined name.
            return visitOuterResolutionResult(res, symbol, args, symbol.region, a)
        }
        // A joined name that is itself a module yields a nested module value, so chains such as
        // `a.b.c` resolve one step at a time.
        if (!ctx.compilationContext.hasModule(fullName)) {
            return symbol.toUnresolvedRefError().let { issueCollector += it; withError(it) }
        }
        // The Dot node is replaced by an argument-free Call that reuses this node's annotation.
        return DirExpr.Call(
            symbol = fullNameSymbol,
            args = null,
            region = region,
            a = a
        ).withType(ModuleType(fullName), Purity.Pure).also {
            it.a.resolvedValue = ResolvedValue.Module(fullName)
        }
    }

    private fun DirExpr.Dot<DirContext>.visitTypeMemberCall(
        typeValue: ValueType
    ): DirExpr<DirContext> {
        val memberName = symbol.name
        val args = this.args
        // Only enum types have members here; any other type value is an error.
        if (typeValue !is EnumTypeImpl) {
            return symbol.region.scriptError(
                "unexpected type member `$memberName` of type ${typeValue.typeName}"
            ).also {
                issueCollector += it
            }.let {
                withError(it)
            }
        }
        // A type value cannot be called, for example `Color.Red()`.
        if (args != null) {
            return symbol.region.scriptError(
                "unexpected call on type value: ${typeValue.typeName}"
            ).also {
                issueCollector += it
            }.let {
                withError(it)
            }
        }
        // An existing enum value becomes a Call typed with the enum type itself, with the value
        // stored as ResolvedValue.Enum.
        return typeValue.getEnumValueOrNull(memberName)?.let { enum ->
            DirExpr.Call(
                symbol = symbol,
                args = null,
                region = region,
                a = a
            ).withType(
                typeValue,
                Purity.Pure
            ).also {
                it.a.resolvedValue = ResolvedValue.Enum(enum, typeValue)
            }
        } ?: symbol.region.scriptError(
            "enum `${typeValue.typeName}` does not have member: $memberName"
        ).also {
            issueCollector += it
        }.let {
            withError(it)
        }
    }

    override fun visitIf(expr: DirExpr.If<DirContext>): DirExpr<DirContext> {
        // Every error for the if-expression is gathered here and then reported and attached
        // together at the end.
        val errors = mutableListOf<ScriptError>()
        val condi = expr.condi.verifyExpr()
        val condiType = condi.a.typeOrNull
        val condiValueType = condiType?.run {
            val valueType = this.valueType
            // A non-bool condition only adds an error; the branch types are still unified, so the
            // whole expression can still get a type.
            if (!valueType.isBool) {
                errors.add(
                    condi.region.scriptError(
                        "condition expression must have ${PrimType.BOOL.typeName} type"
                    )
                )
            }
            valueType
        }
        val left = expr.left.verifyExpr()
        val right = expr.right.verifyExpr()
        val leftType = left.a.typeOrNull
        val rightType = right.a.typeOrNull
        // If either branch is untyped, the whole expression stays untyped and no mismatch is
        // reported.
        val mType = if (leftType != null && rightType != null) {
            unifyTypes(leftType.valueType, rightType.valueType).also {
                if (it == null) {
                    errors.add(
                        expr.region.scriptError(
                            makeTypeErrorMsg(leftType.valueType, rightType.valueType)
                        )
                    )
                } else if (!it.isPrim && !it.isEnum) {
                    // Branches that unify to a type other than a primitive or an enum still
                    // produce that type, together with an error.
                    errors.add(
                        expr.region.scriptError(
                            "unsupported type of if-expression: ${it.typeName}"
                        )
                    )
                }
            }
        } else {
            null
        }
        // Merges the purities of the condition and both branches; an untyped part contributes
        // null.
        val mPurity = condiType?.purity merge leftType?.purity merge rightType?.purity
        issueCollector += errors
        return expr.copy(
            condi = condi,
            left = left,
            right = right
        ).withErrors(errors).withType(mType, mPurity)
    }

    override fun visitArr(expr: DirExpr.Arr<DirContext>): DirExpr<DirContext> {
        val vItems = expr.items.map { it.verifyExpr() }
        val vExpr = expr.copy(items = vItems)
        // An empty array literal is an error and gets no type.
        if (vItems.isEmpty()) {
            return expr.region.scriptError(
                "array expression must contain values"
            ).also { issueCollector += it }.let { vExpr.withError(it) }
        }
        val errors = mutableListOf<ScriptError>()
        // The item type comes from the first typed item; untyped items are skipped here and in the
        // checks below.
        val fstValueType: ValueType? = vItems.mapNotNull { it.a.typeOrNull }.let { typedItems ->
            typedItems.firstOrNull()?.valueType?.also { fstValueType ->
                when {
                    fstValueType.isPrim || fstValueType.isEnum -> {
                        vItems.forEach {
                            val itValueType = it.a.typeOrNull?.valueType ?: return@forEach
                            val commonValueType = unifyTypes(fstValueType, itValueType)
                            // An item fails if unifying it with the first type yields anything
                            // other than exactly the first type. Example: first NUM, later STR,
                            // unify gives null, so a mismatch is reported for the STR item.
                            if (!typesAreEqual(fstValueType, commonValueType)) {
                                errors.add(
                                    it.region.scriptError(
                                        "array item types do not match:\n" +
                                                makeTypeErrorMsg(fstValueType, itValueType)
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        // If the first typed item is neither a primitive nor an enum, one error
                        // covers the whole array.
                        errors.add(
                            expr.region.scriptError("only arrays of primitive types are supported")
                        )
                    }
                }
            }
        }
        val maxArrayLength = ctx.compilationContext.opts.maxArrayLength
        val arrSize = vItems.size
        // The size check runs even after type errors. The array type is still created with the
        // real size.
        if (arrSize > maxArrayLength) {
            val msg = ExceededMaxArrayLengthScriptException.buildErrorMessage(maxArrayLength, arrSize)
            errors.add(expr.region.scriptError(msg))
        }
        // No typed item means no item type, so the array stays untyped.
        val inferredArrType: ArrType? = fstValueType?.let {
            ctx.compilationContext.types.createArrType(
                itemType = it,
                size = arrSize
            )
        }
        val mergedPurity = Purity.merge(vItems.map { it.a.typeOrNull?.purity })
        issueCollector += errors
        return expr.copy(items = vItems).withErrors(errors).withType(inferredArrType, mergedPurity)
    }

    /**
     * Arguments are verified before overload resolution, so the resolver sees their inferred
     * types.
     */
    private fun visitFunctionCall(expr: DirExpr.Call<DirContext>): DirExpr.Call<DirContext> {
        val symbol = expr.symbol
        val args = expr.args ?: makeEmptyArgs(symbol.region)
        val vArgs = visitCallArgs(args)
        val vExpr = expr.copy(args = vArgs)
        return vExpr.resolveFunctionCall()
    }

    /**
     * Handles a bare mention of a local. The node is changed in place and not copied.
     */
    private fun visitLocalMentionCall(localSymbol: LocalSymbol, expr: DirExpr.Call<DirContext>): DirExpr.Call<DirContext> {
        require(expr.args == null)
        val symbol = expr.symbol
        localSymbol.ini?.let { ini ->
            val shouldBeResolvedAsFunction = ini.inferredType?.valueType?.isFun == true

            // A local whose initializer has a function type is resolved as a call with no
            // arguments.
            if (shouldBeResolvedAsFunction) {
                return visitFunctionCall(expr)
            }

            return expr.apply {
                // Drops any issue report already on this annotation before the local's type is
                // set.
                a.issueReportOrNull = null
                // Takes the initializer's inferred type, which may be null if the initializer is
                // untyped.
                a.typeOrNull = ini.inferredType
                expr.a.resolvedValue = ResolvedValue.Local(ini)
            }
        } ?: run {
            return symbol.region.scriptError(
                "value must be initialized: ${symbol.name}"
            ).also { issueCollector += it }.let { expr.withError(it) }
        }
    }

    /**
     * Precedence: with an argument list only functions count; without one, a single constant wins,
     * then a single type, then functions. Two or more constants, or two or more types, give an
     * ambiguity error listing each candidate.
     */
    private fun visitOuterResolutionResult(
        res: OuterNameResolution,
        symbol: Symbol,
        args: DirExpr.Args<DirContext>?,
        region: SourceCodeRegion,
        dirContext: DirContext
    ): DirExpr<DirContext> {
        require(res.hasResolved()) { "group must not be empty" }
        val vExpr = DirExpr.Call(
            symbol = symbol,
            args = args,
            region = region,
            a = dirContext
        )
        if (args != null) {
            res.funKeys.takeIf { it.isNotEmpty() }?.let {
                return vExpr.resolveFunctionCall(it)
            }
            return symbol.toUnresolvedRefError().let { issueCollector += it; vExpr.withError(it) }
        }
        res.consts.run {
            when (size) {
                0 -> {}
                // The constant is inlined as a literal node with a fresh default annotation;
                // `dirContext` is not used on this path.
                1 -> return first().let { const ->
                    verifyResolvedConst(symbol, const, region)
                }
                else -> return symbol.region.scriptError(
                    "ambiguous constant:\n\t${joinToString("\n\t") { "${it.fullName}: ${it.value.type.typeName}" }}"
                ).also { issueCollector += it }.let { vExpr.withError(it) }
            }
        }
        res.types.run {
            when (size) {
                0 -> {}
                // A type name becomes a TypeType value that visitDot can use for enum member
                // access.
                1 -> return first().let { typeElement ->
                    val ty = typeElement.valueType
                    vExpr.withType(TypeType(ty), Purity.Pure).also {
                        it.a.resolvedValue = ResolvedValue.Type(ty)
                    }
                }
                else -> return symbol.region.scriptError(
                    "ambiguous type:\n\t${joinToString("\n\t") { "${it.fullName}: ${it.valueType.typeName}" }}"
                ).also { issueCollector += it }.let { vExpr.withError(it) }
            }
        }
        res.funKeys.takeIf { it.isNotEmpty() }?.let {
            return vExpr.resolveFunctionCall(it)
        }
        // Reached only when hasResolved() is true yet there are no constants, types or functions.
        error("expected resolved elements")
    }

    /**
     * Resolves a call in place. Explicit overloads from an earlier name lookup are used when
     * given; otherwise the resolver finds candidates through the callbacks. Unlike visitSpec, the
     * node gets the call's result type.
     */
    private fun DirExpr.Call<DirContext>.resolveFunctionCall(
        overloads: Collection<FunKey>? = null
    ): DirExpr.Call<DirContext> {
        val symbol = this.symbol
        val args = this.args ?: makeEmptyArgs(symbol.region)
        val resolver = createFunctionResolver(symbol, args, false)
        val vcExpr = this
        when (val result = overloads?.let { resolver.resolve(it) } ?: resolver.resolve()) {
            FunctionResolver.Result.ErroredCallee -> recordErroredDependency()
            is FunctionResolver.Result.Pending -> info.run {
                addPendingFullNames(result.pendingFullNames)
                vcExpr.a.typeOrNull = null
            }
            is FunctionResolver.Result.Unresolved -> {
                // a callee was found but some args are not typed yet: leave the expression unreported
                if (args.isResolved() || !result.foundAny) {
                    result.error.let {
                        issueCollector += it
                        vcExpr.withError(it)
                        vcExpr.a.typeOrNull = null
                    }
                }
            }
            is FunctionResolver.Result.Resolved -> vcExpr.run {
                val resolvedFunCall = result.resolvedFunCall
                info.recordFunUse(symbol, resolvedFunCall)
                issueCollector += result.errors
                withErrors(result.errors)
                a.type = resolvedFunCall.resultType
                a.resolvedFunCall = resolvedFunCall
            }
        }
        return vcExpr
    }

    /**
     * Each argument's expression is verified; its parameter symbol, region and annotation are
     * kept.
     */
    private fun visitCallArgs(args: DirExpr.Args<DirContext>): DirExpr.Args<DirContext> {
        return args.copy(
            args = args.args.map { it.verifyArg() }
        )
    }

    private fun DirExpr.Arg<DirContext>.verifyArg(): DirExpr.Arg<DirContext> {
        return DirExpr.Arg(expr.verifyExpr(), paramSymbol, region, a)
    }

    /**
     * Maps a constant of type BOOL, NUM or STR to the matching literal node, and an enum constant
     * to a Call with ResolvedValue.Enum. Any other type throws through error().
     */
    private fun verifyResolvedConst(
        symbol: Symbol,
        c: ShellElement.Const,
        region: SourceCodeRegion
    ) : DirExpr<DirContext> {
        val constValue = c.value
        val type = constValue.type
        return when {
            type == PrimType.BOOL -> {
                DirExpr.Bool(
                    value = constValue.valueAsBoolean,
                    region = region,
                    a = ctx.createDefaultAnnotation()
                ).withType(PrimType.BOOL, Purity.Pure)
            }
            type == PrimType.NUM -> {
                DirExpr.Num(
                    value = constValue.valueAsDouble,
                    region = region,
                    a = ctx.createDefaultAnnotation()
                ).withType(PrimType.NUM, Purity.Pure)
            }
            type == PrimType.STR -> {
                DirExpr.Str(
                    value = constValue.valueAsString,
                    region = region,
                    a = ctx.createDefaultAnnotation()
                ).withType(PrimType.STR, Purity.Pure)
            }
            type is EnumType -> {
                DirExpr.Call(
                    symbol = symbol,
                    args = null,
                    region = region,
                    a = ctx.createDefaultAnnotation()
                ).withType(
                    constValue.type,
                    Purity.Pure
                ).also {
                    it.a.resolvedValue = ResolvedValue.Enum(
                        value = constValue.valueAsEnum,
                        enumType = type as EnumTypeImpl
                    )
                }
            }
            else -> error("${region}: unexpected const value: $constValue")
        }
    }

    /**
     * Lets a call or reference written without parentheses reach the resolver as an empty list
     * placed at the symbol's region.
     */
    private fun makeEmptyArgs(region: SourceCodeRegion): DirExpr.Args<DirContext> {
        return DirExpr.Args(
            region = region,
            a = ctx.createDefaultAnnotation()
        )
    }

    /**
     * Turns `x.f(a)` into `f(x, a)`: the already-verified left side becomes the first argument,
     * and the result is resolved like an ordinary call.
     */
    private fun DirExpr.Dot<DirContext>.visitDotCall(): DirExpr<DirContext> {
        val symbol = this.symbol
        val args = this.args ?: makeEmptyArgs(symbol.region)
        val vArgs = makeArgsWithReceiver(this.left, args)
        val vcExpr = DirExpr.Call(
            symbol = symbol,
            args = vArgs,
            region = region,
            a = a
        )
        return vcExpr.resolveFunctionCall()
    }

    private fun DirExpr.Args<DirContext>.isResolved(): Boolean {
        // True for an empty argument list.
        return args.all { arg -> arg.expr.a.typeOrNull != null }
    }

    private fun makeArgsWithReceiver(
        left: DirExpr<DirContext>,
        vArgs: DirExpr.Args<DirContext>
    ): DirExpr.Args<DirContext> {
        // The receiver argument has no parameter symbol and gets a fresh default annotation; the
        // rest of the list keeps the original region and annotation.
        val vLeftArg = DirExpr.Arg(
            expr = left,
            region = left.region,
            a = ctx.createDefaultAnnotation()
        )
        return DirExpr.Args(
            args = listOf(vLeftArg) + vArgs.args,
            region = vArgs.region,
            a = vArgs.a
        )
    }

    /**
     * Gives the resolver method references for three lookups, so it can search locals, non-local
     * function keys (which may be pending) and compiled scripts without depending on the context
     * directly.
     */
    private fun createFunctionResolver(
        callsiteSymbol: Symbol,
        vArgs: DirExpr.Args<DirContext>?,
        isRef: Boolean
    ): FunctionResolver {
        val args = vArgs ?: makeEmptyArgs(callsiteSymbol.region)
        return FunctionResolver(
            callsiteSymbol,
            args,
            isRef,
            this::findLocalFunction,
            this::findNonLocalFunctions,
            this::findCompiledScripts
        )
    }

    private fun findLocalFunction(useSymbol: Symbol): LocalSymbol? {
        return ctx.resolveLocal(useSymbol, true)
    }

    private fun findNonLocalFunctions(useSymbol: Symbol): Pendable<Set<FunKey>> {
        val res = ctx.compilationContext.resolveNonLocal(useSymbol)
        // Pending names take precedence: Pending is returned even when some function keys are
        // already known.
        if (res.pendingFullNames.isNotEmpty()) {
            return Pendable.Pending(res.pendingFullNames)
        }
        return Pendable.Value(res.funKeys)
    }

    private fun findCompiledScripts(funKey: FunKey): List<ScriptClassImpl>? {
        return ctx.compilationContext.findCompiledScripts(funKey)
    }

    /**
     * Marks the whole tree as depending on something that failed, without attaching an error to
     * this node.
     */
    private fun recordErroredDependency() {
        info.hasErroredDependencies = true
    }

    private fun DirExpr<DirContext>.verifyExpr(): DirExpr<DirContext> {
        // Sends the node back through the visitor dispatch, so nested nodes of any kind go to
        // their visit method.
        return visitExpr(this)
    }

    companion object {

        /**
         * A new InferredInfo is created for each call and is attached to the root's annotation
         * only after the whole tree has been visited.
         */
        fun run(expr: DirExpr<DirContext>, ctx: VerifierContext): DirExpr<DirContext> {
            val info = InferredInfo()
            val v = ExprVerifier(ctx, info)
            val vExpr = v.run { expr.verifyExpr() }
            vExpr.a.inferredInfo = info
            return vExpr
        }

        private fun <E : DirExpr<DirContext>> E.withType(valueType: ValueType?, purity: Purity?): E {
            // Replaces the type on the annotation with what TypeInfo.Key.ofNotNull builds from the
            // pair, and returns the same node for chaining.
            a.typeOrNull = TypeInfo.Key.ofNotNull(valueType, purity)
            return this
        }

        private fun <E : DirExpr<DirContext>> E.withError(error: ScriptError): E {
            // Replaces any earlier report with one that holds only this error.
            a.issueReport = IssueReport(error)
            return this
        }

        private fun <E : DirExpr<DirContext>> E.withErrors(errors: Collection<ScriptError>): E {
            // An empty list leaves any existing report untouched.
            if (errors.isNotEmpty()) {
                a.issueReport = IssueReport(errors)
            }
            return this
        }
    }
}
