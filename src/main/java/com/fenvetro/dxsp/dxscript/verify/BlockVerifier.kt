/*
 * Checks a block of DIR statements one at a time, storing a verified copy of each in verifiedStmts
 * with its errors attached and also sent to the issue collector. Declarations record a SymbolDef
 * through updateDefScope. Init expressions, default-clauses and assignments record a SymbolIni
 * through updateIniScope, which checks the new type against the explicit type and against the
 * current ini for that name. Names resolve to an ini of this block first, then to a def of this
 * block, then through the parent. If-statements verify each branch in a child BlockVerifier, join
 * the inis of outer values across both branches, and then merge the children's maps and inferred
 * info into this verifier.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.IssueCollector
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DeclRole
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.dir.DirStmtVisitor
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.makeTypeErrorMsg
import com.fenvetro.dxsp.plusAssign
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.typesAreEqual
import com.fenvetro.dxsp.unifyTypes

/** Verifies a block of code statement by statement */
class BlockVerifier(private val parent: VerifierContext) : VerifierContext, DirStmtVisitor<DirContext, Unit> {
    /**
     * Taken from the parent's compilation context once, at construction; every statement's errors
     * are added here as well as attached to the statement.
     */
    private val issueCollector: IssueCollector = parent.compilationContext.issueCollector
    override val compilationContext: CompilationContext get() = parent.compilationContext

    override fun createDefaultAnnotation(): DirContext {
        return parent.createDefaultAnnotation()
    }

    private fun unifyFunKind(kind: FunKind) {
        inferredInfo.unifyFunKind(kind)
    }

    private fun markParamsPured(paramNames: Collection<String>) {
        inferredInfo.markParamsPured(paramNames)
    }

    /**
     * Collects fun-kind and purity facts from every verified expression, verified type and merged
     * child verifier in this block.
     */
    val inferredInfo = InferredInfo()

    fun mergeInfo(inferredInfo: InferredInfo) {
        this.inferredInfo.merge(inferredInfo)
    }

    /**
     * Holds defs declared in this block, plus those merged from child blocks. collectOuterInis
     * treats a def missing from this map as belonging to an enclosing scope.
     */
    private val symbolDefByDefSymbol = mutableMapOf<Symbol, SymbolDef>()

    /**
     * Both maps hold the same inis under different keys. A later ini for the same def replaces the
     * earlier one in symbolIniByDefSymbol.
     */
    val symbolIniByIniSymbol = mutableMapOf<Symbol, SymbolIni>()
    val symbolIniByDefSymbol = mutableMapOf<Symbol, SymbolIni>()
    /**
     * These map a name to its latest symbol, so lookups by name see the most recent def or ini.
     */
    private val defSymbolByName = mutableMapOf<String, Symbol>()
    private val iniSymbolByName = mutableMapOf<String, Symbol>()
    val verifiedStmts = mutableListOf<DirStmt<DirContext>>()

    fun verifyStmt(stmt: DirStmt<DirContext>) {
        visitStmt(stmt)
    }

    /**
     * An ini is skipped only when a function is required and its type is known and is not a
     * function. For example, with x initialized to a number in this block and requireFunction
     * true, the lookup falls through to x's def, which is returned without an ini.
     */
    override fun resolveLocal(useSymbol: Symbol, requireFunction: Boolean): LocalSymbol? {
        val name = useSymbol.name
        iniSymbolByName[name]?.let {
            val ini = getIni(it)
            val valueType = ini.inferredType?.valueType
            if (!requireFunction || valueType == null || valueType.isFun)
                return LocalSymbol(ini.def, ini)
        }
        defSymbolByName[name]?.let {
            return LocalSymbol(getDef(it))
        }
        return parent.resolveLocal(useSymbol, requireFunction)
    }

    /**
     * Input statements are never accepted in a nested block, so an error is always recorded here.
     */
    override fun visitParam(stmt: DirStmt.Param<DirContext>) {
        val err = makeOnlyTopLevelStmtError(stmt.region, "input")
        issueCollector += err
        verifiedStmts.add(stmt.withError(err))
    }

    override fun visitDecl(stmt: DirStmt.Decl<DirContext>) {
        visitDeclImpl(stmt, isTopLevel = false)
    }

    /**
     * isTopLevel lets a top-level caller accept the output and attribute roles; any other role
     * reaching the when branch throws.
     */
    fun visitDeclImpl(stmt: DirStmt.Decl<DirContext>, isTopLevel: Boolean) {
        val errors = mutableListOf<ScriptError>()
        if (!isTopLevel && stmt.role != DeclRole.LOCAL) {
            val roleDesc = when (stmt.role) {
                DeclRole.DEFAULT_OUTPUT -> "default output"
                DeclRole.OUTPUT -> "output"
                DeclRole.ATTRIBUTE -> "attribute"
                else -> throw IllegalStateException("unexpected role: ${stmt.role}")
            }
            errors += makeOnlyTopLevelStmtError(stmt.region, roleDesc)
        }
        val defSymbol = stmt.symbol
        var vDirType: DirType<DirContext>? = null
        var explicitType: Pendable<TypeInfo>? = null
        stmt.type?.let { dirType ->
            val info = InferredInfo()
            // A const type is verified through its inner type and always marked pure. Any other
            // type gets a purity from Purity.exact, based on whether it is a function type.
            var et: TypeInfo? = if (dirType is DirType.Const) {
                val dt = TypeVerifier.run(dirType.type, this, info)
                vDirType = dt
                TypeInfo.ofNotNull(dt.typeTypeOrNull?.valueType, Purity.Pure) // all const vals are pure
            } else {
                val dt = TypeVerifier.run(dirType, this, info)
                vDirType = dt
                val valueType = dt.typeTypeOrNull?.valueType
                TypeInfo.ofNotNull(valueType, valueType?.let { Purity.exact(it.isFun) })
            }
            mergeInfo(info)
            // An unassignable explicit type is reported and then dropped, so the def carries no
            // explicit type and later inis are not checked against it.
            if (et != null && !et.valueType.isAssignable) {
                errors += scriptError(dirType.region, "unassignable type: ${et.valueType.typeName}")
                et = null
            }
            explicitType = et.toNullablePendable()
        }
        val def = SymbolDef(defSymbol, explicitType)
        // verify default-clause first
        val vDefaultExpr: DirExpr<DirContext>? = stmt.defaultExpr?.let {
            val vDefaultExpr = it.verifyExpr()
            unifyFunKind(FunKind.TICKER) // a default-clause implies use of a ticker-function
            val iniSymbol = Symbol(defSymbol.name, vDefaultExpr.region)
            val defaultExprType = vDefaultExpr.a.typeOrNull
            // Only number, bool and enum types may form a recursive series. An accepted type is
            // made impure; any other type leaves the ini untyped and adds an error.
            val iniType = defaultExprType?.let { dt ->
                if (dt.valueType.isEligibleForRecursiveSeries) {
                    dt.copy(purity = Purity.Impure)
                  } else {
                    errors += scriptError(vDefaultExpr.region, "recursive series is not allowed for type: ${dt.valueType.typeName}")
                    null
                }
            }
            // store def before making ini to merge explicit or implicit types
            updateDefScope(def)
            errors += updateIniScope(SymbolIni(iniSymbol, def, iniType, vDefaultExpr.region, true), TypeMerge.KEEP)
            val t = explicitType?.valueOrNull
            if (t != null) {
                if (t.purity == Purity.Pure) errors += scriptError(vDefaultExpr.region, "default-clause is not allowed for const values")
                if (!t.valueType.isEligibleForRecursiveSeries)
                    errors += scriptError(vDefaultExpr.region, "recursive series is not allowed for type: ${t.valueType.typeName}")
            }
            vDefaultExpr
        }
        val vInitExpr: DirExpr<DirContext>? = stmt.initExpr?.verifyExpr()
        // The def was already stored in the default-clause path. Storing it again here would clear
        // that name's ini from iniSymbolByName and hide the default-clause.
        if (vDefaultExpr == null) updateDefScope(def)
        vInitExpr?.let {
            // The init ini uses the def symbol itself as its ini symbol. With KEEP, when a
            // default-clause ini exists, its type is kept after the mismatch check.
            errors += updateIniScope(SymbolIni(defSymbol, def, it.a.typeOrNull, it.region), TypeMerge.KEEP)
        }
        issueCollector += errors
        val vStmt = stmt.copy(type = vDirType, initExpr = vInitExpr, defaultExpr = vDefaultExpr).withErrors(errors)
        verifiedStmts.add(vStmt)
    }

    override fun visitAssign(stmt: DirStmt.Assign<DirContext>) {
        // The expression is verified before the target is resolved, so its own errors and inferred
        // info are recorded even if the assignment is rejected.
        val vInitExpr = stmt.expr.verifyExpr()
        val vStmt = stmt.copy(expr = vInitExpr)
        val symbol = stmt.symbol
        val localSymbol = resolveLocal(symbol, false)
        // An assignment is allowed only over a declared value that has no ini or only a
        // default-clause ini. A second plain assignment, or one after an init expression, is
        // reported as a duplicate.
        val err = if (localSymbol == null)
            scriptError(symbol, "undeclared value: ${symbol.name}")
          else
            localSymbol.ini.takeIf { it != null && !it.isDefaultClause }?.let { scriptError(symbol, "duplicate assignment: ${symbol.name}") }
        if (err != null) {
            issueCollector += err
            verifiedStmts += vStmt.withError(err)
            return
        }
        // localSymbol is non-null here because a null lookup always produced an error above.
        // OVERRIDE lets the assigned type replace a default-clause type once the mismatch has been
        // reported.
        val errors = updateIniScope(SymbolIni(symbol, localSymbol!!.def, vInitExpr.a.typeOrNull, vInitExpr.region), TypeMerge.OVERRIDE)
        issueCollector += errors
        verifiedStmts += vStmt.withErrors(errors)
    }

    override fun visitIf(stmt: DirStmt.If<DirContext>) {
        val errors = mutableListOf<ScriptError>()
        val vCondi = stmt.condi.verifyExpr()
        val condiType = vCondi.a.typeOrNull
        val condiValueType = condiType?.valueType
        if (condiValueType != null && !condiValueType.isBool) {
            errors += scriptError(vCondi.region, "condition expression must have ${PrimType.BOOL.typeName} type")
        }
        // Each branch gets its own child verifier with this as its parent, so names in the branch
        // still resolve to defs and inis of the enclosing blocks.
        val tbVerifier = BlockVerifier(this)
        stmt.trueBlock.forEach { tbVerifier.verifyStmt(it) }
        val fbVerifier = BlockVerifier(this)
        stmt.falseBlock.forEach { fbVerifier.verifyStmt(it) }
        // collect outer inis in branches
        val tbOuterInisByDefSymbol = tbVerifier.collectOuterInis().associateBy { it.def.defSymbol }
        val fbOuterInisByDefSymbol = fbVerifier.collectOuterInis().associateBy { it.def.defSymbol }
        // check inis and try unify them
        val iniDefSymbols = tbOuterInisByDefSymbol.keys intersect fbOuterInisByDefSymbol.keys
        (tbOuterInisByDefSymbol.keys + fbOuterInisByDefSymbol.keys).forEach { defSymbol ->
            if (!iniDefSymbols.contains(defSymbol))
                errors += scriptError(stmt.region, "value is not initialized in all branches of if-statement: ${defSymbol.name}")
        }
        iniDefSymbols.forEach { defSymbol ->
            val tbIni = tbOuterInisByDefSymbol[defSymbol] ?: throw IllegalStateException("missing outer ini in true-branch: $defSymbol")
            val fbIni = fbOuterInisByDefSymbol[defSymbol] ?: throw IllegalStateException("missing outer ini in false-branch: $defSymbol")
            val tbInferredType = tbIni.inferredType
            val fbInferredType = fbIni.inferredType
            // When either branch's type is unknown, no joined ini is stored at this level for that
            // value.
            if (tbInferredType == null || fbInferredType == null) return@forEach
            val unifiedType = unifyTypes(tbInferredType.valueType, fbInferredType.valueType)
            if (unifiedType == null) {
                val msg = buildString {
                    appendLine("assignments in branches for value: ${defSymbol.name}")
                    append(makeTypeErrorMsg(tbInferredType.valueType, fbInferredType.valueType))
                }
                errors += scriptError(stmt.region, msg)
                return@forEach
            }
            // The joined ini uses the def symbol as its ini symbol and the if-statement's region.
            // Its type is the unified type of both branches, with their purities merged.
            val mergedPurity = tbInferredType.purity.merge(fbInferredType.purity)
            val ini = SymbolIni(defSymbol, tbIni.def, TypeInfo(unifiedType, mergedPurity), stmt.region)
            errors += updateIniScope(ini, TypeMerge.KEEP)
        }
        // Merging happens after the join. putAll takes later values for equal keys, so
        // false-branch entries win over true-branch ones. iniSymbolByName is not merged, so name
        // lookups keep pointing at the joined ini.
        mergeSubVerifier(tbVerifier)
        mergeSubVerifier(fbVerifier)
        val trueBlock = tbVerifier.verifiedStmts
        val falseBlock = fbVerifier.verifiedStmts
        val verifiedBlock = VerifiedBlock(iniDefSymbols)
        issueCollector += errors
        val vStmt = stmt.copy(condi = vCondi, trueBlock = trueBlock, falseBlock = falseBlock)
        vStmt.a.verifiedBlock = verifiedBlock
        verifiedStmts += vStmt.withErrors(errors)
    }

    private fun mergeSubVerifier(verifier: BlockVerifier) {
        mergeInfo(verifier.inferredInfo)
        symbolDefByDefSymbol.putAll(verifier.symbolDefByDefSymbol)
        symbolIniByIniSymbol.putAll(verifier.symbolIniByIniSymbol)
        symbolIniByDefSymbol.putAll(verifier.symbolIniByDefSymbol)
    }

    /**
     * Returns the inis whose def is not in this verifier's def map, meaning values declared
     * outside this block but initialized inside it.
     */
    private fun collectOuterInis(): List<SymbolIni> {
        val outerInis = mutableListOf<SymbolIni>()
        symbolIniByIniSymbol.values.forEach { symbolIni ->
            val defSymbol = symbolIni.def.defSymbol
            if (!symbolDefByDefSymbol.containsKey(defSymbol)) outerInis += symbolIni
        }
        return outerInis
    }

    /**
     * An untyped ini is stored without any checks. An unassignable type is reported and stored
     * untyped. A typed ini is checked against the def's explicit type: it must unify to exactly
     * that type, and a pure explicit type rejects an impure value and marks the parameters of a
     * Depends purity as pured.
     */
    fun updateIniScope(ini: SymbolIni, typeMerge: TypeMerge): List<ScriptError> {
        val inferredType = ini.inferredType ?: run {
            storeIni(ini)
            return emptyList()
        }
        val inferredValueType = inferredType.valueType
        if (!inferredValueType.isAssignable) {
            val err = scriptError(ini.valueRegion, "unassignable type: ${inferredValueType.typeName}")
            val untypedIni = ini.copy(inferredType = null)
            storeIni(untypedIni)
            return listOf(err)
        }
        val errors = mutableListOf<ScriptError>()
        val iniSymbol = ini.iniSymbol
        val name = iniSymbol.name
        ini.def.explicitType?.valueOrNull?.let { explicitType ->
            val explicitValueType = explicitType.valueType
            val unifiedType = unifyTypes(explicitValueType, inferredValueType)
            if (!typesAreEqual(explicitValueType, unifiedType)) {
                errors += scriptError(
                    iniSymbol.region,
                    "unexpected type for value: $name\n" +
                            makeTypeErrorMsg(explicitValueType, inferredValueType)
                )
            }
            if (explicitType.purity == Purity.Pure) {
                val inferredPurity = inferredType.purity
                when {
                    inferredPurity == Purity.Pure -> {}
                    inferredPurity == Purity.Impure -> errors += scriptError(ini.valueRegion, "expected const value")
                    inferredPurity is Purity.Depends -> markParamsPured(inferredPurity.autoPurityParams)
                }
            }
        }
        // When the name already has an ini, a current untyped ini is simply replaced. Otherwise a
        // type that does not unify back to the current type is reported, and typeMerge decides
        // whether the stored ini keeps the old type or takes the new one.
        iniSymbolByName[name]?.let { curIniSymbol ->
            val curIni = getIni(curIniSymbol)
            val curType = curIni.inferredType
            if (curType == null) {
                storeIni(ini)
                return errors
            }
            val curValueType = curType.valueType
            val unifiedType = unifyTypes(curValueType, inferredValueType)
            if (unifiedType == null || !typesAreEqual(curValueType, unifiedType)) {
                errors += scriptError(
                    iniSymbol.region,
                    "unexpected type for value: $name\n" +
                            makeTypeErrorMsg(curValueType, inferredValueType)
                )
            }
            val actualIni = when (typeMerge) {
                TypeMerge.KEEP -> ini.copy(inferredType = curIni.inferredType)
                TypeMerge.OVERRIDE -> ini
            }
            storeIni(actualIni)
            return errors
        }
        storeIni(ini)
        return errors
    }

    /**
     * All three maps are updated together, so lookups by ini symbol, by def symbol and by name all
     * see this ini.
     */
    private fun storeIni(ini: SymbolIni) {
        val iniSymbol = ini.iniSymbol
        symbolIniByIniSymbol[iniSymbol] = ini
        symbolIniByDefSymbol[ini.def.defSymbol] = ini
        iniSymbolByName[iniSymbol.name] = iniSymbol
    }

    /**
     * Removing the name from iniSymbolByName means a redeclaration resolves to the new def with no
     * ini until it is initialized again.
     */
    fun updateDefScope(def: SymbolDef) {
        val defSymbol = def.defSymbol
        val name = defSymbol.name
        symbolDefByDefSymbol[defSymbol] = def
        defSymbolByName[name] = defSymbol
        iniSymbolByName -= name
    }

    /**
     * The expression's inferred info is merged into this block, so each verified expression
     * contributes to inferredInfo.
     */
    private fun DirExpr<DirContext>.verifyExpr(): DirExpr<DirContext> {
        val vExpr = ExprVerifier.run(this, this@BlockVerifier)
        val exprInfo = vExpr.a.inferredInfo
        mergeInfo(exprInfo)
        return vExpr
    }

    /**
     * These throw when the symbol is absent. resolveLocal only passes symbols taken from the name
     * maps, which are filled together with these maps.
     */
    fun getIni(iniSymbol: Symbol): SymbolIni =
        symbolIniByIniSymbol[iniSymbol] ?: throw IllegalStateException("missing ini for ini-symbol: $iniSymbol")
    fun getDef(defSymbol: Symbol): SymbolDef =
        symbolDefByDefSymbol[defSymbol] ?: throw IllegalStateException("missing def for def-symbol: $defSymbol")

    private fun makeOnlyTopLevelStmtError(region: SourceCodeRegion, what: String): ScriptError =
        scriptError(region, "$what statement is allowed only on the top level")

    /**
     * KEEP stores the new ini with the type of the earlier ini for the same name; OVERRIDE stores
     * the new ini's own type.
     */
    enum class TypeMerge { KEEP, OVERRIDE }

    companion object {
        private val ValueType.isEligibleForRecursiveSeries: Boolean
            get() {
                return isNum || isBool || isEnum
            }

        /**
         * withError replaces any issue report already on the statement and returns the same
         * instance. withErrors leaves the report untouched when the list is empty.
         */
        private fun <E: DirStmt<DirContext>> E.withError(error: ScriptError): E {
            this.a.issueReport = IssueReport(error)
            return this
        }
        private fun <E: DirStmt<DirContext>> E.withErrors(errors: Collection<ScriptError>): E {
            if (errors.isNotEmpty()) this.a.issueReport = IssueReport(errors)
            return this
        }
    }
}
