/*
 * Builds a runnable instance of a lifted script function. It walks the function's directive
 * statements once, at init time, and turns each expression into either a constant or a series plus
 * the Computation objects that update that series on every tick. newInstance runs an Initializer
 * over the statements, gathers its computations and builds the result from the output and
 * attribute symbols. Each Initializer keeps its own symbol-to-value map; a nested Initializer made
 * for a statement-level if reads enclosing values through its parent link. The private Computation
 * classes do the per-tick work, and each fork rebuilds one with the forked series and child
 * computations it holds.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.EmptyComputation
import com.fenvetro.dxsp.ForkContextImpl
import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptConstImpl
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.FunValue
import com.fenvetro.dxsp.dxscript.verify.ResolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.ResolvedValue
import com.fenvetro.dxsp.dxscript.verify.resolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.resolvedValueOrNull
import com.fenvetro.dxsp.dxscript.verify.type
import com.fenvetro.dxsp.dxscript.verify.verifiedBlock
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecTypeImpl

/**
 * Script class -- a function object.
 */
internal class InterpretedScriptClass(
    val fn: LiftedFun
) : ScriptClassImpl(
    meta = fn.meta,
    depFunByUseSymbol = fn.depFunByUseSymbol
) {
    //----- run-time -----

    override fun newInstance(ctx: ScriptInitContext): ScriptInstance {
        // A fresh top-level Initializer is made for every instance: it has no parent, starts with
        // no common series dependencies, and takes its runtime-condition flag from the init
        // context.
        val init = Initializer(
            stmts = fn.statements,
            ctx = ctx,
            commonSeriesDeps = emptySet(),
            isUrc = ctx.isUnderRuntimeCondition
        )
        // run must come before anything reads init.values or init.computations, since both are
        // filled only while the statements are visited.
        init.run()
        return ScriptInstanceBuilder().also { fb ->
            fb.addAll(init.computations)
            // With a default output symbol, that symbol's value alone is the result. Otherwise a
            // record is built keyed by each output symbol's name, in outputDefSymbols order
            // because LinkedHashMap keeps insertion order. The !! relies on every output symbol
            // having received a value during run.
            val result = fn.defaultOutputDefSymbol?.let { init.values[it]!! }
                ?: LinkedHashMap<String, IniValue>().also { fields ->
                    for (symbol in fn.outputDefSymbols) {
                        fields[symbol.name] = init.values[symbol]!!
                    }
                    // The cast assumes the result type is a record whenever there is no default
                    // output symbol.
                    val resType = fn.meta.type.resultType as RecTypeImpl
                    val attributeDefs = fn.attributeDefSymbols
                    // Attribute values are nested under one field named attributes, typed by that
                    // field of the result type; when there are no attribute symbols the field is
                    // left out of the record.
                    if (attributeDefs.isNotEmpty()) {
                        val attrsRecType = resType.getField("attributes")!!.type as RecTypeImpl
                        val attrFields = LinkedHashMap<String, IniValue>()
                        for (symbol in attributeDefs) {
                            attrFields[symbol.name] = init.values[symbol]!!
                        }
                        fields["attributes"] = IniRec(attrsRecType, fn.meta.region, attrFields)
                    }
                }.let { IniRec(fn.meta.type.resultType as RecTypeImpl, fn.meta.region, it) }
            fb.setResult(result)
        }.build()
    }

    companion object {
        /**
         * Converts a compile-time constant into an IniValue of the same kind. Bool, num and str
         * use the typed factories, and enum values keep their enum type. Any other type fails,
         * with the region in the message.
         */
        private fun ScriptConstImpl.toIniValue(region: SourceCodeRegion): IniValue =
            when (type) {
                PrimType.BOOL -> IniConst.ofBoolean(valueAsBoolean, region)
                PrimType.NUM -> IniConst.ofDouble(valueAsDouble, region)
                PrimType.STR -> IniConst.ofString(valueAsString, region)
                is EnumType -> IniConst(valueAsEnum, type, region)
                else -> error("$region: unexpected const value: $this")
            }
    }

    /**
     * Pairs the value of a visited expression with the computations that must run, in list order,
     * before that value is current on a tick; literals and resolved constants carry an empty list.
     */
    private data class ComputableValue(
        val iniValue: IniValue,
        val computations: List<Computation> = emptyList(),
    )

    /**
     * Compiles one block of statements. commonSeriesDeps holds the condition series of the
     * enclosing statement-level ifs. isUrc marks code that runs under a runtime condition; it is
     * passed on to nested expression visits and to child blocks.
     */
    private inner class Initializer(
        private val stmts: List<DirStmt<DirContext>>,
        val ctx: ScriptInitContext,
        val commonSeriesDeps: Set<Series>,
        val isUrc: Boolean,
        val parent: Initializer? = null,
    ) {
        /**
         * Keyed by definition symbol; only this block's bindings live here, and lookups fall back
         * to parent.
         */
        val values = mutableMapOf<Symbol, IniValue>()
        /**
         * Filled in visit order, which is also the order the computations run on each tick.
         */
        val computations = ArrayList<Computation>()

        /**
         * Statements are visited strictly in order because later statements read values that
         * earlier ones stored.
         */
        fun run() {
            stmts.forEach { visitStmt(it) }
        }

        // copier is chosen by the type of the target series
        private fun createCopier(from: Series, to: Series): Computation =
            when (to.type) {
                PrimType.BOOL -> BoolCopier(from, to)
                PrimType.NUM -> NumCopier(from, to)
                else -> AnyCopier(from, to)
            }

        private fun visitStmt(stmt: DirStmt<DirContext>) {
            when (stmt) {
                is DirStmt.Param -> {
                    val symbol = stmt.symbol
                    // The parameter is looked up by name in the function type, and its index
                    // selects the caller-supplied value from the init context.
                    val param = meta.type.getParam(symbol.name)!!
                    val inputIndex = param.index
                    values[symbol] = ctx.getParamValueOrThrow(inputIndex)
                }
                is DirStmt.Decl -> {
                    // visitDeclaration first makes a placeholder series, but only for recursive or
                    // deferred symbols. An initializer expression, if present, is then handled as
                    // an ordinary assignment to the same symbol.
                    val defSymbol = stmt.symbol
                    visitDeclaration(defSymbol, stmt.defaultExpr)
                    stmt.initExpr?.let { expr ->
                        visitAssignment(defSymbol, expr)
                    }
                }
                is DirStmt.Assign -> {
                    val iniSymbol = stmt.symbol
                    visitAssignment(iniSymbol, stmt.expr)
                }
                is DirStmt.If -> visitIf(stmt)
            }
        }

        /**
         * Compiles a statement-level if. The condition is evaluated in this block, each branch is
         * compiled by its own child Initializer with isUrc true, and one IfElseStmtComputation
         * picks each tick which branch's list runs. Child bindings are not copied back here, so a
         * branch's assignments reach later code only through series registered before the if.
         */
        private fun visitIf(stmt: DirStmt.If<DirContext>) {
            // --- visit condition
            val (condVal, condCmps) = visitExpr(stmt.condi, isUnderRuntimeCondition = isUrc)
            // Condition computations run on every tick, ahead of the branch choice, so the
            // condition series is current when it is read.
            computations += condCmps

            // --- infer ofs
            val commonSeriesDeps = this.commonSeriesDeps.toMutableSet()
            // A series condition must be readable at its offset. It is added to a copy of this
            // block's dependency set, and that copy is handed to both branches; this block's own
            // set stays unchanged.
            if (condVal is Series) {
                IniValues.checkAvailableWithOffset(condVal, stmt.condi.region)
                commonSeriesDeps += condVal
            }

            // --- on TRUE
            val trueBr = Initializer(
                stmts = stmt.trueBlock,
                ctx = ctx,
                commonSeriesDeps = commonSeriesDeps,
                isUrc = true,
                parent = this
            ).apply { run() }
            val onTrueComputations = trueBr.computations
            // Resets isInitialized to false on the series of each symbol in the verified block's
            // iniDefSymbols. The false branch is then visited with the same flags the true branch
            // started from.
            for (symbol in stmt.a.verifiedBlock.iniDefSymbols) {
                (getValue(symbol) as Series).isInitialized = false
            }

            // --- on FALSE
            val falseBr = Initializer(
                stmts = stmt.falseBlock,
                ctx = ctx,
                commonSeriesDeps = commonSeriesDeps,
                isUrc = true,
                parent = this
            ).apply { run() }
            val onFalseComputations = falseBr.computations

            // --- stmt-if computation
            val cond = ctx.init.toSeries(condVal)
            val cmp = IfElseStmtComputation(cond, onTrueComputations, onFalseComputations)
            computations += cmp
        }

        private fun visitAssignment(iniSymbol: Symbol, expr: DirExpr<DirContext>) {
            // The right-hand side is evaluated first, then checked for availability at the region
            // of the symbol being assigned.
            val (exprVal, exprCmps) = visitExpr(expr, isUnderRuntimeCondition = isUrc)
            IniValues.checkIniAvailableWithOffset(exprVal, iniSymbol.region)
            val defSymbol = fn.getDefSymbolByIniSymbol(iniSymbol)
            // recursiveDefSymbols is tested first, so a symbol that appears in both sets is
            // treated as recursive. Symbols in neither set just get rebound.
            when (defSymbol) {
                in fn.recursiveDefSymbols -> visitRecursiveAssignment(defSymbol, exprVal, exprCmps)
                in fn.deferredIniDefSymbols -> visitDeferredAssignment(defSymbol, exprVal, exprCmps)
                else -> visitRegularAssignment(defSymbol, exprVal, exprCmps)
            }
        }

        /** Regular assignment */
        private fun visitRegularAssignment(defSymbol: Symbol, exprVal: IniValue, exprCmps: List<Computation>) {
            // Only a rebinding: no series or copier is created, and later readers in this block
            // see exprVal directly. Inside a child Initializer the binding stays local to that
            // branch.
            values[defSymbol] = exprVal
            computations += exprCmps
        }

        /** Deferred assignment - assigning to deferred declared variable */
        private fun visitDeferredAssignment(defSymbol: Symbol, exprVal: IniValue, exprCmps: List<Computation>) {
            // Writes into the series made by visitDeclaration. getValueOrNull searches the parents
            // too, so a branch can assign a series declared outside it.
            val fnInit = ctx.init
            val declareSeries = getValueOrNull(defSymbol) as Series
            declareSeries.isInitialized = true
            val initSeries = fnInit.toSeries(exprVal) // init series
            IniValues.checkAvailableWithOffset(initSeries, exprVal.region)
            // Offset flow runs from each enclosing if condition to the declared series, and from
            // the init series using the init series' own offset.
            fnInit.addFromOffsetFlow(commonSeriesDeps, declareSeries)
            fnInit.addOffsetFlow(initSeries, declareSeries, initSeries.offset) // keep declareSeries.offset == initSeries.offset

            // The expression computations are added before the copier, so the init series already
            // holds this tick's value when it is copied.
            computations += exprCmps
            computations += createCopier(initSeries, declareSeries)
        }

        /** Recursive assignment to the `recursive` declaration */
        private fun visitRecursiveAssignment(defSymbol: Symbol, exprVal: IniValue, exprCmps: List<Computation>) {
            val fnInit = ctx.init
            // The series comes from visitDeclaration, possibly in a parent block, and is marked
            // initialized once this assignment is seen.
            val recursiveSeries = getValueOrNull(defSymbol) as Series
            recursiveSeries.isInitialized = true
            val initSeries = fnInit.toSeries(exprVal) // init series
            // The copier is wrapped with isRecursiveDefaultStage false, so it copies only on ticks
            // at or past the series' initTicks; the expression computations still run on every
            // tick.
            val recursiveCopier = createCopier(initSeries, recursiveSeries)
            // Setup `backward recursive` offset flow
            fnInit.addBackwardRecursiveOffsetFlow(recursiveSeries, initSeries, commonSeriesDeps)

            val computation = RecursiveSeriesAssignComputation(
                funCtx = ctx.funCtx,
                preComputations = exprCmps.ifEmpty { null },
                recursiveSeries = recursiveSeries,
                computation = recursiveCopier,
                isRecursiveDefaultStage = false
            )
            computations += computation
        }

        /** Register `recursive` or deferred declaration */
        private fun visitDeclaration(defSymbol: Symbol, defaultExpr: DirExpr<DirContext>?) {
            // Only recursive and deferred symbols get a series here, created with the declared
            // type and left uninitialized until an assignment marks them. Other declarations
            // return without storing anything.
            val isRecursive = defSymbol in fn.recursiveDefSymbols
            val isDeferred = defSymbol in fn.deferredIniDefSymbols
            if (!isRecursive && !isDeferred) return

            val recursiveSeries = ctx.init.createSeries(fn.getDeclarationType(defSymbol), defSymbol.region)
            recursiveSeries.isInitialized = false
            values[defSymbol] = recursiveSeries

            // Only recursive declarations use a default expression; a deferred declaration returns
            // here and its default is not evaluated.
            if (defaultExpr == null || !isRecursive) return

            // Apply default.
            val (exprVal, exprCmps) = visitExpr(defaultExpr, isUnderRuntimeCondition = isUrc)
            val defaultSeries = ctx.init.toSeries(exprVal) // init series
            IniValues.checkAvailableWithOffset(defaultSeries, defaultExpr.region)

            val recursiveSeries2 = values[defSymbol] as Series
            // Links the recursive series to the default series at the default's offset.
            ctx.init.addOffsetFlow(defaultSeries, recursiveSeries2, defaultSeries.offset) // Must have same offset

            val defaultCopier = createCopier(defaultSeries, recursiveSeries2)
            // The default stage copies only while the current tick is below initTicks. Example:
            // with initTicks 3, ticks 0 to 2 copy the default, and from tick 3 on only the
            // assignment stage copies.
            val defaultComputation = RecursiveSeriesAssignComputation(
                funCtx = ctx.funCtx,
                preComputations = exprCmps.ifEmpty { null },
                recursiveSeries = recursiveSeries2,
                computation = defaultCopier,
                isRecursiveDefaultStage = true
            )
            computations += defaultComputation
        }

        /**
         * Literals become constants with no computations. Every other form recurses and returns
         * its value together with the computations that produce it.
         */
        private fun visitExpr(expr: DirExpr<DirContext>, isUnderRuntimeCondition: Boolean): ComputableValue =
            when (expr) {
                is DirExpr.Bool -> ComputableValue(IniConst.ofBoolean(expr.value, expr.region))
                is DirExpr.Num -> ComputableValue(IniConst.ofDouble(expr.value, expr.region))
                is DirExpr.Str -> ComputableValue(IniConst.ofString(expr.value, expr.region))
                is DirExpr.Dot -> visitDot(expr, isUnderRuntimeCondition)
                is DirExpr.Spec -> visitSpec(expr, isUnderRuntimeCondition)
                is DirExpr.Call -> visitCall(expr, isUnderRuntimeCondition)
                is DirExpr.If -> visitIf(expr, isUnderRuntimeCondition)
                is DirExpr.Arr -> visitArr(expr, isUnderRuntimeCondition)
            }

        /**
         * Field access requires the left side to evaluate to an IniRec that has the field; the
         * left side's computations are passed on unchanged.
         */
        private fun visitDot(expr: DirExpr.Dot<DirContext>, isUrc: Boolean): ComputableValue {
            val (exprLeft, cmpLeft) = visitExpr(expr.left, isUrc)
            val fieldValue = (exprLeft as IniRec).getField(expr.symbol.name)!!
            return ComputableValue(fieldValue, cmpLeft)
        }

        /**
         * Produces a specialized closure without instantiating it, so only the argument
         * computations are returned. argIndices pairs each parameter index with the position of
         * the written argument that fills it.
         */
        private fun visitSpec(expr: DirExpr.Spec<DirContext>, isUrc: Boolean): ComputableValue {
            val call = expr.a.resolvedFunCall
            val closure = resolveClosure(call, expr.region)
            val args = mutableMapOf<Int, IniValue>() // by param
            val computables = mutableListOf<Computation>()
            val dirArgs = expr.args?.args ?: emptyList<DirExpr.Arg<DirContext>>()
            // Arguments are evaluated in argIndices order. Example: the pair (1, 0) stores the
            // first written argument under parameter 1.
            for ((pi, i) in call.argIndices) {
                val arg = dirArgs[i]
                val (argVal, argCmps) = visitExpr(arg.expr, isUrc)
                args[pi] = argVal
                computables += argCmps
            }
            return ComputableValue(closure.specialize(expr.region, args), computables)
        }

        private fun visitCall(expr: DirExpr.Call<DirContext>, isUrc: Boolean): ComputableValue {
            // A name the verifier resolved to a value needs no call and adds no computations. A
            // local reads the stored binding, and a constant is converted with toIniValue. Type
            // and module names cannot be used as values and throw a script exception.
            expr.a.resolvedValueOrNull?.let {
                return when (it) {
                    is ResolvedValue.Enum -> ComputableValue(IniConst(it.value, it.enumType, expr.region))
                    is ResolvedValue.Local -> ComputableValue(getValue(it.ini.def.defSymbol))
                    is ResolvedValue.Const -> ComputableValue(it.value.value.toIniValue(expr.region))
                    is ResolvedValue.Type -> throw scriptException("type is not resolved: ${it.valueType.typeName}", expr.region)
                    is ResolvedValue.Module -> throw scriptException("module is not resolved: ${it.moduleName}", expr.region)
                }
            }
            return visitFunctionCall(expr, isUrc)
        }

        /**
         * Evaluates the arguments exactly as visitSpec does, then instantiates the specialized
         * closure against the same init context, passing the caller's runtime-condition flag.
         */
        private fun visitFunctionCall(expr: DirExpr.Call<DirContext>, isUrc: Boolean): ComputableValue {
            val call = expr.a.resolvedFunCall
            val closure = resolveClosure(call, expr.region)
            val args = mutableMapOf<Int, IniValue>() // by param
            val computables = mutableListOf<Computation>()
            val dirArgs = expr.args?.args ?: emptyList<DirExpr.Arg<DirContext>>()
            for ((pi, i) in call.argIndices) {
                val arg = dirArgs[i]
                val (argVal, argCmps) = visitExpr(arg.expr, isUrc)
                args[pi] = argVal
                computables += argCmps
            }
            val r = closure.specialize(expr.region, args).newInstance(ctx.init, isUrc)
            // A pure call is computed once, right here, and its unpacked result is used as the
            // value, so no call computation is added. The argument computations are still
            // returned.
            val iniValue = if (r.isPure) {
                // execute computation so that the result holds actual values:
                r.computation.compute()
                r.result.unpacked
            } else {
                val result = r.result
                val callComputable = r.computation
                // An empty call computation adds nothing. When prefetch alignment is enabled, the
                // call is wrapped so that it runs only on ticks where at least one result series
                // has reached its compute barrier.
                if (callComputable != EmptyComputation.INSTANCE) {
                    val guardedComputation = if (ctx.init.enablePrefetchAlign)
                        CallComputation(
                            funCtx = ctx.funCtx,
                            computeBarrierGuards = IniValues.collectSeriesToArray(result),
                            callComputation = callComputable
                        )
                    else
                        callComputable
                    computables += guardedComputation
                }
                result
            }
            return ComputableValue(iniValue, computables)
        }

        /**
         * Arrays need a positive size from the verified array type. Literal arrays of numbers,
         * booleans or strings are supported.
         */
        private fun visitArr(expr: DirExpr.Arr<DirContext>, isUnderRuntimeCondition: Boolean): ComputableValue {
            val itemVals = expr.items.map { visitExpr(it, isUnderRuntimeCondition) }
            val items = itemVals.map { it.iniValue }
            val arrType = expr.a.type.valueType as ArrType
            val itemType = arrType.itemType
            val size = arrType.size
            if (size <= 0)
                throw scriptException("empty or unsized array", expr.region)
            // When every item is constant, the array is built once as a constant and carries no
            // computations. In a string array, any value that is not a String becomes null.
            if (items.all { it.isConst }) {
                val array = if (itemType.isNum) {
                    items.map { IniValues.unwrapDouble(it) }.toDoubleArray()
                } else if (itemType.isBool) {
                    items.map { IniValues.unwrapBoolean(it) }.toBooleanArray()
                } else if (itemType.isStr) {
                    items.map { (it as IniConst).nullableValue as? String }.toTypedArray()
                } else {
                    error("unsupported item type for literal array: $itemType @ ${expr.region}")
                }
                return ComputableValue(IniConst(array, arrType, expr.region))
            }
            // Otherwise every item becomes a series, and the output series is placed at the items'
            // common offset. Each item flows into it at its own offset minus outOfs. Example: an
            // item at offset 5 with outOfs 2 is linked with relative offset 3.
            val ini = ctx.init
            val itemSeries = items.map { ini.toSeries(it) }
            val outOfs = IniValues.findCommonOffset(isUnderRuntimeCondition, *items.toTypedArray())
            val outSeries = ini.createOffsetSeries(arrType, outOfs, expr.region)
            for (series in itemSeries) {
                ini.addOffsetFlow(series, outSeries, series.offset - outOfs)
            }
            val cmp = if (itemType.isNum) {
                ArrayLiteralComputation.ForNum()
            } else if (itemType.isBool) {
                ArrayLiteralComputation.ForBool()
            } else if (itemType.isStr) {
                ArrayLiteralComputation.ForStr()
            } else {
                throw scriptException("unsupported array item type: $itemType", expr.region)
            }
            cmp.valueSeries = itemSeries
            cmp.outOfs = outOfs
            cmp.outSeries = outSeries
            // Item computations come first, in item order, followed by the array computation, so
            // every item series is current when the array is filled.
            val computations = mutableListOf<Computation>()
            for (v in itemVals) {
                computations += v.computations
            }
            computations += cmp
            return ComputableValue(outSeries, computations)
        }

        /**
         * Both branches are visited with the runtime-condition flag set, and their computations
         * are kept apart, so at run time only the chosen branch's computations run.
         */
        private fun visitIf(expr: DirExpr.If<DirContext>, isUnderRuntimeCondition: Boolean): ComputableValue {
            val (dirCondi, cmpCondi) = visitExpr(expr.condi, isUnderRuntimeCondition)
            val (dirLeft, cmpLeft) = visitExpr(expr.left, isUnderRuntimeCondition = true)
            val (dirRight, cmpRight) = visitExpr(expr.right, isUnderRuntimeCondition = true)
            // A constant condition picks a branch at init time. The other branch's computations
            // are dropped, and so are the condition's own computations.
            if (dirCondi.isConst) {
                // optimization if condi is const
                return if (IniValues.unwrapBoolean(dirCondi))
                    ComputableValue(dirLeft, cmpLeft)
                else
                    ComputableValue(dirRight, cmpRight)
            }
            val ini = ctx.init
            val outType = expr.a.type.valueType
            val condi = ini.toSeries(dirCondi)
            val left = ini.toSeries(dirLeft)
            val right = ini.toSeries(dirRight)
            // Each input is read at its own offset minus outOfs. Example: a condition at offset 4,
            // left at 1 and right at 2, with outOfs 1, give relative offsets 3, 0 and 1.
            val outOfs = IniValues.findCommonOffset(isUnderRuntimeCondition, dirCondi, dirLeft, dirRight)
            val condiOfs = condi.offset - outOfs
            val leftOfs = left.offset - outOfs
            val rightOfs = right.offset - outOfs
            val out = ini.createOffsetSeries(outType, outOfs, expr.region)
            ini.addOffsetFlow(condi, out, condiOfs)
            ini.addOffsetFlow(left, out, leftOfs)
            ini.addOffsetFlow(right, out, rightOfs)
            // String, enum and function results all use the generic ForAny copy; any other branch
            // type fails with the region in the message.
            val cmp = when {
                outType.isBool -> IfElseExprComputation.ForBool()
                outType.isNum -> IfElseExprComputation.ForNum()
                outType.isStr || outType.isEnum || outType.isFun -> IfElseExprComputation.ForAny()
                else -> error("not supported branch type: $outType @ ${expr.region}")
            }
            cmp.condSeries = condi
            cmp.condOfs = condiOfs
            cmp.onTrueComputations = cmpLeft
            cmp.onTrueSeries = left
            cmp.onTrueOfs = leftOfs
            cmp.onFalseComputations = cmpRight
            cmp.onFalseSeries = right
            cmp.onFalseOfs = rightOfs
            cmp.outSeries = out
            // Only the condition computations run on every tick; the branch computations live
            // inside cmp and run only when their branch is chosen.
            return ComputableValue(out, cmpCondi + cmp)
        }

        /**
         * A local function value must already be stored as an IniClosure in this block or a parent
         * block. A global one wraps its script class in a new closure at the call region.
         */
        private fun resolveClosure(resolvedFunCall: ResolvedFunCall, region: SourceCodeRegion): IniClosure =
            when (val funValue = resolvedFunCall.funValue) {
                is FunValue.Local -> {
                    val v = getValue(funValue.ini.defSymbol)
                    v as? IniClosure
                        ?: error("value expected to be a closure, but got $v @ $region")
                }
                is FunValue.Global -> IniClosure(funValue.scriptClass, region)
            }

        /**
         * Fails with the symbol in the message when neither this block nor any parent holds a
         * value for it.
         */
        private fun getValue(defSymbol: Symbol): IniValue =
            getValueOrNull(defSymbol) ?: error("missing value for def-symbol: $defSymbol")

        // looks up the value in this block first, then in the enclosing ones
        private fun getValueOrNull(defSymbol: Symbol): IniValue? =
            values[defSymbol] ?: parent?.getValueOrNull(defSymbol)
    }

    /**
     * Each tick, reads from with its offset and writes the value into the current slot of to.
     * NumCopier and AnyCopier below differ only in the value accessors they use.
     */
    private class BoolCopier(
        private val from: Series,
        private val to: Series
    ) : Computation {
        override fun compute() {
            to.setCurrentValueAsBoolean(from.getValueWithOffsetAsBoolean())
        }

        /**
         * The fork holds the forked series, so the copy reads and writes the forked run's data.
         */
        override fun fork(ctx: ForkContext): BoolCopier {
            ctx as ForkContextImpl
            return BoolCopier(from.fork(ctx), to.fork(ctx))
        }
    }

    private class NumCopier(
        private val from: Series,
        private val to: Series
    ) : Computation {
        override fun compute() {
            to.setCurrentValueAsDouble(from.getValueWithOffsetAsDouble())
        }

        override fun fork(ctx: ForkContext): NumCopier {
            ctx as ForkContextImpl
            return NumCopier(from.fork(ctx), to.fork(ctx))
        }
    }

    private class AnyCopier(
        private val from: Series,
        private val to: Series
    ) : Computation {
        override fun compute() {
            to.setCurrentValue(from.getValueWithOffset())
        }

        override fun fork(ctx: ForkContext): AnyCopier {
            ctx as ForkContextImpl
            return AnyCopier(from.fork(ctx), to.fork(ctx))
        }
    }

    /**
     * Runs exactly one branch's computation list per tick, chosen by the condition read with its
     * offset. visitIf adds the condition computations before this one so that the condition is
     * current when read.
     */
    private class IfElseStmtComputation(
        private val condSeries: Series,
        private val onTrueComputations: List<Computation>,
        private val onFalseComputations: List<Computation>
    ) : Computation {
        override fun compute() {
            if (condSeries.getValueWithOffsetAsBoolean())
                onTrueComputations.forEach { it.compute() }
            else
                onFalseComputations.forEach { it.compute() }
        }

        override fun fork(ctx: ForkContext): Computation {
            ctx as ForkContextImpl
            return IfElseStmtComputation(
                condSeries.fork(ctx),
                onTrueComputations.map { it.fork(ctx) },
                onFalseComputations.map { it.fork(ctx) }
            )
        }
    }

    /**
     * The fields are lateinit and are set by visitIf after construction, so compute and fork need
     * them all assigned first. Each tick reads the condition at condOfs, runs only the chosen
     * branch's computations, and copies that branch's value, read at its relative offset, into the
     * current slot of outSeries.
     */
    private abstract class IfElseExprComputation : Computation {
        lateinit var condSeries: Series
        var condOfs = 0
        lateinit var onTrueComputations: List<Computation>
        lateinit var onTrueSeries: Series
        var onTrueOfs = 0
        lateinit var onFalseComputations: List<Computation>
        lateinit var onFalseSeries: Series
        var onFalseOfs = 0
        lateinit var outSeries: Series

        override fun compute() {
            if (condSeries.getValueAsBoolean(condOfs)) {
                onTrueComputations.forEach { it.compute() }
                setOutOnTrue()
            } else {
                onFalseComputations.forEach { it.compute() }
                setOutOnFalse()
            }
        }

        /**
         * Subclasses supply the typed copy for each branch, plus a blank instance that fork fills
         * in.
         */
        abstract fun setOutOnTrue(); abstract fun setOutOnFalse()
        abstract fun newInstanceForFork(): IfElseExprComputation

        class ForBool : IfElseExprComputation() {
            override fun setOutOnTrue() =
                outSeries.setCurrentValueAsBoolean(onTrueSeries.getValueAsBoolean(onTrueOfs))
            override fun setOutOnFalse() =
                outSeries.setCurrentValueAsBoolean(onFalseSeries.getValueAsBoolean(onFalseOfs))
            override fun newInstanceForFork() = ForBool()
        }

        class ForNum : IfElseExprComputation() {
            override fun setOutOnTrue() =
                outSeries.setCurrentValueAsDouble(onTrueSeries.getValueAsDouble(onTrueOfs))
            override fun setOutOnFalse() =
                outSeries.setCurrentValueAsDouble(onFalseSeries.getValueAsDouble(onFalseOfs))
            override fun newInstanceForFork() = ForNum()
        }

        class ForAny : IfElseExprComputation() {
            override fun setOutOnTrue() =
                outSeries.setCurrentValue(onTrueSeries.getValue(onTrueOfs))
            override fun setOutOnFalse() =
                outSeries.setCurrentValue(onFalseSeries.getValue(onFalseOfs))
            override fun newInstanceForFork() = ForAny()
        }

        /**
         * Offsets are copied as they are, while every series and child computation is forked. The
         * new instance therefore points at the forked series instead of these.
         */
        override fun fork(ctx: ForkContext): Computation {
            ctx as ForkContextImpl
            val res = newInstanceForFork()
            res.condSeries = condSeries.fork(ctx)
            res.condOfs = condOfs
            res.onTrueComputations = onTrueComputations.map { it.fork(ctx) }
            res.onTrueSeries = onTrueSeries.fork(ctx)
            res.onTrueOfs = onTrueOfs
            res.onFalseComputations = onFalseComputations.map { it.fork(ctx) }
            res.onFalseSeries = onFalseSeries.fork(ctx)
            res.onFalseOfs = onFalseOfs
            res.outSeries = outSeries.fork(ctx)
            return res
        }
    }

    /**
     * Pre-computations run on every tick, but the copier runs only when its stage matches: the
     * default stage while currentTick is below the series' initTicks, and the assignment stage
     * from initTicks on. Each recursive series therefore takes exactly one of the two copies per
     * tick.
     */
    private class RecursiveSeriesAssignComputation(
        private val funCtx: FunContext,
        private val preComputations: List<Computation>?,
        private val recursiveSeries: Series,
        private val computation: Computation,
        private val isRecursiveDefaultStage: Boolean,
    ) : Computation {
        override fun compute() {
            preComputations?.forEach { it.compute() }

            val t = funCtx.currentTick
            val isWaitingInitTicks = t < recursiveSeries.initTicks
            if (isRecursiveDefaultStage == isWaitingInitTicks) {
                computation.compute()
            }
        }

        /**
         * The function context is taken from the fork context, so the tick checks follow the
         * forked run.
         */
        override fun fork(ctx: ForkContext): Computation {
            ctx as ForkContextImpl
            return RecursiveSeriesAssignComputation(
                funCtx = ctx.funContext as FunContext,
                preComputations = preComputations?.map { it.fork(ctx) },
                recursiveSeries = recursiveSeries.fork(ctx),
                computation = computation.fork(ctx),
                isRecursiveDefaultStage = isRecursiveDefaultStage
            )
        }
    }

    /**
     * Each tick reads every item series at its offset minus outOfs and stores a fresh array, in
     * literal order, into the current slot of outSeries.
     */
    private abstract class ArrayLiteralComputation : Computation {
        lateinit var valueSeries: List<Series>
        var outOfs = 0
        lateinit var outSeries: Series

        abstract fun newInstanceForFork(): ArrayLiteralComputation

        class ForBool : ArrayLiteralComputation() {
            override fun compute() {
                val arr = BooleanArray(valueSeries.size)
                valueSeries.forEachIndexed { i, series ->
                    arr[i] = series.getValueAsBoolean(series.offset - outOfs)
                }
                outSeries.setCurrentValue(arr)
            }
            override fun newInstanceForFork() = ForBool()
        }

        class ForNum : ArrayLiteralComputation() {
            override fun compute() {
                val arr = DoubleArray(valueSeries.size)
                valueSeries.forEachIndexed { i, series ->
                    arr[i] = series.getValueAsDouble(series.offset - outOfs)
                }
                outSeries.setCurrentValue(arr)
            }
            override fun newInstanceForFork() = ForNum()
        }

        class ForStr : ArrayLiteralComputation() {
            override fun compute() {
                // As with constant string arrays, an item value that is not a String is stored as
                // null.
                val arr = arrayOfNulls<String?>(valueSeries.size)
                valueSeries.forEachIndexed { i, series ->
                    arr[i] = series.getValue(series.offset - outOfs) as? String
                }
                outSeries.setCurrentValue(arr)
            }
            override fun newInstanceForFork() = ForStr()
        }

        /**
         * The fork gets forked item series and the same outOfs, so its relative reads match the
         * original's.
         */
        override fun fork(ctx: ForkContext): Computation {
            ctx as ForkContextImpl
            return newInstanceForFork().also { res ->
                res.valueSeries = valueSeries.map { it.fork(ctx) }
                res.outOfs = outOfs
                res.outSeries = outSeries.fork(ctx)
            }
        }
    }

    /**
     * Skips the wrapped call on any tick where no guard series has reached its compute barrier.
     * With an empty guard array, any() is false, so the call never runs.
     */
    private class CallComputation(
        private val funCtx: FunContext,
        private val computeBarrierGuards: Array<Series>,
        private val callComputation: Computation
    ) : Computation  {

        override fun compute() {
            val t = funCtx.currentTick
            if (computeBarrierGuards.any { t >= it.computeBarrier }) {
                callComputation.compute()
            }
        }

        /**
         * Guards are forked one by one into a new array, and the function context comes from the
         * fork context.
         */
        override fun fork(ctx: ForkContext): Computation {
            ctx as ForkContextImpl

            return CallComputation(
                funCtx = ctx.funContext as FunContext,
                computeBarrierGuards = Array(computeBarrierGuards.size) {
                    computeBarrierGuards[it].fork(ctx)
                },
                callComputation = callComputation.fork(ctx)
            )
        }
    }
}
