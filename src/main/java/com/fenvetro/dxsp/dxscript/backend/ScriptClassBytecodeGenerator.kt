/*
 * Compiles one lifted script function into two JVM classes at run time and returns an instance of
 * the second. The first implements Computation and holds the per-tick compute code; the second
 * subclasses ScriptClassImpl and holds the code that builds an instance. The visitor methods walk
 * the function's DirStmt/DirExpr tree. Set-up code (series creation, offset flows, availability
 * checks) goes into the writer they are called on. Per-tick code (copies, branch selection,
 * dependency computes) goes into the compute writer kept in GenComputableCtx, whose field list
 * run() then declares on the computation class and copies in fork(). valueInfoByDefSymbol links
 * each definition symbol to the local holding its current value, so a mention or closure load must
 * follow the statement that defined it.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.BOXED_INTEGER_ASM_TYPE
import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.IniRec
import com.fenvetro.dxsp.IniConst
import com.fenvetro.dxsp.IniValue
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptBackingMethod
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptConstImpl
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptInit
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstance
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Series
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmArr
import com.fenvetro.dxsp.asmBox
import com.fenvetro.dxsp.asmCheckCast
import com.fenvetro.dxsp.asmCheckCaster
import com.fenvetro.dxsp.asmClassWriter
import com.fenvetro.dxsp.asmDup
import com.fenvetro.dxsp.asmField
import com.fenvetro.dxsp.asmFieldGet
import com.fenvetro.dxsp.asmFieldGetter
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmGE
import com.fenvetro.dxsp.asmIf
import com.fenvetro.dxsp.asmIfCmp
import com.fenvetro.dxsp.asmIfElse
import com.fenvetro.dxsp.asmIfNotNull
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmInterfaceInvoker
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLT
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmMath
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmNumCaster
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmOverrideWriter
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmRawEnumPusher
import com.fenvetro.dxsp.asmReturnValue
import com.fenvetro.dxsp.asmReturnValueFromStack
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmStaticInvoker
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.compiler.jreflect.ReflectHistorySize
import com.fenvetro.dxsp.compiler.jreflect.ReflectMeta
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.dir.DirStmt
import com.fenvetro.dxsp.dxscript.verify.FunValue
import com.fenvetro.dxsp.dxscript.verify.Purity
import com.fenvetro.dxsp.dxscript.verify.ResolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.ResolvedValue
import com.fenvetro.dxsp.dxscript.verify.resolvedValueOrNull
import com.fenvetro.dxsp.dxscript.verify.resolvedFunCall
import com.fenvetro.dxsp.dxscript.verify.type
import com.fenvetro.dxsp.dxscript.verify.verifiedBlock
import com.fenvetro.dxsp.funToMethod
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.sc.DomainSeriesScriptClass
import com.fenvetro.dxsp.sc.ShiftClass
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.ClassTypeImpl
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.typesAreEqual
import java.nio.file.Path
import java.util.ArrayList
import java.util.HashSet
import kotlin.reflect.KFunction
import org.objectweb.asm.Type
import org.objectweb.asm.commons.GeneratorAdapter
import org.objectweb.asm.commons.Method

/**
 * Instances are created only inside the companion's run, one generator per compiled function. The
 * generator carries mutable per-compilation state (valueInfoByDefSymbol, scriptClassInstance), so
 * an instance is used for a single run() and then dropped.
 */
internal class ScriptClassBytecodeGenerator private constructor(
    private val scriptClassLoader: ScriptClassLoader, val fn: LiftedFun, private val compileOutDir: Path?,
    private val isPrefetchAlignMode: Boolean
) : KotlinAsmBasedCompiler() {

    companion object {
        /**
         * The main entry point for run-time script compilation.
         */
        fun run(
            scriptClassLoader: ScriptClassLoader, fn: LiftedFun,
            compileOutDir: Path?, isPrefetchAlignMode: Boolean
        ): ScriptClassImpl {
            // ScriptExceptions already carry their own source region and pass through unchanged.
            // Any other failure (ASM, reflection, class loading) is printed and re-thrown as a
            // ScriptException located at the function's declaration region, with the exception's
            // toString as the message.
            try {
                // The generator must be fully constructed before run(): its field initializers
                // reserve classNumber from the class loader and build the cached metadata used
                // while emitting.
                val scriptCompiler = ScriptClassBytecodeGenerator(scriptClassLoader, fn, compileOutDir, isPrefetchAlignMode)
                scriptCompiler.run()
                // scriptClassInstance is lateinit and is set only as the last step of run(). If
                // run() fails earlier, control goes to the catch blocks and this read never
                // happens.
                return scriptCompiler.scriptClassInstance
            } catch (e: ScriptException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                throw scriptException(e.toString(), fn.meta.region)
            }
        }

        /**
         * ASM method descriptors of Map.put and Map.get on erased Object signatures.
         * loadSpecializedClosure uses methodPutObjObj to fill the argument map and pops the
         * previous value that put returns.
         */
        private val methodPutObjObj = Method.getMethod("Object put(Object, Object)")
        val methodGetObj: Method = Method.getMethod("Object get(Object)")
    }

    //region details of compiled class

    /** Metadata of [fn] */
    private val fnMeta: ScriptMetaImpl = fn.meta

    /** Source region of [fn] */
    private val fnRegion: SourceCodeRegion = fnMeta.region

    /** Source code id of [fnRegion] */
    private val fnSrcId: String? = fnRegion.sourceCodeId

    /** (cached) reference to function type of [fn] */
    private val fnType: FunTypeImpl = fnMeta.type

    /** Java ID of function that is fine as a part of a class name */
    private val javishFunName: String = javify(fnMeta.fullName)

    /** unique number to add into the class name in case other script run with the same function name */
    private val classNumber = scriptClassLoader.incrementAndGetSameNameClassCount(javishFunName)

    //endregion

    //region general helpers and shared elements

    /** Binary `F<NUM, NUM, NUM>` fun type for primitive operations */
    private val binaryMathOpType =
        FunTypeImpl.Builder(FunKind.PURE)
            .addParam(PrimType.NUM)
            .addParam(PrimType.NUM)
            .andResult(PrimType.NUM)

    //endregion

    //region class building context and utils

    /** value infos of defs, by def symbol */
    private val valueInfoByDefSymbol = mutableMapOf<Symbol, ValueInfo>()

    /** script class instance that is being built */
    private lateinit var scriptClassInstance: ScriptClassImpl

    //endregion

    private fun getValueInfoOrNull(defSymbol: Symbol) = valueInfoByDefSymbol[defSymbol]

    /**
     * The error means a mention was visited before the statement that records its definition. For
     * example, visitAssignment on a recursive def expects visitDeclaration to have stored the
     * declared series var first.
     */
    internal fun getValueInfo(defSymbol: Symbol): ValueInfo {
        return getValueInfoOrNull(defSymbol) ?: error("missing value info for def-symbol: $defSymbol")
    }

    /**
     * Emits and loads the computation class, then the script class, and finally instantiates the
     * script class. Field declarations and fork() are written only after the script class writer
     * has been set up with the shared GenComputableCtx. Fields registered while that writer is
     * built therefore appear on the computation class.
     */
    private fun run() {
        val cmpClassBinaryName = Computation::class.qualifiedName!!
        // The computation class name is the Computation qualified name, the javified function name
        // and the per-name counter. For a function whose javishFunName is foo and whose counter is
        // 2, this gives "<Computation qualified name>_foo_2".
        val cmpClassName = "${cmpClassBinaryName}_${javishFunName}_" + classNumber
        val computeClassWriter = asmClassWriter(
            scriptClassLoader,
            cmpClassName,
            interfaces = arrayOf(COMPUTATION_ASM_TYPE.internalName),
            outDir = compileOutDir,
            init = asmComputeClassWriterMethod()
        )
        // Opens the compute override on the computation class. Per-tick code emitted by the
        // visitors through genCmpCtx.wrapper accumulates in this method until it is finished
        // further down.
        val computeMethodWriter = asmOverrideWriter(
            computeClassWriter,
            asmComputeMethodWriterMethod()
        )
        // One name serves both as the instance field on the computation class and as the local
        // that caches it inside compute.
        val funCtxFieldName = "funCtx"
        // Reads the funCtx field once at the start of compute into a local, so the per-tick code
        // uses the local instead of re-reading the field.
        val computeVarFunCtx = with(computeMethodWriter) {
            asmVar(funCtxFieldName) { asmFieldGet(funCtxFieldName, FUN_CONTEXT_ASM_TYPE) }
        }
        // currentTick is fetched once per compute call. Every tick comparison emitted later
        // (init-ticks and compute-barrier guards) compares against this same local.
        val computeVarCurrentTick = with(computeMethodWriter) {
            asmVar("currentTick") { asmInterfaceInvoke(computeVarFunCtx, FunContext::currentTick) }
        }
        // Shared by every visitor for this function: it collects the computation fields and the
        // counters that make their names unique.
        val genCmpCtx = GenComputableCtx(computeVarFunCtx, computeVarCurrentTick, computeMethodWriter)

        val funClassBinaryName = ScriptClassImpl::class.qualifiedName!!
        // Uses the same classNumber as the computation class, so both generated classes for one
        // compilation end with the same suffix.
        val newClassName = "${funClassBinaryName}_${javishFunName}_" + classNumber
        // The script class extends ScriptClassImpl. Its init writer receives this generator, the
        // computation class name and the shared context, so it can create the computation instance
        // and emit the set-up code.
        val scriptClassImplWriter = asmClassWriter(
            scriptClassLoader,
            newClassName,
            ScriptClassImpl::class,
            outDir = compileOutDir,
            init = asmScriptClassWriterMethod(cmpClassName, funCtxFieldName, genCmpCtx)
        )

        // The compute method is closed only now, after the script class writer has been set up,
        // because per-tick code is appended to it during that set-up.
        with(computeMethodWriter) {
            asmReturnValueFromStack()
            finish()
        }

        with(computeClassWriter) {
            // fork() creates a new computation bound to the given context and forks every nested state field
            asmOverride(COMPUTATION_FORK) {
                // fork(ctx) builds a sibling computation of the same generated class and rebinds
                // its funCtx to ctx.funContext. The nested state is handled by kind in the loop
                // below.
                val forkCtxParam = asmParam("ctx")
                val forkedVar = asmVar("forked") { asmNew(thisType) }
                asmFieldSet(forkedVar, funCtxFieldName) { asmInterfaceInvoke(forkCtxParam, ForkContext::funContext) }
                // Copy rules for each registered field: nested computations are forked recursively
                // with the same ctx; runtime-series fields are forked through RuntimeSeries and
                // cast back to the field type; series arrays go through IniValues.forkSeriesArray.
                // All remaining fields are copied as they are, for example the int offset fields
                // and the const parameter targets.
                for ((name, type) in genCmpCtx.fields) {
                    when (name) {
                        in genCmpCtx.computationFields -> asmFieldSet(forkedVar, name) {
                            asmFieldGet(name, COMPUTATION_ASM_TYPE)
                                .asmInterfaceInvoke(COMPUTATION_FORK, forkCtxParam)
                        }
                        in genCmpCtx.runtimeSeriesFields -> asmFieldSet(forkedVar, name) {
                            asmFieldGet(name, type)
                                .asmCheckCast(RUNTIME_SERIES_ASM_TYPE)
                                .asmInterfaceInvoke(RUNTIME_SERIES_FORK_METHOD_DESC, forkCtxParam)
                                .asmCheckCast(type)
                        }
                        in genCmpCtx.runtimeSeriesArrayFields -> asmFieldSet(forkedVar, name) {
                            asmStaticInvoke<IniValues>(
                                IniValues::forkSeriesArray,
                                asmFieldGetter(name, type),
                                forkCtxParam
                            )
                        }
                        else -> asmFieldSet(forkedVar, name) { asmFieldGet(name, type) }
                    }
                }
                asmReturnValue(forkedVar)
            }
            // The funCtx field is declared first, followed by every field registered in genCmpCtx
            // in registration order. Field names carry counter ids, so registrations do not
            // collide.
            asmField(funCtxFieldName, FUN_CONTEXT_ASM_TYPE)
            genCmpCtx.fields.forEach { (name, type) ->
                asmField(name, type)
            }
            // Defines the computation class in the script class loader before the script class is
            // loaded below, the order in which run() loads them.
            loadSelf()
        }

        val newScriptClassImplClass = scriptClassImplWriter.loadSelf()
        try {
            // The generated script class is expected to expose a (ScriptMetaImpl, Map)
            // constructor; it receives the function metadata and its dependency functions keyed by
            // use symbol.
            val constr = newScriptClassImplClass.getConstructor(ScriptMetaImpl::class.java, Map::class.java)
            scriptClassInstance =
                constr.newInstance(fnMeta, fn.depFunByUseSymbol) as ScriptClassImpl
        } catch (e: Exception) {
            // Reflection failures (missing constructor, instantiation errors) are turned into a
            // ScriptException at the function region.
            throw e.toString().scriptException(fnMeta.region)
        }
    }

    /** Writer of the computation class: a no-arg constructor (the class is created with asmNew and no args). */
    private fun asmComputeClassWriterMethod(): (ClassWriterWrapper) -> Unit = ClassWriterInitializer

    /** The method of the computation class that is written per tick. */
    private fun asmComputeMethodWriterMethod(): KFunction<*> = ComputeOverrideRef

    /** Writer of the script class: constructor and the override of newInstance. */
    private fun asmScriptClassWriterMethod(
        cmpClassName: String,
        funCtxFieldName: String,
        genCmpCtx: GenComputableCtx
    ): (ClassWriterWrapper) -> Unit = ScriptClassImplWriter(this, cmpClassName, funCtxFieldName, genCmpCtx)

    /**
     * Dispatches one statement. Set-up code goes into this writer, and any runtime part goes into
     * genCtx.compCtx.wrapper. isUrc is passed down unchanged except inside if-statement blocks,
     * where it becomes true.
     */
    internal fun MethodWriterWrapper.visitStmt(genCtx: GenCtx, stmt: DirStmt<DirContext>, isUrc: Boolean) {
        when (stmt) {
            is DirStmt.Param -> {
                val paramSymbol = stmt.symbol
                val paramName = paramSymbol.name
                // The parameter is looked up by name in the function type; a name that the type
                // lacks throws a NullPointerException from the !! operator.
                val param = fnType.getParam(paramName)!!
                val inputIndex = param.index
                // Read the input at the param's index from the param context into a local named after the param
                val inputVar = asmVar(AsmBasedCompiler.javify(paramName)) {
                    asmInvoke(genCtx.paramCtx, ScriptInitContext::getParamValueOrThrow, asmPusher(inputIndex))
                }
                // Parameters are recorded as plain values. They get no series field, so mentions
                // load the local directly.
                valueInfoByDefSymbol[paramSymbol] = ValueInfo.Value(inputVar)
            }
            is DirStmt.Decl -> {
                val defSymbol = stmt.symbol
                // The declaration is visited before the initializer, so a recursive or deferred
                // def already has its series var and field name when visitAssignment needs them.
                visitDeclaration(genCtx, defSymbol, stmt.defaultExpr, isUrc)
                stmt.initExpr?.let {
                    visitAssignment(genCtx, defSymbol, it, isUrc)
                }
            }
            is DirStmt.Assign -> {
                visitAssignment(genCtx, stmt.symbol, stmt.expr, isUrc)
            }
            is DirStmt.If -> {
                visitIfStmt(genCtx, stmt, isUrc)
            }

        }
    }

    /**
     * Emits code only for recursive or deferred definitions. For other defs nothing is recorded
     * here, and visitAssignment records the value later.
     */
    private fun MethodWriterWrapper.visitDeclaration(
        genCtx: GenCtx,
        defSymbol: Symbol,
        defaultExpr: DirExpr<DirContext>?,
        isUrc: Boolean
    ) {
        val isRecursive = defSymbol in fn.recursiveDefSymbols
        val isDeferred = defSymbol in fn.deferredIniDefSymbols

        if (!isRecursive && !isDeferred) return

        val name = defSymbol.name
        val jName = AsmBasedCompiler.javify(name)
        val seriesType = fn.getDeclarationType(defSymbol)

        // How the series' value type reaches the series creation call: a primitive type is pushed
        // as its raw enum, an enum type is obtained by invoking EnumTypeRef on the ScriptInit var
        // with the enum class. Any other declaration type is rejected with a ScriptException at
        // the symbol's region.
        val typePusher = when (seriesType) {
            is PrimType -> asmRawEnumPusher(seriesType)
            is EnumType -> asmInvoker(
                genCtx.varInit,
                EnumTypeRef,
                asmPusher(seriesType.enumClass.asmType)
            )

            else -> throw scriptException("unexpected series type: $seriesType", defSymbol.region)
        }

        // Creates the declared series through CreateSeriesRef on the ScriptInit var, passing the
        // type and the symbol's region, into a local named "<jName>$series".
        val declareSeriesVar = asmVar("$jName\$series") {
            asmInvoke(genCtx.varInit, CreateSeriesRef, typePusher, asmPusher(defSymbol.region, genCtx))
        }

        // The series starts flagged false through DeclarationInitializedRef's setter.
        // visitAssignment later sets the matching AssignmentInitializedRef flag to true.
        asmInvoke(declareSeriesVar, DeclarationInitializedRef.setter, asmPusher(false))

        // Mentions of the symbol now load the declared series var, including mentions inside its
        // own initializer, before any assignment has run.
        valueInfoByDefSymbol[defSymbol] = ValueInfo.Value(declareSeriesVar)

        // Field name from the kind and a fresh counter id. For example, a recursive def with id 7
        // gets "recursive$7".
        val nextSeriesFieldName = (if (isRecursive) "recursive" else "deferred") + "\$" + genCtx.nextCmpFieldId

        genCtx.compCtx.fields += (nextSeriesFieldName to SERIES_ASM_TYPE)
        // Registered as a runtime series, so fork() forks it instead of sharing it.
        genCtx.compCtx.runtimeSeriesFields += nextSeriesFieldName

        // visitAssignment and the default handling below look up the field name here, since the id
        // cannot be recomputed: each read of nextCmpFieldId yields a new number.
        genCtx.funDeclaredSeriesFieldNames[defSymbol] = nextSeriesFieldName

        asmFieldSet(genCtx.varCompInst, nextSeriesFieldName, declareSeriesVar)

        // Only recursive defs use a default expression; a deferred def with a default skips this
        // block.
        if (defaultExpr != null && isRecursive) {
            // The pusher is lazy: the default expression is emitted only when ToSeriesRef's
            // argument is loaded.
            val defaultExprPusher = asmPusher {
                when (val visited = visitExpr(genCtx, defaultExpr, isUrc)) {
                    is ExprInfo.Value -> visited.returns
                }
            }

            val defaultSeriesVar = asmVar("$jName\$default") {
                asmInvoke(genCtx.varInit, ToSeriesRef, defaultExprPusher)
            }

            // Checks the default series' availability against the declared series' region,
            // obtained through SeriesRegionRef.
            asmStaticInvoke<IniValues>(
                IniValues::checkAvailableWithOffset,
                defaultSeriesVar,
                asmInvoker(declareSeriesVar, SeriesRegionRef)
            )

            // The offset passed to the flow is read with SeriesOffsetRef from the default series,
            // wrapped by DeclarationSeriesCast.
            val offsetPusher = asmInvoker(MethodValue.Pusher(DeclarationSeriesCast(this, defaultSeriesVar)), SeriesOffsetRef)

            // addOffsetFlow links the default series to the declared series with that offset.
            asmInvoke(genCtx.varInit, ScriptInit::addOffsetFlow, defaultSeriesVar, declareSeriesVar, offsetPusher)

            // This reads the counter again, so the default field gets a different id from the
            // declared field. For example, "recursive$7" may pair with "default$8".
            val defaultSeriesName = "default\$" + genCtx.nextCmpFieldId

            genCtx.compCtx.fields += (defaultSeriesName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields += defaultSeriesName

            asmFieldSet(genCtx.varCompInst, defaultSeriesName, defaultSeriesVar)

            // The entry was stored earlier in this same method, before the default branch was
            // entered.
            val declaredSeriesName = genCtx.funDeclaredSeriesFieldNames[defSymbol]!!

            // Per-tick code in the compute method: while currentTick is below the declared series'
            // init ticks (SeriesInitTicksRef), the declared series takes its current value from
            // the default series. The copy uses the default expression's value type.
            with(genCtx.compCtx.wrapper) {
                val tickValuePusher = genCtx.compCtx.varCurrentTick
                val seriesInitTicksPusher = asmInvoker(asmFieldGetter<Series>(declaredSeriesName), SeriesInitTicksRef)

                // while the current tick is before the declared series' init ticks, copy from the default series
                asmIfCmp(tickValuePusher asmLT seriesInitTicksPusher) {
                    genCopier(defaultExpr.a.type.valueType, declaredSeriesName, defaultSeriesName)
                }
            }
        }
    }

    /**
     * Handles an initializer or reassignment. Recursive and deferred defs write into their
     * declared series through an intermediate init series. Other defs simply rebind the symbol to
     * a new local.
     */
    private fun MethodWriterWrapper.visitAssignment(
        genCtx: GenCtx,
        iniSymbol: Symbol,
        expr: DirExpr<DirContext>,
        isUrc: Boolean
    ) {
        val name = iniSymbol.name
        val jName = AsmBasedCompiler.javify(name)

        // Assignments are keyed by an ini symbol; the recursive and deferred sets and the value
        // infos are keyed by the def symbol it maps to.
        val defSymbol = fn.getDefSymbolByIniSymbol(iniSymbol)

        val isRecursive = fn.recursiveDefSymbols.contains(defSymbol)
        val isDeferred = fn.deferredIniDefSymbols.contains(defSymbol)

        // recursive or deferred values are kept in series fields of the script
        if (isRecursive || isDeferred) {
            val exprValuePusher = asmPusher {
                when (val info = visitExpr(genCtx, expr, isUrc)) {
                    is ExprInfo.Value -> info.returns
                }
            }

            // Each assignment gets a fresh id. For a def x and id 12, the prefix is "x$12" and the
            // init series is "x$12$init".
            val namePrefix = "$jName\$${genCtx.nextCmpFieldId}"
            val initSeriesSymbolName = "$namePrefix\$init"

            // declare initSeriesVar
            val initSeriesVar = asmVar(initSeriesSymbolName) {
                asmInvoke(genCtx.varInit, ScriptInit::toSeries, exprValuePusher)
            }
            // Availability is checked against the assignment expression's region.
            asmStaticInvoke<IniValues>(IniValues::checkAvailableWithOffset, initSeriesVar, asmPusher(expr.region, genCtx))

            // For recursive and deferred defs, this is the series var stored by visitDeclaration.
            // Without that earlier visit, getValueInfo raises an error.
            val declaredValueVar = when (val declaredVarInfo = getValueInfo(defSymbol)) {
                is ValueInfo.Value -> declaredVarInfo.funValueVar
            }

            // declaredSeriesVar: the declared value cast to Series
            val declaredSeriesVar = asmVar("$namePrefix\$decl") {
                asmCheckCast<Series>(declaredValueVar)
            }
            // Marks the declared series through AssignmentInitializedRef's setter, the counterpart
            // of the false flag set at declaration.
            asmInvoke(declaredSeriesVar, AssignmentInitializedRef.setter, asmPusher(true))

            // declare a property in script
            genCtx.compCtx.fields.add(initSeriesSymbolName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields.add(initSeriesSymbolName)
            asmFieldSet(genCtx.varCompInst, initSeriesSymbolName, initSeriesVar)

            // Filled by visitDeclaration; an assignment to a recursive or deferred def that was
            // never declared fails on this lookup.
            val declaredSeriesName = genCtx.funDeclaredSeriesFieldNames[defSymbol]!!

            when {
                // A recursive def registers a backward recursive flow from the declared series to
                // the init series, with the current common dependencies. Its per-tick copy starts
                // only once currentTick reaches the declared series' init ticks. Before that tick,
                // the default copy from visitDeclaration applies.
                isRecursive -> {
                    // init recursive series
                    asmInvoke(
                        genCtx.varInit,
                        ScriptInit::addBackwardRecursiveOffsetFlow,
                        declaredSeriesVar,
                        initSeriesVar,
                        genCtx.varCommonDeps
                    )

                    with(genCtx.compCtx.wrapper) {
                        val tickValuePusher = genCtx.compCtx.varCurrentTick
                        val seriesInitTicksPusher =
                            asmInvoker(asmFieldGetter<Series>(declaredSeriesName), SeriesInitTicksProperty)

                        // copy once the current tick reaches the series' init ticks
                        asmIfCmp(tickValuePusher.asmGE(seriesInitTicksPusher)) {
                            // Here the copy uses the declared type, while the deferred branch uses
                            // the expression's value type.
                            genCopier(
                                exprType = fn.getDeclarationType(defSymbol),
                                declaredSeriesName = declaredSeriesName,
                                initSeriesName = initSeriesSymbolName
                            )
                        }
                    }
                }
                // A deferred def first ties the common dependencies to the declared series, then
                // adds an offset flow from the init series using the init series' own offset. Its
                // copy runs on every tick without a tick guard.
                isDeferred -> {
                    // init deferred series
                    asmInvoke(
                        genCtx.varInit,
                        ScriptInit::addFromOffsetFlow,
                        genCtx.varCommonDeps,
                        declaredSeriesVar
                    )

                    val offsetPusher = asmInvoker(asmCheckCaster<Series>(initSeriesVar), Series::offset)
                    asmInvoke(
                        genCtx.varInit,
                        ScriptInit::addOffsetFlow,
                        initSeriesVar,
                        declaredSeriesVar,
                        offsetPusher
                    )

                    genCtx.compCtx.wrapper.genCopier(
                        exprType = expr.a.type.valueType,
                        declaredSeriesName = declaredSeriesName,
                        initSeriesName = initSeriesSymbolName
                    )
                }
            }
        } else {
            // Non-series path: the expression's value is stored in a new local named after the
            // symbol and checked for availability. The value info is then replaced, so later
            // mentions see this assignment's local, not an earlier one.
            when (val info = visitExpr(genCtx, expr, isUrc)) {
                is ExprInfo.Value -> {
                    val funValueVar = asmVar(info.returns, jName)

                    asmStaticInvoke<IniValues>(IniValues::checkIniAvailableWithOffset, funValueVar, asmPusher(expr.region, genCtx))

                    valueInfoByDefSymbol[defSymbol] = ValueInfo.Value(funValueVar)
                }
            }
        }
    }

    /** Emits the if statement: the condition is stored in a runtime series field, then the
     * true and false branches are generated. */
    private fun MethodWriterWrapper.visitIfStmt(genCtx: GenCtx, stmt: DirStmt.If<DirContext>, isUrc: Boolean) {
        // The condition is emitted lazily, as the argument of toSeries.
        val conditionValuePusher = asmPusher {
            when (val visited = visitExpr(genCtx, stmt.condi, isUrc)) {
                is ExprInfo.Value -> visited.returns
            }
        }
        /* First, extract the condition into a series variable */
        val nextSeriesFieldName = "condi$${genCtx.nextCmpFieldId}"
        // The condition series goes into a local and a runtime-series field that share the
        // "condi$<id>" name, so the compute code can read it back by that name.
        val conditionSeriesVar = asmVar(nextSeriesFieldName) {
            asmInvoke(genCtx.varInit, ScriptInit::toSeries, conditionValuePusher)
        }
        // The availability check uses the condition series' own region, not the statement's
        // region.
        asmStaticInvoke<IniValues>(IniValues::checkAvailableWithOffset, conditionSeriesVar, asmInvoker(conditionSeriesVar, Series::region))
        genCtx.compCtx.fields += nextSeriesFieldName to SERIES_ASM_TYPE
        genCtx.compCtx.runtimeSeriesFields += nextSeriesFieldName
        asmFieldSet(genCtx.varCompInst, nextSeriesFieldName, conditionSeriesVar)
        // The Boolean result of HashSet.add is popped. While both blocks are emitted, the
        // condition series is in the common dependencies passed to recursive and deferred flows.
        asmInvoke(genCtx.varCommonDeps, HashSet<Series>::add, conditionSeriesVar, popResult = true)

        // Inside with(wrapper), the default receiver is the compute writer. This reference keeps
        // statement set-up code going to the instance-creation writer while the branch structure
        // goes into compute.
        val newInstanceWriter = this
        with(genCtx.compCtx.wrapper) {
            // Each tick reads the condition series at its offset as a boolean to choose a block.
            val condiPusher = asmInvoker(asmFieldGetter<Series>(nextSeriesFieldName), Series::getValueWithOffsetAsBoolean)
            asmIfElse(condiPusher, {
                with(newInstanceWriter) {
                    stmt.trueBlock.forEach { visitStmt(genCtx, it, true) } //NOTE: URC is ignored... we are in true/false block
                    // In the true block, every def initialised by the verified block has its
                    // series marked not initialised through Series.isInitialized. These calls go
                    // to the instance-creation writer. Each such def must hold a Series, otherwise
                    // the emitted checkcast fails at run time.
                    for (iniDefSymbol in stmt.a.verifiedBlock.iniDefSymbols) {
                        when (val initedVarInfo = getValueInfo(iniDefSymbol)) {
                            is ValueInfo.Value -> {
                                val initedValueVar = initedVarInfo.funValueVar
                                asmInvoke(asmCheckCaster<Series>(initedValueVar), Series::isInitialized.setter, asmPusher(false))
                            }
                        }
                    }
                }
            }, {
                with(newInstanceWriter) {
                    stmt.falseBlock.forEach { visitStmt(genCtx, it, true) } //NOTE: URC is ignored... we are in true/false block
                }
            })
        }
        // Balances the push made before the branches, so every statement generated inside either
        // branch runs with this condition series in the common dependencies set.
        asmInvoke(genCtx.varCommonDeps, HashSet<Series>::remove, conditionSeriesVar, popResult = true)
    }

    /**
     * Emits "declared.setCurrent…(init.get…WithOffset())" into the receiver writer, choosing the
     * boolean or double variant for BOOL and NUM so no boxing is needed. Every other type goes
     * through the Object variant.
     */
    private fun MethodWriterWrapper.genCopier(exprType: ValueType, declaredSeriesName: String, initSeriesName: String) {
        val declaredSeriesPusher = asmFieldGetter<Series>(declaredSeriesName)
        val initSeriesPusher = asmFieldGetter<Series>(initSeriesName)
        // The declared series is the receiver; the value read from the init series is its argument.
        when (exprType) {
            PrimType.BOOL -> asmInvoke(
                declaredSeriesPusher, Series::setCurrentValueAsBoolean, asmInvoker(initSeriesPusher, Series::getValueWithOffsetAsBoolean)
            )
            PrimType.NUM -> asmInvoke(
                declaredSeriesPusher, Series::setCurrentValueAsDouble, asmInvoker(initSeriesPusher, Series::getValueWithOffsetAsDouble)
            )
            else -> asmInvoke(
                declaredSeriesPusher, Series::setCurrentValue, asmInvoker(initSeriesPusher, Series::getValueWithOffset)
            )
        }
    }

    // Emits the bytecode that loads an expression and describes what it leaves on the stack.
    private fun MethodWriterWrapper.visitExpr(genCtx: GenCtx, expr: DirExpr<DirContext>, isUrc: Boolean): ExprInfo =
        when (expr) {
            is DirExpr.Num -> ExprInfo.Value(asmStaticInvoke<IniConst>(OfDoubleRef(IniConst), asmPusher(expr.value), asmPusher(expr.region, genCtx)))

            is DirExpr.Bool -> ExprInfo.Value(asmStaticInvoke<IniConst>(OfBooleanRef(IniConst), asmPusher(expr.value), asmPusher(expr.region, genCtx)))

            is DirExpr.Str -> ExprInfo.Value(asmStaticInvoke<IniConst>(OfStringRef(IniConst), asmPusher(expr.value), asmPusher(expr.region, genCtx)))

            is DirExpr.If -> visitIf(genCtx, expr, isUrc)

            is DirExpr.Dot -> {
                // The left operand is emitted first so its value is on the stack before the member
                // name is pushed; it is cast to IniRec because getField is invoked on that receiver.
                when (val left = visitExpr(genCtx, expr.left, isUrc)) {
                    is ExprInfo.Value -> ExprInfo.Value(
                        asmInvoke(
                            asmCheckCaster<IniRec>(left.returns), GetFieldRef,
                            asmPusher(expr.symbol.name)
                        )
                    )
                }
            }

            is DirExpr.Spec -> {
                // A spec expression yields the specialized closure itself as its value; no
                // instance is created.
                val resolvedFunCall = expr.a.resolvedFunCall
                ExprInfo.Value(loadSpecializedClosure(genCtx, resolvedFunCall, expr.symbol, expr.args, isUrc))
            }

            is DirExpr.Call -> visitCall(genCtx, expr, isUrc)

            is DirExpr.Arr -> visitArr(genCtx, expr, isUrc)
        }

    /**
     * Emits an array expression that is not resolved pure: every item gets its own series field
     * with an offset relative to the array's output series, which is stored in its own field.
     */
    private fun MethodWriterWrapper.visitArr(
        genCtx: GenCtx,
        expr: DirExpr.Arr<DirContext>,
        isUrc: Boolean
    ): ExprInfo {
        // Pure arrays are built once as an IniConst by visitPureArr. The rest of this method
        // builds a runtime series that recomputes the array every tick.
        if (expr.a.type.purity.isResolvedPure()) {
            return visitPureArr(genCtx, expr, isUrc)
        }

        // One id names everything for this array. For id 5: item locals and fields "arrItem5$0",
        // "arrItem5$1"…, item offset fields "arrItem5$0$ofs"…, output "arr5", and common offset
        // local "arrValOfs5".
        val fieldId = genCtx.nextCmpFieldId
        val itemBaseName = "arrItem" + fieldId + "$"
        val outFieldName = "arr$fieldId"

        // Each item's IniValue is emitted and stored in its own named local. The locals are
        // collected in item order for the offset search and the per-tick reads.
        val iniVars = expr.items.mapIndexed { i, item ->
            val onStack = visitValueExpr(genCtx, item, isUrc)
            asmVar(onStack, itemBaseName + i)
        }
        val arrOfsName = "arrValOfs$fieldId"
        val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
        val iniVarPusher = MethodValue.Pusher {
            asmArr(Type.getType(IniValue::class.java), iniVars)
        }
        // The output offset is IniValues.findCommonOffset over all item values, with the
        // under-runtime-condition flag (forced true when isUrc).
        val outOfsVar = asmVar(
            asmStaticInvoke<IniValues>(IniValues::findCommonOffset, isUnderRtCondiPusher, iniVarPusher),
            arrOfsName
        )
        val arrType = expr.a.type.valueType as ArrType
        val arrItemType = arrType.itemType
        // Item type for the array type: a primitive raw enum, or the ScriptInit enum type of the
        // item's enum class. Other item types are rejected.
        val arrItemTypePusher = when {
            arrItemType.isPrim -> asmRawEnumPusher(arrItemType as PrimType)
            arrItemType.isEnum -> asmInvoker(
                genCtx.varInit,
                ScriptInit::getEnumType,
                asmPusher(Type.getType((arrItemType as EnumTypeImpl).enumClass))
            )
            else -> error("unsupported array item type: $arrItemType")
        }
        val regionPusher = asmPusher(expr.region, genCtx)

        val arrTypePusher = asmInvoker(
            genCtx.varInit,
            ScriptInit::getArrType,
            asmCheckCaster<ValueType>(arrItemTypePusher),
            asmPusher(arrType.size)
        )

        // The output series is created with createOffsetSeries at the common offset and stored as
        // runtime-series field "arr<id>".
        val outVar = asmVar(
            asmInvoke(genCtx.varInit, ScriptInit::createOffsetSeries, arrTypePusher, outOfsVar, regionPusher),
            outFieldName
        )

        asmFieldSet(
            genCtx.varCompInst,
            outFieldName,
            outVar
        )
        genCtx.compCtx.fields.add(outFieldName to SERIES_ASM_TYPE)
        genCtx.compCtx.runtimeSeriesFields.add(outFieldName)

        val primIntAsmType = Type.getType(INT_CLASS)
        // Per item, the local name is reused as the field name for the item's series. Its relative
        // offset is stored as an int field. For example, an item series at offset 3 with common
        // offset 1 gets 2. The offset flow into the output series uses that value.
        val seriesAndOfsVarNames = iniVars.map { iniVar ->
            val seriesVarName = iniVar.name!!
            val seriesVar = asmVar(asmInvoke(genCtx.varInit, ScriptInit::toSeries, iniVar), seriesVarName)
            asmFieldSet(
                genCtx.varCompInst,
                seriesVarName,
                seriesVar
            )

            genCtx.compCtx.fields.add(seriesVarName to SERIES_ASM_TYPE)
            genCtx.compCtx.runtimeSeriesFields.add(seriesVarName)

            val ofsVarName = seriesVarName + "\$ofs"
            // offset of the item series relative to the array's output offset
            val ofs = asmVar(asmInvoke(seriesVar, Series::offset) - outOfsVar, ofsVarName)
            asmFieldSet(
                genCtx.varCompInst,
                ofsVarName,
                ofs
            )
            // The offset field is plain int state: it is not registered as a runtime series, so
            // fork() copies its value.
            genCtx.compCtx.fields.add(ofsVarName to primIntAsmType)
            asmInvoke(
                genCtx.varInit,
                ScriptInit::addOffsetFlow,
                seriesVar,
                outVar,
                ofs
            )

            seriesVarName to ofsVarName
        }

        // The JVM item type of the array built each tick: double, boolean, String or the enum
        // class.
        val arrItemAsmType = getArrItemAsmType(arrItemType, expr.region)
        // Everything emitted through w runs every tick in the compute method.
        val w = genCtx.compCtx.wrapper
        // Each item is read from its series field at its stored offset with the matching getter.
        // NUM and BOOL read primitives; STR and enums read objects.
        val arrItemValPushers = when {
            arrItemType.isNum -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getValueAsDouble,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            arrItemType.isBool -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getValueAsBoolean,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            arrItemType.isStr || arrItemType.isEnum -> seriesAndOfsVarNames.map { (seriesVarName, ofsVarName) ->
                val provider =
                    w.asmFieldGetter<Series>(seriesVarName)
                w.asmInvoker(
                    provider,
                    Series::getValue,
                    w.asmFieldGetter(ofsVarName, primIntAsmType)
                )
            }

            else -> error("unexpected array type: $arrItemType")
        }

        // Each tick, a fresh JVM array is filled with the item values and set as the output
        // series' current value.
        val arrPusher = MethodValue.Pusher {
            w.asmArr(arrItemAsmType, arrItemValPushers)
        }
        w.asmInvoke(
            w.asmFieldGetter<Series>(outFieldName),
            Series::setCurrentValue,
            arrPusher
        )

        // The expression's value in set-up code is the output series local, not any one item.
        return ExprInfo.Value(asmLoadValue(outVar))
    }

    /**
     * Inside a runtime-conditional context (isUrc), the flag is the constant true. Otherwise it is
     * read at run time from the param context's isUnderRuntimeCondition.
     */
    private fun MethodWriterWrapper.makeUnderRtCondiPusher(genCtx: GenCtx, isUrc: Boolean): MethodValue.Pusher {
        return if (isUrc) asmPusher(true)
        else asmInvoker(genCtx.paramCtx, ScriptInitContext::isUnderRuntimeCondition)
    }

    /**
     * Builds the array once during set-up. Each item is emitted by a pure-item helper chosen by
     * the array's item type, and the result is a new IniConst(array, array type, region).
     */
    private fun MethodWriterWrapper.visitPureArr(genCtx: GenCtx, expr: DirExpr.Arr<DirContext>, isUrc: Boolean): ExprInfo {
        val arrType = (expr.a.type.valueType as ArrType)
        val itemPushers = when (arrType.itemType) {
            PrimType.NUM -> expr.items.map { e -> asmPusher { visitPureNum(genCtx, e, isUrc) } }
            PrimType.BOOL -> expr.items.map { e -> asmPusher { visitPureBool(genCtx, e, isUrc) } }
            PrimType.STR, is EnumType -> expr.items.map { e -> asmPusher { visitPureObj(genCtx, e, isUrc) } }
            else -> error("unexpected array type: ${arrType.itemType.typeName}")
        }

        val asmItemType = getArrItemAsmType(arrType.itemType, expr.region)
        val itemTypePusher = when {
            // Here the primitive item type is pushed as an enum constant through asmPusher, while
            // visitArr uses asmRawEnumPusher for the same case.
            arrType.itemType.isPrim -> asmPusher(arrType.itemType as PrimType)
            arrType.itemType.isEnum -> {
                val enumAsmType = Type.getType((arrType.itemType as EnumTypeImpl).enumClass)
                asmInvoker(genCtx.varInit, ScriptInit::getEnumType, asmPusher(enumAsmType))
            }
            else -> error("unsupported array item type: ${arrType.itemType}")
        }
        val arrTypePusher = asmInvoker(genCtx.varInit, ScriptInit::getArrType, asmCheckCaster<ValueType>(itemTypePusher), asmPusher(arrType.size))
        // creates the item array and stores each pushed item at its index
        // The array length comes from the literal's item count, which need not equal the size
        // recorded in the array type; the array is left on the stack as Object.
        val arrPusher = asmPusher(ArrPusher(this, asmItemType, itemPushers.map { it.load }))
        // Argument order matches the IniConst constructor used here: item array, then the array
        // value type, then the source region.
        return ExprInfo.Value(asmNew<IniConst>(arrPusher, arrTypePusher, asmPusher(expr.region, genCtx)))
    }

    /**
     * The three helpers delegate to small call objects that emit one pure item and report the JVM
     * type left on the stack.
     */
    private fun MethodWriterWrapper.visitPureNum(genCtx: GenCtx, e: DirExpr<DirContext>, isUrc: Boolean): Type =
        PureArrNumItemCall(e, this@ScriptClassBytecodeGenerator, this, genCtx, isUrc).invoke()

    private fun MethodWriterWrapper.visitPureBool(genCtx: GenCtx, e: DirExpr<DirContext>, isUrc: Boolean): Type =
        PureArrBoolItemCall(e, this@ScriptClassBytecodeGenerator, this, genCtx, isUrc).invoke()

    private fun MethodWriterWrapper.visitPureObj(genCtx: GenCtx, e: DirExpr<DirContext>, isUrc: Boolean): Type =
        PureArrIniConstGetterCall(e, this@ScriptClassBytecodeGenerator, this, genCtx, isUrc).invoke()

    /**
     * Maps a script item type to the JVM array element class, for example NUM to DOUBLE_CLASS and
     * an enum to its enum class. Other types raise a ScriptException at the given region.
     */
    private fun getArrItemAsmType(itemValueType: ValueType, region: SourceCodeRegion): Type {
        val cls = when (itemValueType) {
            PrimType.NUM -> DOUBLE_CLASS
            PrimType.BOOL -> BOOLEAN_CLASS
            PrimType.STR -> STRING_CLASS
            is EnumType -> itemValueType.enumClass
            else -> throw scriptException("unsupported array item type: $itemValueType", region)
        }
        return Type.getType(cls)
    }

    /**
     * Non-pure if: the condition and both branches each become a series. The output series is
     * written every tick from the branch that the condition selects. Pure ifs are handled in
     * visitPureIf.
     */
    private fun MethodWriterWrapper.visitIf(genCtx: GenCtx, expr: DirExpr.If<DirContext>, isUrc: Boolean): ExprInfo {
        if (expr.a.type.purity.isResolvedPure()) { // pure if
            return visitPureIf(genCtx, expr, isUrc)
        }

        // For id 4 the names are "ifCondi$4$ini" for the ini local, "ifCondi$4" for the series
        // field, "ifCondi$4$ofs" for the offset field, the same for ifTrue and ifFalse, and
        // "ifOut4" for the output.
        val cmpFieldId = genCtx.nextCmpFieldId
        val ifSuffixes = listOf("ifCondi", "ifTrue", "ifFalse")
        val (suffCondi, suffTrue, suffFalse) = ifSuffixes
        val iniFields = ifSuffixes.associateWith { "$it\$$cmpFieldId\$ini" }
        val seriesFields = ifSuffixes.associateWith { "$it\$$cmpFieldId" }
        val ofsFields = ifSuffixes.associateWith { "$it\$$cmpFieldId\$ofs" }
        val trueFieldName = seriesFields[suffTrue]!!
        val trueOfsFieldName = ofsFields[suffTrue]!!
        val falseFieldName = seriesFields[suffFalse]!!
        val falseOfsFieldName = ofsFields[suffFalse]!!
        val outFieldName = "ifOut$cmpFieldId"
        val valueType = expr.a.type.valueType
        // Holds the three ini values by suffix. The condition is added now; the true and false
        // values are added while their branches are emitted.
        val iniVars = HashMap<String, MethodValue>(3)

        // first, let's compile condition
        iniVars[suffCondi] = asmVar(iniFields[suffCondi]!!) { visitValueExpr(genCtx, expr.condi, isUrc) }

        val offsetType = Type.INT_TYPE
        val newInstanceWriter = this
        // then, jump to 'false' or to 'true' compilation; the branch selection is emitted into the runtime method,
        // while the argument initialization stays in the current writer
        with(genCtx.compCtx.wrapper) {
            val condiPusher = asmInvoker(asmFieldGetter<Series>(seriesFields[suffCondi]!!), ValueAsBooleanRef,
                asmFieldGetter(ofsFields[suffCondi]!!, offsetType))
            // Branch ini values are emitted with isUrc true, because their results are used only
            // when the runtime condition picks them.
            asmIfElse(condiPusher, {
                // compile 'true'
                with(newInstanceWriter) {
                    iniVars[suffTrue] = asmVar(iniFields[suffTrue]!!) { visitValueExpr(genCtx, expr.left, true) }
                }
                // BOOL outputs use SetBooleanFirstBranch in the true branch and
                // SetBooleanSecondBranch in the false branch, while NUM and object outputs use the
                // same setter in both branches.
                if (valueType.isBool) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), ValueAsBooleanRef,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetBooleanFirstBranch, outPusher)
                } else if (valueType.isNum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), ValueAsDoubleRef,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetCurrentValueAsDoubleRef, outPusher)
                } else if (valueType.isStr || valueType.isEnum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(trueFieldName), ValueRef,
                        asmFieldGetter(trueOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetCurrentValueRef, outPusher)
                } else {
                    // Only boolean, numeric, string and enum outputs can be copied per tick; any
                    // other type stops compilation here.
                    throw scriptException("unsupported if-expression output type: $valueType", expr.region)
                }
                // end 'true' compilation
            }, {
                // compile 'false'
                with(newInstanceWriter) {
                    iniVars[suffFalse] = asmVar(iniFields[suffFalse]!!) { visitValueExpr(genCtx, expr.right, true) }
                }
                if (valueType.isBool) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), ValueAsBooleanRef,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetBooleanSecondBranch, outPusher)
                } else if (valueType.isNum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), ValueAsDoubleRef,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetCurrentValueAsDoubleRef, outPusher)
                } else if (valueType.isStr || valueType.isEnum) {
                    val outPusher = asmInvoker(asmFieldGetter<Series>(falseFieldName), ValueRef,
                        asmFieldGetter(falseOfsFieldName, offsetType))
                    asmInvoke(asmFieldGetter<Series>(outFieldName), SetCurrentValueRef, outPusher)
                } else {
                    throw scriptException("unsupported if-expression output type: $valueType", expr.region)
                }
                // end 'false' compilation
            })
        }

        // offset of the output series, derived from the ini values of condition and both branches
        val outOfsVar = asmVar("ifOut$cmpFieldId\$ofs") {
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            val iniVarPusher = asmPusher { asmArr(IniValue::class.asmType, iniVars.values) }
            // The output offset is the common offset of the condition, true and false ini values.
            // This lets every argument offset computed below be expressed relative to it.
            asmStaticInvoke<IniValues>(IniValues::findCommonOffset, isUnderRtCondiPusher, iniVarPusher)
        }
        val regionPusher = asmPusher(expr.region, genCtx)
        // The output series' type: primitives and Any are pushed as enum constants, and enum and
        // class types are resolved through ScriptInit from their JVM classes. Other types are
        // rejected.
        val outVar = asmVar(outFieldName) {
            val outTypeValue = when (valueType) {
                is PrimType -> asmPusher(valueType)
                is AnyType -> asmPusher(AnyType.ANY as Enum<*>)
                is EnumTypeImpl -> asmInvoker(genCtx.varInit, ScriptInit::getEnumType, asmPusher(valueType.enumClass.asmType))
                is ClassTypeImpl -> asmInvoker(genCtx.varInit, ScriptInit::getClassType, asmPusher(valueType.backingClass.asmType))
                else -> throw scriptException("unsupported type for non-pure if-expression: $valueType", expr.region)
            }
            asmCreateOffsetSeries(genCtx.varInit, outTypeValue, outOfsVar, regionPusher)
        }
        asmFieldSet(genCtx.varCompInst, outFieldName, outVar)
        genCtx.compCtx.fields += outFieldName to SERIES_ASM_TYPE
        genCtx.compCtx.runtimeSeriesFields += outFieldName

        // each argument gets its own series field and an offset field relative to the output series
        ifSuffixes.forEach { argName ->
            val seriesVarName = seriesFields[argName]!!
            val seriesVar = asmVar(seriesVarName) { asmInvoke(genCtx.varInit, ScriptInit::toSeries, iniVars[argName]!!) }
            asmFieldSet(genCtx.varCompInst, seriesVarName, seriesVar)
            genCtx.compCtx.fields += seriesVarName to SERIES_ASM_TYPE
            genCtx.compCtx.runtimeSeriesFields += seriesVarName

            val ofsVarName = ofsFields[argName]!!
            val ofsVar = asmVar(ofsVarName) { asmInvoke(seriesVar, Series::offset) - outOfsVar }
            asmFieldSet(genCtx.varCompInst, ofsVarName, ofsVar)
            genCtx.compCtx.fields += ofsVarName to offsetType

            asmInvoke(genCtx.varInit, ScriptInit::addOffsetFlow, seriesVar, outVar, ofsVar)
        }
        // The value of the if in set-up code is the output series local.
        return ExprInfo.Value(asmLoadValue(outVar))
    }

    /**
     * Pure if: no series or fields. The condition is unwrapped to a JVM boolean, and an ordinary
     * jump selects which branch's IniValue is computed. Both branches are emitted with isUrc true.
     */
    private fun MethodWriterWrapper.visitPureIf(genCtx: GenCtx, expr: DirExpr.If<DirContext>, isUrc: Boolean): ExprInfo {
        val cmpFieldId = genCtx.nextCmpFieldId
        // The condition's IniValue is kept in a local so it can be unpacked and unwrapped to a
        // boolean.
        val condiIniVar = asmVar(visitValueExpr(genCtx, expr.condi, isUrc), "ifCondi${cmpFieldId}\$ini")
        val condiPusher = asmStaticInvoker<IniValues>(
            IniValues::unwrapBoolean,
            asmInvoker(condiIniVar, IniValue::unpacked)
        )
        // branch on the condition; both branches leave an IniValue on the stack
        asmLoadValue(condiPusher)
        val onFalseLabel = genAdapter.newLabel()
        val onEndLabel = genAdapter.newLabel()
        // EQ (the JVM IFEQ opcode) jumps to the right branch when unwrapBoolean pushed 0, meaning
        // the condition is false.
        genAdapter.ifZCmp(GeneratorAdapter.EQ, onFalseLabel)
        // Only one of the two branch expressions runs at run time. Both leave an IniValue, so the
        // stack has the same shape at onEndLabel.
        visitValueExpr(genCtx, expr.left, true)
        genAdapter.goTo(onEndLabel)
        genAdapter.mark(onFalseLabel)
        visitValueExpr(genCtx, expr.right, true)
        genAdapter.mark(onEndLabel)
        // Stores the IniValue left by whichever branch ran into a local named "ifOut<id>$ini",
        // then loads it as the expression value.
        val outIniVar = asmVar(Type.getType(IniValue::class.java), "ifOut${cmpFieldId}\$ini")
        return ExprInfo.Value(asmLoadValue(outIniVar))
    }

    /**
     * Chooses among three paths: a mention of a resolved value, a call backed by a Java method
     * with series plumbing, or an ordinary script call through the callee's closure.
     */
    private fun MethodWriterWrapper.visitCall(genCtx: GenCtx, expr: DirExpr.Call<DirContext>, isUrc: Boolean): ExprInfo {
        val resolvedValue = expr.a.resolvedValueOrNull
        // A resolved value means the call is only a name mention (enum, const or local) and is
        // loaded without a call.
        if (resolvedValue != null) {
            return visitMentionCall(genCtx, resolvedValue, expr.region)
        }
        val callsiteSymbol = expr.symbol
        val resolvedFunCall = expr.a.resolvedFunCall
        val funValue = resolvedFunCall.funValue
        return if (funValue !is FunValue.Local) {
            if (funValue !is FunValue.Global) {
                // Only Local and Global function values are handled; any other kind stops
                // compilation.
                throw NoWhenBranchMatchedException()
            }
            val scriptClass = funValue.scriptClass
            val method = scriptClass.backingMethod
            val isPureValue = resolvedFunCall.resultType.purity.isResolvedPure()
            val funType = funValue.funType
            // True when every parameter got an argument. For example, three parameters with two
            // indexed arguments go the ordinary way, so the callee handles the missing one.
            val allArgs = funType.params.size == resolvedFunCall.argIndices.size
            // The method-backed path is taken only when the result is not pure, a backing method
            // exists and every parameter has an argument.
            if (isPureValue || method == null || !allArgs) {
                visitOrdinaryCall(genCtx, resolvedFunCall, callsiteSymbol, expr.args, isUrc, isPureValue)
            } else {
                visitMethodBackedFunctionCall(genCtx, funType, method, callsiteSymbol, resolvedFunCall.indexArgs(expr.args), expr.region, isUrc)
            }
        } else {
            // Local function values always use the ordinary path and never pass isPureValue.
            visitOrdinaryCall(genCtx, resolvedFunCall, callsiteSymbol, expr.args, isUrc)
        }
    }

    /**
     * Wires a dependency backed by a Java compute method. Inputs become series (or unwrapped
     * constants) at offsets relative to a common output offset. Their targets are stored as
     * computation fields, and genBackedCallCompute emits the per-tick call that writes the result
     * into the output.
     */
    private fun MethodWriterWrapper.visitMethodBackedFunctionCall(
        genCtx: GenCtx,
        depFunType: FunTypeImpl,
        depBackingMethod: ScriptBackingMethod,
        callsiteSymbol: Symbol,
        indexedArgs: Map<Int, DirExpr.Arg<DirContext>>,
        exprRegion: SourceCodeRegion,
        isUrc: Boolean
    ): ExprInfo {
        val depParams = depFunType.params

        val depName = callsiteSymbol.name
        val jDepName = AsmBasedCompiler.javify(depName)
        // For a callee named f and id 9, the prefix is "f$9$". Because the templates add another
        // "$", the arguments become "f$9$$val$0", "f$9$$val$1", and so on.
        val namePrefix = "$jDepName\$${genCtx.nextCmpFieldId}\$"

        // 0.1. Allocate input values.
        val depInValues = indexedArgs.mapValues { (paramIndex, arg) ->
            asmVar("$namePrefix\$val\$$paramIndex") {
                when (val visitedArg = visitExpr(genCtx, arg.expr, isUrc)) {
                    is ExprInfo.Value -> visitedArg.returns
                }
            }
        }

        // 0.2 Ranges, param types, offs for parent's incoming values
        val depSrcInfo = depBackingMethod.reflectMeta
        val paramConfigs = depSrcInfo.params
        // 1. Wrap parent's incoming values
        val inVars = depParams.mapTo(ArrayList()) { depParam ->
            val inType: ValueType = depParam.type
            val isNonConst = !depParam.isConst

            val inValueVar = depInValues[depParam.index]!!
            val config = paramConfigs[depParam.index]

            val varName = "$namePrefix" + "in$" + depParam.nameOrIndex

            asmVar(varName) {
                // Non-const parameters become series. Const parameters are unwrapped once to
                // double, boolean or String, or to the raw const value cast to the parameter's
                // targetAsmType from the reflection metadata.
                when {
                    isNonConst -> asmInvoke(genCtx.varInit, ScriptInit::toSeries, inValueVar)

                    inType.isNum -> asmStaticInvoke<IniValues>(IniValues::unwrapDouble, inValueVar)

                    inType.isBool -> asmStaticInvoke<IniValues>(IniValues::unwrapBoolean, inValueVar)

                    inType.isStr -> asmStaticInvoke<IniValues>(
                        IniValues::unwrapString,
                        inValueVar
                    )

                    else -> asmStaticInvoke<IniValues>(IniValues::unwrapConstValue, inValueVar)
                        .asmCheckCast(config.targetAsmType)
                }
            }
        }

        // 2.1. Get out values offset.
        val outOfsName = "$namePrefix" + "outOfs"
        // The common offset is computed over all input values in parameter order, under the same
        // runtime-condition flag rule as arrays and ifs.
        val outOffsetVar: MethodValue.Local = asmVar(outOfsName) {
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            val inValueArrPusher = asmPusher {
                val inValueVars = depParams.map { depInValues[it.index]!! }
                asmArr(IniValue::class.java.asmType, inValueVars)
            }
            asmStaticInvoke<IniValues>(IniValues::findCommonOffset, isUnderRtCondiPusher, inValueArrPusher)
        }

        // 2.2. Get offs in
        val nonConstDepParams = depParams.filterNot { it.isConst }
        // Relative offsets exist only for non-const parameters: each is the input series offset
        // minus the output offset.
        val inOffsetVars: Map<Int, MethodValue.Local> = nonConstDepParams.associateBy({ it.index }) { p ->
            val inOffsetName = "$namePrefix" + "inOfs$" + p.nameOrIndex
            asmVar(inOffsetName) {
                asmInvoke(inVars[p.index], Series::offset) - outOffsetVar
            }
        }

        // 3. Allocate out value
        val depOutTypeVar = asmVar("$namePrefix" + "out\$type") {
            val depVar = genCtx.getDepFunIniClosureVar(callsiteSymbol)
            asmInvoke(depVar, IniClosure::resultType)
        }

        val regionPusher = asmPusher(exprRegion, genCtx)

        val outValueVarName = "$namePrefix" + "out"
        // The output series is created at the common offset with the call's region.
        val outVar = asmVar(outValueVarName) {
            asmCreateOffsetSeries(genCtx.varInit, depOutTypeVar, outOffsetVar, regionPusher)
        }

        // 4. Calc in offsets
        for (param in nonConstDepParams) {
            val paramIndex = param.index
            // Every non-const parameter must declare a history size in the reflection metadata;
            // otherwise compilation fails here.
            val inSize = depSrcInfo.params[paramIndex].size ?: error("Non-const params must have size")
            val inOffsetVar = inOffsetVars[paramIndex]!!
            val shiftPusher: MethodValue = when (inSize) {
                is ReflectHistorySize.Const -> {
                    val constOfs = inSize.value - 1
                    if (constOfs == 0) {
                        inOffsetVar
                    } else {
                        // Input offset shifted by the constant history size.
                        asmPusher {
                            val type = asmLoadValue(inOffsetVar)
                            genAdapter.push(constOfs)
                            genAdapter.math(GeneratorAdapter.ADD, type)
                            type
                        }
                    }
                }
                is ReflectHistorySize.Param -> {
                    val sizeParam = depFunType.getParam(inSize.fromParam)!!
                    val inVar = inVars[sizeParam.index]
                    // The sizing parameter's value is converted to an int to add it to the offset.
                    val inShift = asmNumCaster(inVar, Type.INT_TYPE)
                    // Input offset shifted by the history size taken from another param.
                    asmPusher {
                        val type = asmLoadValue(inOffsetVar)
                        asmLoadValue(inShift)
                        genAdapter.math(GeneratorAdapter.ADD, type)
                        genAdapter.push(1)
                        genAdapter.math(GeneratorAdapter.SUB, type)
                        type
                    }
                }
            }
            asmInvoke(genCtx.varInit, ScriptInit::addOffsetFlow, inVars[paramIndex], outVar, shiftPusher)
        }

        // Create target values.
        val paramTargetVars = ArrayList<MethodValue.Local>(depParams.size)
        // Targets are what the compute method receives: const parameters keep the unwrapped value,
        // and non-const parameters get an offset view of their series at their relative offset.
        // The output target is an offset view at 0.
        for (param in depParams) {
            val paramIndex = param.index
            val inVar = inVars[paramIndex]
            val targetValue: MethodValue = if (param.isConst) inVar else {
                asmInvoker(inVar, Series::toOffsetSeries, inOffsetVars[paramIndex]!!)
            }
            paramTargetVars += asmVar(targetValue, "$namePrefix" + "tgt$" + param.nameOrIndex)
        }
        val outTargetVarName = "$namePrefix" + "tgt$" + "out"
        val outTargetVar = asmVar(outTargetVarName) {
            asmInvoke(outVar, Series::toOffsetSeries, asmPusher(0))
        }

        // Store target values in fields.
        paramTargetVars.forEachIndexed { index, paramTargetVar ->
            val paramTargetName = paramTargetVar.name!!
            val paramTargetType = paramTargetVar.type
            genCtx.compCtx.fields.add(paramTargetName to paramTargetType)

            if (!depParams[index].isConst) {
                genCtx.compCtx.runtimeSeriesFields.add(paramTargetName)
            }

            asmFieldSet(genCtx.varCompInst, paramTargetName, paramTargetVar)
        }

        genCtx.compCtx.fields.add(outTargetVarName to outTargetVar.type)
        genCtx.compCtx.runtimeSeriesFields.add(outTargetVarName)
        asmFieldSet(genCtx.varCompInst, outTargetVarName, outTargetVar)

        with(genCtx.compCtx.wrapper) {
            // In prefetch-align mode, the compute call runs only on ticks at or after the output
            // target's compute barrier. Otherwise it runs every tick.
            if (isPrefetchAlignMode) {
                val tickValuePusher = genCtx.compCtx.varCurrentTick
                val seriesComputeBarrierPusher = asmInterfaceInvoker(
                    asmCheckCaster<RuntimeSeries>(asmFieldGetter(outTargetVarName, outTargetVar.type)),
                    RuntimeSeries::computeBarrier
                )
                asmIfCmp(tickValuePusher.asmGE(seriesComputeBarrierPusher)) {
                    genBackedCallCompute(
                        genCtx,
                        depParams,
                        depSrcInfo,
                        paramTargetVars,
                        depFunType,
                        depName,
                        outTargetVarName,
                        outTargetVar
                    )
                }
            } else {
                genBackedCallCompute(genCtx, depParams, depSrcInfo, paramTargetVars, depFunType, depName, outTargetVarName, outTargetVar)
            }
        }

        // Callers get the output series itself, not its offset view.
        return ExprInfo.Value(asmLoadValue(outVar))
    }

    // Enum and const mentions are wrapped into an IniConst together with their source region;
    // a local mention just loads the value of the local variable.
    private fun MethodWriterWrapper.visitMentionCall(genCtx: GenCtx, resolvedValue: ResolvedValue, r: SourceCodeRegion): ExprInfo {
        // Maps each resolved value kind to code that pushes an IniValue. Type and module mentions
        // cannot be values and stop compilation with the mention's region.
        val info = when (resolvedValue) {
            is ResolvedValue.Enum -> {
                val enumClass = resolvedValue.enumType.enumClass
                val enumAsmType = Type.getType(enumClass)
                // popResult = false keeps ScriptInit.getEnumType's result on the stack, so it becomes
                // the second argument of ofEnum after the raw enum value.
                val enumTypePusher = asmInvoker(genCtx.varInit, ScriptInit::getEnumType, asmPusher(enumAsmType), popResult = false)
                // Argument order is raw enum value, enum type, then source region, matching the
                // parameter order of IniConst.ofEnum.
                val returnType = asmStaticInvoke<IniConst>(IniConst.Companion::ofEnum, asmRawEnumPusher(resolvedValue.value), enumTypePusher, asmPusher(r, genCtx))
                ExprInfo.Value(returnType)
            }
            is ResolvedValue.Const -> {
                val constVal: ScriptConstImpl = resolvedValue.value.value
                val constType: ValueType = constVal.type
                when {
                    // Const values are read at compile time and pushed as literals into the
                    // matching IniConst factory, so no lookup happens at run time.
                    constType == PrimType.BOOL -> {
                        val v = constVal.valueAsBoolean
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::ofBoolean, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    constType == PrimType.NUM -> {
                        val v = constVal.valueAsDouble
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::ofDouble, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    constType == PrimType.STR -> {
                        val v = constVal.valueAsString
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::ofString, asmPusher(v), asmPusher(r, genCtx)))
                    }
                    else -> {
                        // Any const that is not BOOL, NUM, STR or an enum stops compilation with
                        // an IllegalStateException.
                        if (constType !is EnumType) {
                            throw IllegalStateException("unexpected const: " + constVal)
                        }
                        val enumAsmType = Type.getType(constType.enumClass)
                        val enumTypePusher = asmInvoker(genCtx.varInit, ScriptInit::getEnumType, asmPusher(enumAsmType), popResult = false)
                        val v = constVal.valueAsEnum
                        ExprInfo.Value(asmStaticInvoke<IniConst>(IniConst.Companion::ofEnum, asmRawEnumPusher(v), enumTypePusher, asmPusher(r, genCtx)))
                    }
                }
            }
            is ResolvedValue.Local -> {
                // A local mention loads the current local recorded for its def. Reassignments
                // update that record, so the local loaded depends on the order of the visits.
                val defSymbol: Symbol = resolvedValue.ini.defSymbol
                when (val localVarInfo = getValueInfo(defSymbol)) {
                    is ValueInfo.Value -> ExprInfo.Value(asmLoadValue(localVarInfo.funValueVar))
                }
            }
            is ResolvedValue.Type -> throw scriptException((("unresolved type: " + resolvedValue.valueType.typeName)), r)
            is ResolvedValue.Module -> throw scriptException((("unresolved module: " + resolvedValue.moduleName)), r)
        }
        return info
    }

    /**
     * Emits the per-tick call into the receiver writer. It pushes the optional funCtx, then each
     * parameter target read from its field, unpacking non-const ones by source class, and runs the
     * computation. The result is stored in a local and passed to the output target's setResult
     * method.
     */
    private fun MethodWriterWrapper.genBackedCallCompute(
        genCtx: GenCtx,
        depParams: List<FunTypeImpl.AbstractParam>,
        depSrcInfo: ReflectMeta.ForMethod,
        paramTargetVars: ArrayList<MethodValue.Local>,
        depFunType: FunTypeImpl,
        depName: String,
        outTargetVarName: String,
        outTargetVar: MethodValue.Local
    ): Type {
        val writer = this
        // Uses the variable counter, not the field counter, since the name is only a local in
        // compute.
        val exprVarName = "expr\$${genCtx.nextCmpVarId}"

        if (depSrcInfo.injectCtx) {
            writer.asmLoadValue(genCtx.compCtx.varFunCtx)
        }
        for (param in depParams) {
            val paramIndex = param.index
            val paramMeta = depSrcInfo.params[paramIndex]

            val paramSourceClass = paramMeta.sourceClass
            val paramTargetVar = paramTargetVars[paramIndex]

            writer.genAdapter.getField(
                writer.asmLoadValue(writer.asmThisPusher),
                paramTargetVar.name!!,
                paramTargetVar.type
            )
            // Const targets are pushed exactly as stored; only series targets are unpacked for the
            // method's source class.
            if (param.isConst) continue

            writer.asmUnpackBasedOnSourceClass(paramTargetVar.type, paramSourceClass)
        }

        // plain binary arithmetic is emitted inline instead of calling the compute method
        val depTypeRetType = if (!depSrcInfo.injectCtx && typesAreEqual(binaryMathOpType, depFunType)) {
            when (depName) {
                "plus" -> {
                    writer.asmMath(GeneratorAdapter.ADD, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "minus" -> {
                    writer.asmMath(GeneratorAdapter.SUB, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "times" -> {
                    writer.asmMath(GeneratorAdapter.MUL, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "div" -> {
                    writer.asmMath(GeneratorAdapter.DIV, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                "mod" -> {
                    writer.asmMath(GeneratorAdapter.REM, Type.DOUBLE_TYPE)
                    Type.DOUBLE_TYPE
                }
                else -> {
                    val computeOwner = depSrcInfo.computeReceiverAsmType
                    val computeMethod = depSrcInfo.computeMethod

                    writer.genAdapter.invokeStatic(computeOwner, computeMethod)
                    computeMethod.returnType
                }
            }
        } else {
            val computeOwner = depSrcInfo.computeReceiverAsmType
            val computeMethod = depSrcInfo.computeMethod

            writer.genAdapter.invokeStatic(computeOwner, computeMethod)
            computeMethod.returnType
        }

        // The result goes through a local because the output target must be below it on the stack
        // for the setResult call.
        val retVar = writer.asmVar(depTypeRetType, exprVarName)

        writer.genAdapter.getField(
            writer.asmLoadValue(writer.asmThisPusher),
            outTargetVarName,
            outTargetVar.type
        )
        writer.asmLoadValue(retVar)
        val setResultMethod = depSrcInfo.setResultMethod

        // Calls setResult on the output target with the result. The return type is reported back
        // to the caller.
        writer.genAdapter.invokeInterface(outTargetVar.type, setResultMethod)
        return setResultMethod.returnType
    }

    /*
     * Emits a call to an ordinary script function: creates the callee instance from the
     * specialized closure, registers its computation (and, in prefetch-align mode, its output
     * series) as fields, emits the guarded compute call and finally pushes the call's value.
     */
    private fun MethodWriterWrapper.visitOrdinaryCall(
        genCtx: GenCtx,
        resolvedFunCall: ResolvedFunCall,
        callsiteSymbol: Symbol,
        args: DirExpr.Args<DirContext>?,
        isUrc: Boolean,
        isPureValue: Boolean? = null
    ): ExprInfo {
        // Pushes the callee's closure, specialized with the call arguments when there are any,
        // then creates the callee instance with the ScriptInit var and the runtime-condition flag.
        // The instance is kept in a local named like "f$11".
        val specializedClosureOnStack = loadSpecializedClosure(genCtx, resolvedFunCall, callsiteSymbol, args, isUrc)
        val jName = AsmBasedCompiler.javify(callsiteSymbol.name)
        val depCompName = jName + '$' + genCtx.nextCmpFieldId
        val varNewInstance = asmVar(depCompName) {
            val isUnderRtCondiPusher = makeUnderRtCondiPusher(genCtx, isUrc)
            asmInvoke(specializedClosureOnStack, NewInstanceFunction, genCtx.varInit, isUnderRtCondiPusher)
        }
        // Pure values and domain/shift script classes have no computation to drive
        val isComputeless = if (isPureValue == true) {
            true
        } else {
            val funValue = resolvedFunCall.funValue
            if (funValue is FunValue.Global) {
                val sc = funValue.scriptClass
                sc is DomainSeriesScriptClass || sc is ShiftClass
            } else {
                false
            }
        }
        // The callee's computation becomes a forked computation field. fork() therefore forks it
        // with the parent's context.
        if (!isComputeless) {
            genCtx.compCtx.fields += depCompName to COMPUTATION_ASM_TYPE
            genCtx.compCtx.computationFields += depCompName
            asmFieldSet(genCtx.varCompInst, depCompName, asmInvoker(varNewInstance, ScriptInstance::computation))
            // A record result has several output series and is stored as a series array
            // "<name>$outs"; otherwise a single series "<name>$out". These fields are created only
            // in prefetch-align mode.
            val depHasSingleOutSeries = !resolvedFunCall.resultType.valueType.isRec
            val nextCompOutSeriesName = depCompName + "\$out" + (if (depHasSingleOutSeries) "" else "s")
            if (isPrefetchAlignMode) {
                if (depHasSingleOutSeries) {
                    genCtx.compCtx.fields += nextCompOutSeriesName to SERIES_ASM_TYPE
                    genCtx.compCtx.runtimeSeriesFields += nextCompOutSeriesName
                } else {
                    genCtx.compCtx.fields += nextCompOutSeriesName to SERIES_ARRAY_ASM_TYPE
                    genCtx.compCtx.runtimeSeriesArrayFields += nextCompOutSeriesName
                }
                if (depHasSingleOutSeries) {
                    asmFieldSet(
                        genCtx.varCompInst,
                        nextCompOutSeriesName,
                        asmCheckCaster<Series>(asmInvoker(varNewInstance, ScriptInstance::result))
                    )
                } else {
                    asmFieldSet(
                        genCtx.varCompInst,
                        nextCompOutSeriesName,
                        asmStaticInvoker<IniValues>(IniValues::collectSeriesToArray, asmInvoker(varNewInstance, ScriptInstance::result))
                    )
                }
            }
            // Per tick, the callee's computation is invoked only when its field is non-null. In
            // prefetch-align mode it is further gated by its compute barrier.
            with(genCtx.compCtx.wrapper) {
                asmIfNotNull(asmFieldGetter<Computation>(depCompName)) {
                    if (isPrefetchAlignMode) {
                        if (depHasSingleOutSeries) {
                            val tickValuePusher = genCtx.compCtx.varCurrentTick
                            val seriesComputeBarrierPusher = asmInvoker(
                                asmFieldGetter(nextCompOutSeriesName, SERIES_ASM_TYPE),
                                SeriesComputeBarrierProperty
                            )
                            asmIfCmp(tickValuePusher asmGE seriesComputeBarrierPusher) {
                                asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), DepComputeRef)
                            }
                        } else {
                            // For several outputs the decision is delegated to
                            // IniValues.isComputeBarrierPassed with the current tick and the whole series
                            // array.
                            asmIf(
                                asmStaticInvoker<IniValues>(
                                    IniValues::isComputeBarrierPassed,
                                    genCtx.compCtx.varCurrentTick,
                                    asmFieldGetter<Array<Series>>(nextCompOutSeriesName)
                                )
                            ) {
                                asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), DepComputeRef)
                            }
                        }
                    } else {
                        asmInterfaceInvoke(asmFieldGetter<Computation>(depCompName), DepComputeRef)
                    }
                }
            }
        }
        // The call's value in set-up code comes from ResultOrComputeIfPureFunction on the new
        // instance.
        val ret = asmStaticInvoke<IniValues>(ResultOrComputeIfPureFunction(IniValues), varNewInstance)
        return ExprInfo.Value(ret)
    }

    /**
     * Leaves the closure on the stack. When the call has arguments, it is specialized. The stack
     * becomes closure, function region, HashMap of boxed index → argument IniValue, and
     * IniClosure.specialize consumes all three.
     */
    private fun MethodWriterWrapper.loadSpecializedClosure(
        genCtx: GenCtx,
        resolvedFunCall: ResolvedFunCall,
        callSiteSymbol: Symbol,
        argsExpr: DirExpr.Args<DirContext>?,
        isUrc: Boolean
    ): Type {
        val argExprByIndex = resolvedFunCall.indexArgs(argsExpr)
        val closureType = loadClosure(genCtx, callSiteSymbol, resolvedFunCall)
        // With no indexed arguments, the unspecialized closure is returned as it is.
        if (argExprByIndex.isEmpty()) return closureType

        // the function region goes first, then a map of boxed arg index -> arg value
        asmLoadValue(genCtx.varReg)
        // The HashMap is sized by the argument count. Each entry duplicates the map reference so
        // that put, whose result is popped, leaves the map on the stack.
        asmNew<HashMap<*, *>>(asmPusher(argExprByIndex.size))
        argExprByIndex.forEach { (argIndex, argExpr) ->
            asmDup()
            asmBox(asmPusher(argIndex), BOXED_INTEGER_ASM_TYPE)
            visitExpr(genCtx, argExpr.expr, isUrc)
            asmInvoke(asmType<HashMap<*, *>>(), methodPutObjObj, popResult = true)
        }

        // the closure takes the region and the args map and yields the specialized closure
        return asmInvoke(closureType, IniClosure::specialize)
    }

    /**
     * A local function value is the stored local cast to IniClosure; a global one is the
     * ini-closure local prepared for this call's use symbol.
     */
    private fun MethodWriterWrapper.loadClosure(
        genCtx: GenCtx,
        callSiteSymbol: Symbol,
        resolvedFunCall: ResolvedFunCall
    ): Type {
        return when (val fnValue = resolvedFunCall.funValue) {
            is FunValue.Local -> {
                when (val v = getValueInfo(fnValue.ini.defSymbol)) {
                    is ValueInfo.Value -> {
                        // just cast the stored fun value to IniClosure
                        asmCheckCast<IniClosure>(v.funValueVar)
                    }
                }
            }
            is FunValue.Global -> {
                val depFunIniClosureVar = genCtx.getDepFunIniClosureVar(callSiteSymbol)
                asmLoadValue(depFunIniClosureVar)
            }
        }
    }

    /**
     * Builds new Symbol(name, region) on the stack, with the region made by the variable-based
     * loadNewRegion.
     */
    internal fun MethodWriterWrapper.loadNewSymbol(symbol: Symbol, fnRegionVar: MethodValue, fnSrcIdVar: MethodValue): Type {
        return asmNew<Symbol>(
            asmPusher(symbol.name),
            asmPusher { loadNewRegion(symbol.region, fnRegionVar, fnSrcIdVar) }
        )
    }

    private fun MethodWriterWrapper.asmPusher(r: SourceCodeRegion, genCtx: GenCtx): MethodValue.Pusher =
        asmPusher { loadNewRegion(r, genCtx) }

    private fun MethodWriterWrapper.loadNewRegion(r: SourceCodeRegion, genCtx: GenCtx): Type {
        return loadNewRegion(r, genCtx.varReg, genCtx.varSrcId)
    }

    /**
     * Chooses the cheapest way to push a region: an equal function region reuses its local, a
     * region with no source id uses ofUnknown, and a region with no bounds uses ofSource.
     * Otherwise withBounds is used, reusing the function's source-id local when the ids match.
     */
    private fun MethodWriterWrapper.loadNewRegion(r: SourceCodeRegion, fnRegionVar: MethodValue, fnSrcIdVar: MethodValue): Type {
        val srcId = r.sourceCodeId
        val regionBounds = r.bounds
        return when {
            fnRegion == r -> asmLoadValue(fnRegionVar)
            srcId == null -> asmStaticInvoke<SourceCodeRegion>(SourceCodeRegion.Companion::ofUnknown)
            regionBounds == null -> asmStaticInvoke<SourceCodeRegion>(SourceCodeRegion.Companion::ofSource, asmPusher(srcId))
            else -> {
                // reuse the function's source id variable when the region is from the same source
                val uriPusher = when (fnSrcId) {
                    srcId -> fnSrcIdVar
                    else -> asmPusher(srcId)
                }
                loadNewRegion(uriPusher, regionBounds)
            }
        }
    }

    //endregion

    /**
     * Generate code to load new SourceCodeRegion instance onto stack, and return it's type (not check-cast).
     */
    private fun MethodWriterWrapper.loadNewRegion(
        uriPusher: MethodValue,
        regionBounds: SourceCodeRegion.Bounds,
    ): Type {
        // The five arguments are the source id and four integer bounds read at compile time. Only
        // the source id may come from a local.
        val fn = SourceCodeRegion.Companion::withBounds
        val args = arrayOf<MethodValue>(
            uriPusher,
            asmPusher(regionBounds.beginLine),
            asmPusher(regionBounds.beginChar),
            asmPusher(regionBounds.endLine),
            asmPusher(regionBounds.endChar),
        )

        // The Kotlin function reference is converted to an ASM Method so its descriptor and return
        // type are used for invokeStatic.
        val method = fn.funToMethod()
        val type = method.returnType

        // Arguments are pushed in the order of args (uri, begin line, begin char, end line, end
        // char), which must match the parameter order of SourceCodeRegion.withBounds.
        asmLoadArgs(args)
        genAdapter.invokeStatic(Type.getType(SourceCodeRegion::class.java), method)
        return type
    }

    //region visitors

    /**
     * Generates code that puts the value of the [expr] on the stack and returns a [Type] of the deposited value.
     */
    internal fun MethodWriterWrapper.visitValueExpr(genCtx: GenCtx, expr: DirExpr<DirContext>, isUrc: Boolean): Type =
        when (val res = visitExpr(genCtx, expr, isUrc)) {
            is ExprInfo.Value -> res.returns
        }

    /**
     * Pure and Impure answer directly. Depends is pure only if every parameter of this function
     * named in autoPurityParams is const. For example, depending on a const "len" gives true. An
     * empty list also gives true, and an unknown name raises an error.
     */
    private fun Purity.isResolvedPure(): Boolean =
        when (this) {
            Purity.Pure -> true
            Purity.Impure -> false

            is Purity.Depends -> {
                autoPurityParams.all { paramName ->
                    val param = fnType.getParam(paramName) ?: error("missing param with name: $paramName")
                    param.isConst
                }
            }
        }

    //endregion


    private sealed class ExprInfo {
        // regular expression returns value
        data class Value(val returns: Type) : ExprInfo()
    }

    /**
     * Shared, mutable state for the computation class of one compilation: the compute writer, its
     * funCtx and currentTick locals, and the ordered field list with the sets that choose fork
     * behaviour.
     */
    internal data class GenComputableCtx(
        val varFunCtx: MethodValue.Local,
        val varCurrentTick: MethodValue.Local,
        val wrapper: MethodWriterWrapper
    ) {
        /**
         * Both counters start at 0, so the first id handed out is 1.
         */
        private var fieldCounter = 0

        private var varCounter = 0

        /**
         * Order is registration order, which is also the declaration order of the computation's
         * fields.
         */
        val fields = ArrayList<Pair<String, Type>>()

        // full names of computation fields
        val computationFields = HashSet<String>()

        /**
         * Names in these sets must also appear in fields; fork() consults the sets to pick
         * computation, series or series-array forking.
         */
        val runtimeSeriesFields = HashSet<String>()

        val runtimeSeriesArrayFields = HashSet<String>()

        fun getNextFieldCounter(): Int {
            fieldCounter += 1
            return fieldCounter
        }

        fun getNextVarCounter(): Int {
            varCounter += 1
            return varCounter
        }
    }

    // Code gen context is passed down during expression code gen visiting & generation
    // Maintains contextual info for each symbol, hiding the "underlying mechanics"
    // of their representations in the implementing class, as well as keeps unique ids of fields
    internal data class GenCtx(
        // Param context of eval method
        val paramCtx: MethodValue.Param,
        // Local var holding the ScriptInit of the instance being created (ctx.init)
        val varInit: MethodValue.Local,
        // Local var holding the declaration region of the function (ctx.declarationRegion)
        val varReg: MethodValue.Local,
        // Local var holding the source id of the region in varReg
        val varSrcId: MethodValue.Local,
        // Local var holding common dependencies of built-in functions
        val varCommonDeps: MethodValue.Local,
        // Local var holding the instance of computation for the current evaluation.
        val varCompInst: MethodValue.Local,
        // Local vars holding the initialization closure for function dependencies.
        // The map looks up this local variable by USE symbol of the function.
        private val depIniClosureVarByUseSymbol: Map<Symbol, MethodValue.Local>,
        // Mutable shared context for generating computation functions and fields inside computation fields
        val compCtx: GenComputableCtx,
        val funDeclaredSeriesFieldNames: MutableMap<Symbol, String> = mutableMapOf()
    ) {

        /**
         * Each read increments the counter. Sites that need one id for several names read it once
         * and keep it, as visitArr does with fieldId.
         */
        val nextCmpFieldId get() = compCtx.getNextFieldCounter()

        val nextCmpVarId get() = compCtx.getNextVarCounter()

        /**
         * Every global dependency call expects a prepared ini-closure local for its use symbol; a
         * missing one is an error.
         */
        fun getDepFunIniClosureVar(useSymbol: Symbol) = depIniClosureVarByUseSymbol[useSymbol]
            ?: error("missing ini-closure var for dependency function for use-symbol: $useSymbol")
    }

    /**
     * Only one kind of value info exists: a local in the instance-creation method, holding either
     * a plain value or a declared series.
     */
    internal sealed class ValueInfo {
        // the local variable with the corresponding field value of the function call in the current evaluation
        data class Value(val funValueVar: MethodValue.Local) : ValueInfo()
    }

}
