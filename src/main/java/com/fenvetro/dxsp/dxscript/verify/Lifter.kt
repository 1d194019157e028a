/*
 * Rewrites a checked function's statements into a lifted form, tagging every visited expression
 * with a LiftInfo that records whether it is light and which local definitions it depends on. The
 * companion run builds a top-level Lifter, and each If statement spawns two child Lifters that
 * share its mutable symbol maps and default-clause set and point back to it as parent. Statements
 * are visited in order, so an expression's dependencies come from localDeps recorded by earlier
 * statements, searched up the parent chain. A recursive definition with a non-light initializer
 * has that initializer moved into a synthetic top-level local declaration and replaced by a call
 * to it. The new statements, the recursive and deferred symbol sets and the enlarged maps are
 * returned as a LiftedFun.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.CheckedFun
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunKind

/**
 * The two maps and defaultClauseDefSymbols are the same instances across a Lifter and all its
 * children, so entries added inside an If branch, such as synthetic locals, stay visible after the
 * branch is done.
 */
class Lifter private constructor(
    private val compilationContext: CompilationContext,
    private val defSymbolByIniSymbol: MutableMap<Symbol, Symbol>,
    private val defTypeByDefSymbol: MutableMap<Symbol, TypeInfo>,
    private val defaultClauseDefSymbols: MutableSet<Symbol>,
    private val isUrc: Boolean,
    val commonLocalDeps: Set<Symbol>,
    private val provideAnnotation: () -> DirContext,
    private val parent: Lifter? = null
) {
    /**
     * The defaults, light with no dependencies, are what literals, non-local resolved values and
     * other plain expressions receive.
     */
    private data class LiftInfo(
        val isLight: Boolean = true,
        val localDeps: Set<Symbol> = emptySet()
    ) {
        /**
         * Key under which a LiftInfo is stored and read back through the DirContext get and set
         * operators.
         */
        companion object Key : DirContext.Key<LiftInfo>
    }

    private val issueCollector = compilationContext.issueCollector

    private val isTopLevel: Boolean = parent == null
    /**
     * Follows parent links to the root, so nested branches at any depth reach the single top-level
     * Lifter.
     */
    private val topLevel: Lifter = parent?.topLevel ?: this
    private val newStmts = ArrayList<DirStmt<DirContext>>()
    /**
     * Only the top-level instance's counter is advanced, so synthetic names stay distinct across
     * all branches: $0, $1 and so on.
     */
    private var genValueCount = 0
    /**
     * For each definition, the local definitions it depends on. A child Lifter fills its own map,
     * and the parent merges branch entries for the If's initialized definitions.
     */
    private val localDeps = mutableMapOf<Symbol, Set<Symbol>>()
    private val recursiveDefSymbols = mutableSetOf<Symbol>()
    /**
     * Definitions assigned inside an If branch rather than at top level.
     */
    private val deferredIniDefSymbols = mutableSetOf<Symbol>()

    /**
     * Keyed by symbol name. A Num keeps its value, a Bool becomes 1 or 0 and a Str keeps its
     * string.
     */
    private val constValues = mutableMapOf<String, Any>()

    fun run(stmts: List<DirStmt<DirContext>>) {
        for (stmt in stmts) {
            visitStmt(stmt, isUrc)
        }
    }

    /**
     * Each case appends exactly one statement to newStmts. A lifted initializer may first add a
     * synthetic declaration to the top-level list.
     */
    private fun visitStmt(stmt: DirStmt<DirContext>, isUrc: Boolean) =
        when (stmt) {
            is DirStmt.Assign -> {
                val symbol = stmt.symbol
                // visitInitExpr records the target's dependencies and may hand back a call to a
                // synthetic local instead of the original expression.
                val visitedStmt = stmt.copy(
                    expr = visitInitExpr(symbol, stmt.expr, isUrc, stmt.region)
                )
                newStmts.add(visitedStmt)
            }

            is DirStmt.If -> {
                val visitedCondi = visitExpr(stmt.condi, isUrc)
                // special juggling to track local dependencies
                val commonLocalDeps = commonLocalDeps + visitedCondi.a.getLiftInfo().localDeps
                // Branches always run with isUrc true, so any non-light expression inside them is
                // reported.
                val trueLifter = Lifter(
                    compilationContext, defSymbolByIniSymbol, defTypeByDefSymbol, defaultClauseDefSymbols, isUrc = true,
                    commonLocalDeps, provideAnnotation, parent = this
                )
                trueLifter.run(stmt.trueBlock)
                val visitedTrueBlock = trueLifter.newStmts
                val falseLifter = Lifter(
                    compilationContext, defSymbolByIniSymbol, defTypeByDefSymbol, defaultClauseDefSymbols, isUrc = true,
                    commonLocalDeps, provideAnnotation, parent = this
                )
                falseLifter.run(stmt.falseBlock)
                val visitedFalseBlock = falseLifter.newStmts
                // Deferred and recursive symbols found in the branches are merged up so they reach
                // the LiftedFun built from the top-level Lifter.
                deferredIniDefSymbols.addAll(trueLifter.deferredIniDefSymbols)
                recursiveDefSymbols.addAll(trueLifter.recursiveDefSymbols)
                deferredIniDefSymbols.addAll(falseLifter.deferredIniDefSymbols)
                recursiveDefSymbols.addAll(falseLifter.recursiveDefSymbols)
                // Each branch must have recorded every initialized definition. If one branch lacks
                // an entry, the !! throws a NullPointerException.
                for (defSymbol in stmt.a.verifiedBlock.iniDefSymbols) {
                    localDeps[defSymbol] = (localDeps[defSymbol] ?: emptySet()) +
                            trueLifter.localDeps[defSymbol]!! +
                            falseLifter.localDeps[defSymbol]!!
                }
                val visitedStmt = stmt.copy(
                    condi = visitedCondi,
                    trueBlock = visitedTrueBlock,
                    falseBlock = visitedFalseBlock
                )
                newStmts.add(visitedStmt)
            }

            is DirStmt.Decl -> {
                val visitedStmt = visitDecl(stmt, isUrc)
                newStmts.add(visitedStmt)
            }

            is DirStmt.Param -> {
                val symbol = stmt.symbol
                localDeps[symbol] = emptySet()
                newStmts.add(stmt)
            }
        }

    private fun visitDecl(stmt: DirStmt.Decl<DirContext>, isUrc: Boolean): DirStmt.Decl<DirContext> {
        val defSymbol = stmt.symbol
        // Throws IllegalStateException, since a Decl visited by a child Lifter belongs to an If
        // branch.
        check(isTopLevel) { "declaration are allowed only on top-level @ $defSymbol" }
        val defLocalDeps = mutableSetOf<Symbol>()
        // The set is registered before the default expression is visited. Later, visitInitExpr
        // reads it through findLocalDeps and then replaces it with a larger set.
        localDeps[defSymbol] = defLocalDeps
        // visit defaultExpr
        val defaultExpr = stmt.defaultExpr
        val visitedDefaultExpr = defaultExpr?.let { visitExpr(defaultExpr, isUrc) }
        if (visitedDefaultExpr != null) {
            // A default clause alone marks the definition as recursive, even if its initializer
            // never mentions itself.
            defaultClauseDefSymbols.add(defSymbol)
            recursiveDefSymbols.add(defSymbol)
            defLocalDeps.addAll(visitedDefaultExpr.a.getLiftInfo().localDeps)

        }
        // visit initExpr
        val initExpr = stmt.initExpr
        val visitedInitExpr = initExpr?.let { visitInitExpr(defSymbol, it, isUrc, defSymbol.region) }
        return stmt.copy(
            initExpr = visitedInitExpr,
            defaultExpr = visitedDefaultExpr
        )
    }

    /**
     * The target's dependencies are its earlier ones plus the initializer's plus commonLocalDeps.
     * For z := x + z with x a plain local, that gives {x, z}, and because z is in its own set the
     * assignment counts as recursion.
     */
    private fun visitInitExpr(
        iniSymbol: Symbol,
        initExpr: DirExpr<DirContext>,
        isUrc: Boolean,
        region: SourceCodeRegion
    ): DirExpr<DirContext> {
        val visitedInitExpr = visitExpr(initExpr, isUrc)
        // Throws IllegalStateException when the ini symbol has no mapping.
        val defSymbol = defSymbolByIniSymbol[iniSymbol] ?: error("missing def-symbol for ini-symbol: $iniSymbol")
        val defLocalDeps = findLocalDeps(defSymbol) +
                visitedInitExpr.a.getLiftInfo().localDeps + commonLocalDeps
        val valueType = visitedInitExpr.a.type.valueType
        // Any Lifter below top level is inside an If branch, so the assignment is recorded as
        // deferred.
        if (!isTopLevel) {
            if (!valueType.isPrim && !valueType.isEnum) {
                issueCollector += scriptError(region, "deferred assignment is allowed only for primitive or enum values")
            }
            deferredIniDefSymbols.add(defSymbol)
        }
        localDeps[defSymbol] = defLocalDeps
        // handle symbol-local recursion
        if (defSymbol in defLocalDeps) { // recursion
            if (!valueType.isPrim && !valueType.isEnum) {
                issueCollector += scriptError(region, "recursive assignment is allowed only for primitive or enum values")
            }
            if (defSymbol !in defaultClauseDefSymbols) {
                issueCollector += scriptError(defSymbol.region, "recursive series must have a default-clause")
            }
            recursiveDefSymbols.add(defSymbol)
        }
        // The non-light initializer is still lifted under isUrc. The error is added on top, not
        // instead.
        if (defSymbol in recursiveDefSymbols && !visitedInitExpr.a.getLiftInfo().isLight) {
            if (isUrc) issueCollector += scriptError(visitedInitExpr.region, NON_LIGHT_UNDER_CONDI_ERR)
            return generateTopLevelLocal(visitedInitExpr)
        }
        // Only top-level literal initializers are saved. Values assigned inside branches are never
        // recorded.
        if (isTopLevel)
            trySavingTopLevelConst(defSymbol, visitedInitExpr)
        return visitedInitExpr
    }

    private fun trySavingTopLevelConst(defSymbol: Symbol, expr: DirExpr<DirContext>) {
        // Any expression other than a Num, Bool or Str literal leaves constValues unchanged.
        val value: Any = when (expr) {
            is DirExpr.Num -> expr.value
            is DirExpr.Bool -> if (expr.value) 1 else 0
            is DirExpr.Str -> expr.value
            else -> {
                return
            }
        }
        constValues[defSymbol.name] = value
    }

    /**
     * The check runs at every nesting level. A non-light argument under isUrc is reported for
     * itself and again for each enclosing call whose lightness it makes false.
     */
    private fun visitExpr(expr: DirExpr<DirContext>, isUrc: Boolean): DirExpr<DirContext> {
        val visitedExpr = visitExprImpl(expr, isUrc)
        val liftInfo = visitedExpr.a.getLiftInfo()
        if (isUrc && !liftInfo.isLight)
            issueCollector += scriptError(visitedExpr.region, NON_LIGHT_UNDER_CONDI_ERR)
        return visitedExpr
    }

    private fun visitExprImpl(expr: DirExpr<DirContext>, isUrc: Boolean): DirExpr<DirContext> =
        when (expr) {
            is DirExpr.Call -> {
                // A resolved value is a plain reference. A Local one depends on the referenced
                // definition plus that definition's own dependencies.
                val resolvedValue = expr.a.resolvedValueOrNull
                if (resolvedValue != null) {
                    when (resolvedValue) {
                        is ResolvedValue.Local -> {
                            val defSymbol = resolvedValue.ini.def.defSymbol
                            val localDeps = findLocalDeps(defSymbol) + defSymbol
                            expr.a.setLiftInfo(LiftInfo(localDeps = localDeps))
                        }

                        else -> expr.a.setLiftInfo(LiftInfo())
                    }
                    expr
                } else {
                    val funCall = expr.a.resolvedFunCall
                    val visitedArgs =
                        if (expr.args != null) visitArgs(expr.args, isUrc) else null
                    val argsLiftInfo = visitedArgs?.a?.getLiftInfo()
                    // A call with no argument list counts as light-argumented, because the
                    // comparison with false treats null as true.
                    val isArgsLight = argsLiftInfo?.isLight != false
                    val argsLocalDeps = argsLiftInfo?.localDeps ?: emptySet<Symbol>()
                    // Calling a local function also depends on that function's definition and its
                    // dependencies. Calling a global function depends only on what the arguments
                    // depend on.
                    val localDeps = when (val funValue = funCall.funValue) {
                        is FunValue.Local -> {
                            val defSymbol = funValue.ini.defSymbol
                            findLocalDeps(defSymbol) + defSymbol + argsLocalDeps
                        }

                        is FunValue.Global -> argsLocalDeps
                    }
                    // Only LIGHT and PURE function kinds count as light.
                    val isCalleeLight = funCall.funType.kind.let { it == FunKind.LIGHT || it == FunKind.PURE }
                    val visitedCall = expr.copy(args = visitedArgs)
                    visitedCall.a.setLiftInfo(LiftInfo(isCalleeLight && isArgsLight, localDeps))
                    visitedCall
                }
            }

            is DirExpr.Dot -> {
                val visitedLeft = visitExpr(expr.left, isUrc)
                val visitedDot = expr.copy(left = visitedLeft)
                // A member access adds nothing of its own and carries the left operand's info
                // unchanged.
                visitedDot.a.setLiftInfo(visitedLeft.a.getLiftInfo())
                visitedDot
            }

            is DirExpr.Spec -> {
                val funCall = expr.a.resolvedFunCall
                val visitedArgs =
                    if (expr.args != null) visitArgs(expr.args, isUrc) else null
                val argsLiftInfo = visitedArgs?.a?.getLiftInfo()
                val argsLocalDeps = argsLiftInfo?.localDeps ?: emptySet<Symbol>()
                val localDeps = when (val funValue = funCall.funValue) {
                    is FunValue.Local -> {
                        val defSymbol = funValue.ini.defSymbol
                        findLocalDeps(defSymbol) + defSymbol + argsLocalDeps
                    }

                    is FunValue.Global -> argsLocalDeps
                }
                val isCalleeLight = funCall.funType.kind.let { it == FunKind.LIGHT || it == FunKind.PURE }
                val visitedSpec = expr.copy(args = visitedArgs)
                // Here isLight comes from the callee kind alone. The arguments contribute only
                // their dependencies.
                visitedSpec.a.setLiftInfo(LiftInfo(isCalleeLight, localDeps))
                visitedSpec
            }

            is DirExpr.If -> {
                // Both arms are visited with isUrc true, so a non-light arm is reported even at
                // top level. The condition keeps the caller's flag.
                val visitedCondi = visitExpr(expr.condi, isUrc)
                val visitedLeft = visitExpr(expr.left, isUrc = true)
                val visitedRight = visitExpr(expr.right, isUrc = true)
                val isLight = (
                        visitedCondi.a.getLiftInfo().isLight &&
                                visitedLeft.a.getLiftInfo().isLight &&
                                visitedRight.a.getLiftInfo().isLight)
                val localDeps =
                    visitedCondi.a.getLiftInfo().localDeps + visitedLeft.a.getLiftInfo().localDeps + visitedRight.a.getLiftInfo().localDeps
                val visitedIf = expr.copy(condi = visitedCondi, left = visitedLeft, right = visitedRight)
                visitedIf.a.setLiftInfo(LiftInfo(isLight, localDeps))
                visitedIf
            }

            else -> {
                // Every other expression kind is light and has no dependencies, and it is returned
                // as is.
                expr.a.setLiftInfo(LiftInfo())
                expr
            }
        }

    /**
     * Turns expr into a top-level local declaration and returns a resolved Call that reads it.
     */
    private fun generateTopLevelLocal(expr: DirExpr<DirContext>): DirExpr<DirContext> {
        val syntheticLocalName = "$${topLevel.genValueCount++}"
        val region = expr.region
        val synDefSymbol = Symbol(syntheticLocalName, region)
        val exprType = expr.a.type
        // The synthetic symbol maps to itself as both ini and def, so later lookups in
        // defSymbolByIniSymbol find it.
        this.topLevel.defSymbolByIniSymbol[synDefSymbol] = synDefSymbol
        this.topLevel.defTypeByDefSymbol[synDefSymbol] = exprType
        this.topLevel.localDeps[synDefSymbol] = expr.a.getLiftInfo().localDeps
        val newStmt = DirStmt.Decl(
            role = DeclRole.LOCAL,
            symbol = synDefSymbol,
            initExpr = expr,
            a = provideAnnotation()
        )
        // This is appended to the top-level list before the statement being visited is added
        // there. The synthetic local is therefore declared ahead of its use, and ahead of any
        // enclosing If.
        this.topLevel.newStmts.add(newStmt)
        val ini = SymbolIni(synDefSymbol, SymbolDef(synDefSymbol), exprType, expr.region)
        val call = DirExpr.Call(synDefSymbol, args = null, region, provideAnnotation())
        call.a.type = exprType
        call.a.resolvedValue = ResolvedValue.Local(ini)
        // The returned call depends on the synthetic definition itself as well as on everything
        // the lifted expression depended on.
        val localDeps = expr.a.getLiftInfo().localDeps + synDefSymbol
        call.a.setLiftInfo(LiftInfo(localDeps = localDeps))
        return call
    }

    /**
     * Arguments are light only if all of them are light. Their dependencies are the union of each
     * argument's dependencies, and an empty argument list gives light with none.
     */
    private fun visitArgs(args: DirExpr.Args<DirContext>, isUrc: Boolean): DirExpr.Args<DirContext> {
        val visitedArgs = mutableListOf<DirExpr.Arg<DirContext>>()
        val localDeps = mutableSetOf<Symbol>()
        var isLight = true
        for (arg in args.args) {
            val visitedArgExpr = visitExpr(arg.expr, isUrc)
            localDeps.addAll(visitedArgExpr.a.getLiftInfo().localDeps)
            isLight = isLight && visitedArgExpr.a.getLiftInfo().isLight
            visitedArgs.add(arg.copy(expr = visitedArgExpr))
        }
        val visitedArgsExpr = args.copy(args = visitedArgs)
        visitedArgsExpr.a.setLiftInfo(LiftInfo(isLight, localDeps))
        return visitedArgsExpr
    }

    /**
     * Joins the entries recorded by this Lifter and every ancestor. It returns an empty set if
     * none of them has recorded the symbol.
     */
    private fun findLocalDeps(defSymbol: Symbol): Set<Symbol> {
        val parentLocalDeps = parent?.findLocalDeps(defSymbol) ?: emptySet()
        return localDeps[defSymbol]?.let { it + parentLocalDeps } ?: parentLocalDeps
    }
    companion object {
        fun run(
            compilationContext: CompilationContext,
            fn: CheckedFun,
            provideAnnotation: () -> DirContext
        ): LiftedFun {
            // The maps are copied so that synthetic entries go into the LiftedFun without changing
            // the CheckedFun's maps.
            val mutableDefSymbolByIniSymbol = fn.defSymbolByIniSymbol.toMutableMap()
            val mutableDefTypeByDefSymbol = fn.defTypeByDefSymbol.toMutableMap()
            val lifter = Lifter(
                compilationContext, mutableDefSymbolByIniSymbol, mutableDefTypeByDefSymbol,
                defaultClauseDefSymbols = mutableSetOf(),
                isUrc = false, commonLocalDeps = emptySet(), provideAnnotation
            )
            lifter.run(fn.stmts)
            return LiftedFun(
                fn.meta, lifter.newStmts, fn.defaultOutDefSymbol,
                fn.outputDefSymbols, fn.attributeDefSymbols,
                lifter.recursiveDefSymbols, lifter.deferredIniDefSymbols, fn.depFunByUseSymbol,
                lifter.defSymbolByIniSymbol, lifter.defTypeByDefSymbol,
            )
        }

        private const val NON_LIGHT_UNDER_CONDI_ERR =
            "non-light values are allowed only in top-level non-recursive statements"

        /**
         * Throws IllegalStateException for a node whose context was never given a LiftInfo, for
         * example one not yet visited.
         */
        private fun DirContext.getLiftInfo(): LiftInfo {
            return getLiftInfoOrNull() ?: error("LiftInfo value is not available")
        }

        private fun DirContext.setLiftInfo(value: LiftInfo) {
            this[LiftInfo] = value
        }

        private fun DirContext.getLiftInfoOrNull(): LiftInfo? = get(LiftInfo)
    }
}
