/*
 * Verifies one script function's statement list and turns it into a checked function plus its
 * metadata. Parameters and exported declarations (default output, named outputs, attributes) are
 * recorded by this class, and every statement is also handed to a BlockVerifier, which owns the
 * definition and initialization scopes and the accumulated inferred info. After all statements are
 * visited, run reads those scopes back, builds the function type through FunTypeResolver, and
 * packs everything into a FunCompilationResult. Script errors are added to the context's issue
 * collector instead of being thrown.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.FunCompilationResult
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.ScriptParamValueImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.CheckedFun
import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirFun
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError

/**
 * One instance verifies one function; the private constructor leaves the companion run as the only
 * entry point, and the instance run must be called once, because it creates the BlockVerifier that
 * every visit needs.
 */
class FunBodyVerifier private constructor(
    override val compilationContext: CompilationContext,
    private val annotationProvider: () -> DirContext,
): VerifierContext {
    private val issueCollector = compilationContext.issueCollector

    /**
     * Assigned at the start of the instance run; any visit before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var blockVerifier: BlockVerifier

    /**
     * Holds parameters in declaration order, and a parameter's position here is the paramIndex
     * used as the key in paramDefaultValues and paramDocs.
     */
    private val paramSymbols = arrayListOf<Symbol>()
    /**
     * Keyed by name and filled only for parameters that declare a default value.
     */
    private val optionalParams = linkedSetOf<String>()
    /**
     * Holds only defaults that ParamCompiler resolved to a concrete value, so a parameter can be
     * optional yet have no entry here.
     */
    private val paramDefaultValues = linkedMapOf<Int, ScriptParamValueImpl>()
    private val paramDocs = linkedMapOf<Int, String>()

    /**
     * The first default-output declaration is kept, and later ones are reported as duplicates.
     */
    private var defaultOutputDefSymbol: Symbol? = null
    private var defaultOutputDoc: String? = null
    private val outputDefSymbols = arrayListOf<Symbol>()
    private val outputDocs = hashMapOf<String, String>()
    private val attributeDefSymbols = arrayListOf<Symbol>()

    override fun createDefaultAnnotation(): DirContext = annotationProvider()

    /**
     * Returns null for every symbol, so no local lookup succeeds through this function-level
     * context.
     */
    override fun resolveLocal(useSymbol: Symbol, requireFunction: Boolean): LocalSymbol? = null

    /**
     * Parameters and exported declarations are recorded here before verification. Local
     * declarations and all other statements go straight to the block verifier.
     */
    private fun visitStmt(stmt: DirStmt<DirContext>) {
        when (stmt) {
            is DirStmt.Param -> {
                visitParam(stmt)
            }

            is DirStmt.Decl -> {
                when (stmt.role) {
                    DeclRole.ATTRIBUTE -> {
                        val symbol = stmt.symbol
                        // The check runs before the add so the new symbol is never compared with
                        // itself.
                        checkDuplicateExport(symbol)
                        attributeDefSymbols.add(symbol)
                        // Exported declarations are visited as top-level statements, the only place
                        // where outputs and attributes are allowed.
                        blockVerifier.visitDeclImpl(stmt, isTopLevel = true)
                    }

                    DeclRole.DEFAULT_OUTPUT,
                    DeclRole.OUTPUT,
                        -> {
                        val symbol = stmt.symbol
                        // The duplicate-name check covers named outputs and attributes only; the
                        // default output is never added to either list.
                        checkDuplicateExport(symbol)
                        when (stmt.role) {
                            DeclRole.DEFAULT_OUTPUT -> {
                                if (defaultOutputDefSymbol == null) {
                                    defaultOutputDefSymbol = symbol
                                    defaultOutputDoc = stmt.doc
                                } else {
                                    issueCollector += symbol.scriptError("duplicate default output")
                                }
                            }

                            DeclRole.OUTPUT -> {
                                outputDefSymbols += symbol
                                if (stmt.doc != null) {
                                    outputDocs[symbol.name] = stmt.doc
                                }
                            }

                            else -> error("unreachable")
                        }
                        blockVerifier.visitDeclImpl(stmt, isTopLevel = true)
                    }

                    DeclRole.LOCAL -> {
                        // Local declarations are verified as ordinary statements, not with
                        // isTopLevel = true.
                        blockVerifier.verifyStmt(stmt)
                    }
                }
            }

            else -> {
                blockVerifier.verifyStmt(stmt)
            }
        }
    }

    private fun visitParam(stmt: DirStmt.Param<DirContext>) {
        val errors = arrayListOf<ScriptError>()

        val defSymbol = stmt.symbol
        // Runs before the symbol is appended at the end of this method, so a parameter is only
        // compared with earlier ones.
        checkDuplicateParam(defSymbol)
        // The size before appending gives a zero-based index: the first parameter gets 0, the
        // third gets 2.
        val paramIndex = paramSymbols.size

        if (stmt.doc != null) {
            paramDocs[paramIndex] = stmt.doc
        }

        val paramName = defSymbol.name
        var explicitType: Pendable<TypeInfo>? = null
        val vDirType = stmt.type?.let { dirType ->
            val isExplicitlyConst: Boolean
            // A Const wrapper is stripped before type verification, and its presence becomes an
            // exact purity of true in the explicit type key.
            val unwrappedDirType = if (dirType is DirType.Const) {
                isExplicitlyConst = true
                dirType.type
            } else {
                isExplicitlyConst = false
                dirType
            }
            val info = InferredInfo()
            val vDirType = TypeVerifier.run(unwrappedDirType, this@FunBodyVerifier, info)
            // Merges what type verification inferred into the block's accumulated info, which run
            // later reads for pending names and dependencies.
            blockVerifier.mergeInfo(info)

            val typeTypeOrNull = vDirType.typeTypeOrNull
            val explicitValueType = typeTypeOrNull?.valueType
            if (explicitValueType != null && !explicitValueType.isAssignable) {
                // Collected in the local list and reported together with the initialization errors
                // further down.
                errors += vDirType.region.scriptError("unassignable type: ${explicitValueType.typeName}")
            }

            explicitType = TypeInfo.Key.ofNotNull(
                valueType = explicitValueType,
                Purity.exact(isExplicitlyConst)
            ).toNullablePendable()
            vDirType
        }

        val def = SymbolDef(
            defSymbol = defSymbol,
            explicitType = explicitType,
        )
        // The definition is registered before the initialization recorded by updateIniScope below.
        blockVerifier.updateDefScope(def)

        var vDefaultValueResult: ParamCompiler.Result? = null

        val inferredType: TypeInfo?

        if (stmt.paramDefault != null) {
            optionalParams += paramName

            vDefaultValueResult = ParamCompiler.compile(compilationContext, stmt.paramDefault, annotationProvider)

            blockVerifier.mergeInfo(vDefaultValueResult.inferredInfo)

            val vDefaultValueTypeInfo = vDefaultValueResult.typeInfo
            inferredType = if (vDefaultValueTypeInfo != null) {
                // The purity follows from the default value's type. With an explicit type, a Pure
                // default gives exact(true) and any other default exact(false). Without one, a
                // Pure default gives Depends on the parameter's own name, and any other default
                // gives Impure.
                val isDefaultExprConst = vDefaultValueTypeInfo.purity == Purity.Pure
                val et: TypeInfo? = explicitType?.valueOrNull
                val inferredPurity = if (et != null) {
                    Purity.exact(isPure = isDefaultExprConst)
                } else {
                    if (isDefaultExprConst) {
                        Purity.Depends(setOf(defSymbol.name))
                    } else {
                        Purity.Impure
                    }
                }
                TypeInfo(vDefaultValueTypeInfo.valueType, inferredPurity)
            } else null

            // If the default has no resolved value, nothing is stored, but the parameter stays in
            // optionalParams.
            vDefaultValueResult.resolvedValue?.let { resolvedValue ->
                paramDefaultValues[paramIndex] = resolvedValue
            }
        } else {
            vDefaultValueResult = null
            val et: TypeInfo? = explicitType?.valueOrNull

            // A parameter with neither a type nor a default is reported and recorded with a null
            // inferred type.
            inferredType = if (explicitType == null) {
                issueCollector += defSymbol.scriptError("parameter type must be specified explicitly when " +
                    "default value is not provided: $paramName")
                null
            } else {
                et
            }
        }

        // Replaces the type and default with their verified forms; both stay null when the source
        // had none.
        val vStmt = stmt.copy(type = vDirType, paramDefault = vDefaultValueResult?.expr)
        blockVerifier.verifiedStmts += vStmt

        // The initialization points at the default expression when there is one, otherwise at the
        // parameter name.
        val iniRegion = stmt.paramDefault?.region ?: defSymbol.region
        errors += blockVerifier.updateIniScope(
            SymbolIni(
                iniSymbol = defSymbol,
                def = def,
                inferredType = inferredType,
                valueRegion = iniRegion,
            ),
            BlockVerifier.TypeMerge.OVERRIDE,
        )

        // Reports the unassignable-type and initialization errors in one batch.
        issueCollector += errors

        // Appended even when reported as a duplicate, so later duplicates of that name are
        // reported once for each earlier match: a third parameter named x gets two errors.
        paramSymbols += defSymbol
    }

    private fun checkDuplicateParam(defSymbol: Symbol) {
        paramSymbols.forEach { otherSymbol ->
            if (otherSymbol.name == defSymbol.name) {
                issueCollector += defSymbol.scriptError("duplicate parameter declaration: ${defSymbol.name}")
            }
        }
    }

    private fun checkDuplicateExport(newSymbol: Symbol) {
        val name = newSymbol.name
        // The name attributes is rejected for outputs and attributes, yet the symbol is still
        // recorded and verified.
        if ("attributes" == name) {
            issueCollector += newSymbol.scriptError("name `attributes` is reserved")
        }
        if (outputDefSymbols.any { it.name == name } || attributeDefSymbols.any { it.name == name }) {
            issueCollector += newSymbol.scriptError("duplicate output or attribute declaration: $name")
        }
    }

    /**
     * Visits every statement first, then builds the result from the block verifier's scopes.
     */
    fun run(dirFun: DirFun<DirContext>): FunCompilationResult<CheckedFun> {
        blockVerifier = BlockVerifier(this)
        dirFun.stmts.forEach { stmt ->
            visitStmt(stmt)
        }
        val defSymbolByIniSymbol = linkedMapOf<Symbol, Symbol>()
        val defTypeByDefSymbol = linkedMapOf<Symbol, TypeInfo>()

        // Maps each initialization symbol to the definition symbol it initializes.
        for ((iniSymbol, ini) in blockVerifier.symbolIniByIniSymbol) {
            defSymbolByIniSymbol[iniSymbol] = ini.defSymbol
        }

        for ((defSymbol, ini) in blockVerifier.symbolIniByDefSymbol) {
            val inferredType = ini.inferredType
            // Definitions whose inferred type is null are left out of defTypeByDefSymbol.
            if (inferredType != null) {
                defTypeByDefSymbol[defSymbol] = inferredType
            }
        }

        val inferredInfo = blockVerifier.inferredInfo

        val funTypeResolver = buildFunType()

        val paramSig = funTypeResolver.paramSig
        val (funType, pendingFullNames) = funTypeResolver.funType to inferredInfo.pendingFullNames

        // Without a function type, no checked function is produced, but the parameter signature,
        // pending names and dependency-error flag are still returned.
        if (funType == null) return FunCompilationResult(null, paramSig, pendingFullNames, inferredInfo.hasErroredDependencies)
        val meta = ScriptMetaImpl(
            moduleName = dirFun.moduleName,
            simpleName = dirFun.symbol.name,
            type = funType,
            paramDefaults = paramDefaultValues,
            langMeta = compilationContext.langMeta,
            region = dirFun.symbol.region,
            docString = dirFun.doc,
            paramDocs = paramDocs,
            resultDocString = defaultOutputDoc,
            fieldDocs = outputDocs,
        )
        val checkedFun = CheckedFun(
            meta,
            blockVerifier.verifiedStmts,
            defaultOutputDefSymbol,
            outputDefSymbols,
            attributeDefSymbols,
            depFunByUseSymbol = inferredInfo.depFunByUseSymbol,
            defSymbolByIniSymbol = defSymbolByIniSymbol,
            defTypeByDefSymbol = defTypeByDefSymbol,
        )
        return FunCompilationResult(checkedFun, paramSig, pendingFullNames, inferredInfo.hasErroredDependencies)
    }

    /**
     * Resolves parameters in index order, then the result shape, and calls build only after every
     * resolve call.
     */
    private fun buildFunType(): FunTypeResolver {
        val inferredInfo = blockVerifier.inferredInfo
        val funTypeResolver = FunTypeResolver(inferredInfo, issueCollector)
        paramSymbols.forEachIndexed { paramIndex, defSymbol ->
            val def = blockVerifier.getDef(defSymbol)
            // This is the parameter's latest recorded initialization, passed as paramIni.
            val lastIni = blockVerifier.getIni(defSymbol)
            funTypeResolver.resolveParam(
                paramIndex = paramIndex,
                paramSymbol = defSymbol,
                paramDef = def,
                paramIni = lastIni,
                isParamOptional = optionalParams.contains(defSymbol.name),
            )
        }
        val defaultOutputDefSymbol = defaultOutputDefSymbol

        // A default output is used only when there are no named outputs or attributes. When both
        // kinds are present, the default output is reported and left out of the type.
        if (outputDefSymbols.isEmpty() && attributeDefSymbols.isEmpty()) {
            if (defaultOutputDefSymbol != null) {
                val def = blockVerifier.getDef(defaultOutputDefSymbol)
                // Reads the map directly, so a missing initialization reaches the resolver as
                // null.
                val lastIni = blockVerifier.symbolIniByDefSymbol[defaultOutputDefSymbol]
                funTypeResolver.resolveDefaultOutput(def, lastIni)
            } else {
                funTypeResolver.resolveEmptyResult()
            }
        } else {
            if (defaultOutputDefSymbol != null) {
                issueCollector += defaultOutputDefSymbol.scriptError("default output is not allowed when " +
                    "named outputs or attributes are present")
            }
            outputDefSymbols.forEach { defSymbol ->
                val def = blockVerifier.getDef(defSymbol)
                val lastIni = blockVerifier.symbolIniByDefSymbol[defSymbol]
                funTypeResolver.resolveOutput(def, lastIni)
            }

            attributeDefSymbols.forEach { defSymbol ->
                val def = blockVerifier.getDef(defSymbol)
                val lastIni = blockVerifier.symbolIniByDefSymbol[defSymbol]
                funTypeResolver.resolveAttribute(def, lastIni)
            }
        }
        funTypeResolver.build()
        return funTypeResolver
    }

    companion object {
        /**
         * Verifies the body of [aFun]; fails if its module is unknown to [ctx].
         *
         * @param annotationProvider provides the default annotation context.
         */
        fun run(
            aFun: DirFun<DirContext>,
            ctx: CompilationContext,
            annotationProvider: () -> DirContext,
        ): FunCompilationResult<CheckedFun> {
            // check throws IllegalStateException, rather than reporting a script error, when the
            // function's module is not registered in the context.
            check(ctx.hasModule(aFun.moduleName)) { "no such module: ${aFun.moduleName} @ ${aFun.region}" }
            return FunBodyVerifier(ctx, annotationProvider).run(aFun)
        }
    }
}
