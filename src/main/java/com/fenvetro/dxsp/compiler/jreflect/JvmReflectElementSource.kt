/*
 * Turns a reflect meta into a runtime-generated JVM class, building bytecode with ASM and loading
 * it through the script class loader. compile picks a path by meta kind. Class metas, and method
 * metas when process forking is off, go through JvmReflectCompilerImpl.translate. translate
 * generates a ScriptClassImpl subclass whose newInstance override reads parameter values from the
 * ScriptInitContext, wires input series into offset output series, and returns a built script
 * instance. For a method meta that override wraps the static compute method in a Computation made
 * by LambdaMetafactory; for a class meta it fills the fields of a new source-class object. With
 * forking on, a separate Computation class is generated and compiled through
 * UncompiledElementSource.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ClassWriterWrapper
import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.IniValues
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodParam
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.ScriptBackingMethod
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.ShellElement
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmClassWriter
import com.fenvetro.dxsp.asmConstructor
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmInterfaceInvoke
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmInvoker
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmMethod
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmNumCaster
import com.fenvetro.dxsp.asmOverride
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmReturnValueFromStack
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.funToMethod
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType
import java.lang.invoke.LambdaMetafactory
import java.nio.file.Path
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

// Source wrapper that compiles a reflect meta either as a class or as a method; the nested
// compiler generates and loads the script class.
class JvmReflectElementSource(private val reflectMeta: ReflectMeta) : ElementSource {
    /**
     * Computed once at construction through the getters below, which read only reflectMeta, a
     * constructor property, so it is already set when this initializer runs.
     */
    override val symbol: Symbol = Symbol(fullName, scriptMeta.region)

    private val scriptMeta: ScriptMetaImpl
        get() = reflectMeta.scriptMeta

    override val moduleName: String
        get() = scriptMeta.moduleName
    override val simpleName: String
        get() = scriptMeta.simpleName
    override val fullName: String
        get() = scriptMeta.fullName

    /**
     * The when expression has no else branch, so these two cases cover every ReflectMeta the
     * compiler accepts.
     */
    override fun compile(context: ElementCompilationContext): Report<ElementSource.CompilationResult> =
        when (reflectMeta) {
            is ReflectMeta.ForClass -> compileFromClass(reflectMeta, context)
            is ReflectMeta.ForMethod -> compileFromMethod(reflectMeta, context)
        }

    /**
     * With forking enabled the result comes from compiling the generated Computation class as an
     * ordinary class source, so its report may carry that compile's findings; otherwise the
     * translated script class is wrapped in a report holding only the value.
     */
    private fun compileFromMethod(
        reflectMeta: ReflectMeta.ForMethod,
        context: ElementCompilationContext
    ): Report<ElementSource.CompilationResult> {
        // A fresh compiler per call; it keeps only the context, its class loader and the output
        // directory.
        val compiler = JvmReflectCompilerImpl(context)

        return if (context.opts.enableProcessForking) {
            val jvmClass = compiler.genForkableComputationClassForMethod(reflectMeta)
            val classElemSource = UncompiledElementSource(JvmClassSourceCode.of(jvmClass))
            classElemSource.compile(context)
        } else {
            val scriptClass = compiler.translate(reflectMeta)
            Report.ofValue(ElementSource.CompilationResult.Compiled(ShellElement.Script(scriptClass)))
        }
    }

    /**
     * Class metas always take the in-process translate path, whatever the forking option says.
     */
    private fun compileFromClass(reflectMeta: ReflectMeta.ForClass,
                                 context: ElementCompilationContext
    ): Report<ElementSource.CompilationResult> {
        val scriptClass = JvmReflectCompilerImpl(context).translate(reflectMeta)
        return Report.ofValue(ElementSource.CompilationResult.Compiled(ShellElement.Script(scriptClass)))
    }

    /**
     * Generates and loads bytecode for reflect metas. translate and
     * genForkableComputationClassForMethod are the two entry points, and each loads its class into
     * the context's script class loader.
     */
    internal class JvmReflectCompilerImpl(private val context: ElementCompilationContext) : KotlinAsmBasedCompiler() {
        private val scriptClassLoader: ScriptClassLoader = context.scriptClassLoader
        /**
         * When null it is passed on as the writer's outDir unchanged.
         */
        private val compileOutDir: Path? = context.opts.compileOutDir

        /**
         * Builds a class name from the meta's javish name plus the loader's per-name count,
         * generates and loads the class, then creates one instance. The constructor looked up in
         * each branch must match the one emitted in gen: a single ScriptMetaImpl argument for
         * classes, and ScriptMetaImpl plus ScriptBackingMethod for methods.
         */
        fun translate(srcMeta: ReflectMeta): ScriptClassImpl {
            val javishName = srcMeta.javishName
            // The count is read from the loader in the context, the same loader the class is
            // defined in, so repeated translations of one name get different suffixes from it.
            val classNumber = context.scriptClassLoader.incrementAndGetSameNameClassCount(javishName)
            val finalName = "${javishName}_$classNumber"
            val funClass = gen(srcMeta, finalName)

            return when (srcMeta) {
                is ReflectMeta.ForClass ->
                    funClass.getConstructor(ScriptMetaImpl::class.java).newInstance(srcMeta.scriptMeta)

                is ReflectMeta.ForMethod ->
                    funClass.getConstructor(ScriptMetaImpl::class.java, ScriptBackingMethod::class.java)
                        .newInstance(srcMeta.scriptMeta, ScriptBackingMethod(srcMeta))
            }
        }


        /**
         * The generated class is named after ScriptClassImpl's binary name with the given suffix.
         * For suffix foo_3 it becomes com.fenvetro.dxsp.ScriptClassImpl_foo_3, and it extends
         * ScriptClassImpl.
         */
        private fun gen(srcMeta: ReflectMeta, javishFunName: String): Class<out ScriptClassImpl> {
            val funClassBinaryName = ScriptClassImpl::class.java.name
            val newClassName = "${funClassBinaryName}_" + javishFunName
            return asmClassWriter(
                classLoader = scriptClassLoader,
                className = newClassName,
                superKlass = ScriptClassImpl::class,
                outDir = compileOutDir
            ) {
                // The same name both declares the constructor parameter and lets the invoker find
                // it, so the two uses must stay identical.
                val metaParamName = "meta"

                when (srcMeta) {
                    is ReflectMeta.ForClass -> {
                        asmConstructor(
                            *arrayOf(MethodParam(metaParamName, Type.getType(ScriptMetaImpl::class.java)))
                        ) {
                            // hands the meta parameter on to the ScriptClassImpl constructor
                            ParamConstructorInvoker(metaParamName)(this)
                        }
                        // Adds the newInstance override for class metas after the constructor is
                        // written.
                        genMethodsForClass(srcMeta)
                    }

                    is ReflectMeta.ForMethod -> {
                        // Must match the name the pair invoker uses to load the second constructor
                        // argument.
                        val backingMethodParamName = "backingMethod"
                        asmConstructor(
                            *arrayOf(
                                MethodParam(metaParamName, Type.getType(ScriptMetaImpl::class.java)),
                                MethodParam(backingMethodParamName, Type.getType(ScriptBackingMethod::class.java))
                            )
                        ) {
                            // hands the meta and backing method parameters on to the ScriptClassImpl constructor
                            ParamPairConstructorInvoker(metaParamName, backingMethodParamName)(this)
                        }

                        // internal (slash-separated) form of the generated class name
                        val newClassInternalName = newClassName.replace('.', '/')
                        // The internal name is needed because the compute Handle points at a
                        // static method of this very class.
                        genMethodsForLambdaCompute(srcMeta, newClassInternalName)
                    }
                }
            }.loadSelf()
        }

        /**
         * Adds a newInstance override that builds the input and output series, then captures them
         * in a Computation made by invokedynamic, and finally adds the private static
         * lambda$compute that the Computation calls. The override is emitted first because it
         * fills the two parameter lists that the static method's signature is built from.
         */
        private fun ClassWriterWrapper.genMethodsForLambdaCompute(
            srcMeta: ReflectMeta.ForMethod,
            newClassInternalName: String
        ) {
            val funInfo = srcMeta.scriptMeta
            val funType = funInfo.type
            val params = funType.params
            val resultType = funType.resultType
            // A record result gives one output per field name; any other result gives the single
            // name out.
            val outNames = extractOutNames(resultType)

            val injectFunCtx = srcMeta.injectCtx

            // Shared by the invokedynamic Handle and the asmMethod declaration below, so the
            // Handle resolves to that method.
            val computeLambdaName = "lambda\$compute"

            // Filled in funParams order inside the override body; the static method later indexes
            // it by param index.
            val lambdaParamsForParams = ArrayList<MethodParam>()
            // Keyed by output name; insertion order follows outNames.
            val lambdaParamsForResults = LinkedHashMap<String, MethodParam>()

            asmOverride(ForLambdaComputeNewInstance) {
                val ctxParam = asmParam("ctx")

                // Always read, but only loaded for the lambda when injectFunCtx is true.
                val funCtxVar = asmVar("funCtx") { asmInvoke(ctxParam, ScriptInitContext::funCtx) }
                val initVar = asmVar("init") { asmInvoke(ctxParam, ScriptInitContext::init) }

                val regionVar = asmVar("callsiteRegion") { asmInvoke(ctxParam, ScriptInitContext::callsiteRegion) }

                // genNewInstanceBody looks these up by param.index, so each list position has to
                // equal that param's index.
                val inValueVars = params.mapTo(ArrayList()) {
                    asmVar("inVal\$${it.nameOrIndex}") {
                        asmInvoke(ctxParam, ScriptInitContext::getParamValueOrThrow, asmPusher(it.index))
                    }
                }

                // The first component is the output series at the common offset; the targets are
                // offset views handed to the computation.
                val (shiftedOutVars, paramTargetVars, resultTargetVars) =
                    genNewInstanceBody(srcMeta, ctxParam, initVar, regionVar, funType, outNames, inValueVars)

                // Each target local's name and type become one parameter of the static lambda
                // method.
                paramTargetVars.forEach {
                    lambdaParamsForParams += MethodParam(it.name!!, it.type)
                }

                resultTargetVars.forEach { (itemName, itemVar) ->
                    lambdaParamsForResults[itemName] = MethodParam(itemVar.name!!, itemVar.type)
                }

                // Bootstrap method for the call site: LambdaMetafactory.metafactory, called as a
                // static method.
                val metafactoryInternalName = asmType<LambdaMetafactory>().internalName
                val metafactoryDesc = funToMethod(LambdaMetafactory::metafactory).descriptor

                val metafactoryHandle = Handle(Opcodes.H_INVOKESTATIC,
                    metafactoryInternalName,
                    "metafactory",
                    metafactoryDesc, false)

                // Requires an output named out. With a record result whose fields lack that name,
                // the !! throws while the code is being generated.
                val outItem = resultTargetVars["out"]!!

                val outTypeDesc = outItem.type.descriptor
                // The leading argument types of lambda$compute: out first, then each param target.
                // For an out series descriptor Lx; and params with descriptors Lx; and D this
                // gives Lx;Lx;D; with injectFunCtx the context descriptor is put in front.
                var computeParamsDesc = outTypeDesc + paramTargetVars.joinToString(separator = "") { it.type.descriptor }
                if (injectFunCtx) {
                    computeParamsDesc = FUN_CONTEXT_ASM_TYPE.descriptor + computeParamsDesc
                }
                // The method returns nothing, so its descriptor ends in V.
                val computeLambdaDesc = "($computeParamsDesc)V"
                val computeHandle = Handle(Opcodes.H_INVOKESTATIC, newClassInternalName,
                    computeLambdaName, computeLambdaDesc, false)

                // Call-site type: takes the captured values in the same order and returns a
                // Computation.
                val computableCasterDesc = "($computeParamsDesc)${COMPUTATION_ASM_TYPE.descriptor}"

                val compVar = asmVar("comp") {
                    // Load variables for the lambda, in the order of computeParamsDesc
                    if (injectFunCtx) {
                        // Captured values are pushed in exactly the order of computeParamsDesc:
                        // funCtx if injected, then out, then the params.
                        asmLoadValue(funCtxVar)
                    }
                    asmLoadValue(outItem)
                    paramTargetVars.forEach {
                        asmLoadValue(it)
                    }

                    // Builds the computation bound to the static compute lambda
                    genAdapter.visitInvokeDynamicInsn("compute", computableCasterDesc,
                        metafactoryHandle,
                        Type.getType("()V"),
                        computeHandle,
                        Type.getType("()V"))
                    // The block's last value gives the local's type, and it matches the call
                    // site's return type. The lambda's interface method takes nothing and returns
                    // void, so all its inputs come from the captured values.
                    COMPUTATION_ASM_TYPE
                }

                // Uses the out-offset series as outputs, not the offset-zero targets captured
                // above.
                genReturnNewScriptInstance(compVar, resultType, shiftedOutVars, ctxParam, outNames)
            }

            // Read after the override body has filled the map.
            val outParam = lambdaParamsForResults["out"]!!

            // Static synthetic method that the compute lambda points to
            val access = Opcodes.ACC_PRIVATE or Opcodes.ACC_STATIC or Opcodes.ACC_SYNTHETIC
            // The same name declares the parameter and is used to load it inside the body.
            val funCtxParamName = "funCtx"
            val computeLambdaParams = ArrayList<MethodParam>()
            if (injectFunCtx) {
                computeLambdaParams += MethodParam(funCtxParamName, FUN_CONTEXT_ASM_TYPE)
            }
            // Parameter order funCtx, out, params has to match computeLambdaDesc, or the Handle
            // will not resolve.
            computeLambdaParams += outParam
            computeLambdaParams += lambdaParamsForParams

            asmMethod(computeLambdaName, *computeLambdaParams.toTypedArray(), access = access) {
                // out
                asmLoadValue(asmParam(outParam.name))
                // The context goes after out and before the params, as the compute method's first argument.
                if (injectFunCtx) {
                    asmLoadValue(asmParam(funCtxParamName))
                }
                // params
                for (param in params) {
                    // lambdaParamsForParams was filled in funParams order, so indexing it by param
                    // index finds that param's target.
                    val paramIndex = param.index
                    val sourceClass = srcMeta.params[paramIndex].sourceClass
                    // Not-constant targets go through asmUnpackBasedOnSourceClass, using the
                    // source class recorded for that param.
                    val loaded = asmLoadValue(asmParam(lambdaParamsForParams[paramIndex].name))
                    // Constant params are passed as they are
                    if (!param.isConst) {
                        asmUnpackBasedOnSourceClass(loaded, sourceClass)
                    }
                }
                // out was loaded first, so it stays under the call's arguments and is the receiver
                // of the setResultMethod interface call, which takes the value the compute method
                // returns.
                asmStaticInvoke(srcMeta.computeReceiverAsmType, srcMeta.computeMethod)
                asmInterfaceInvoke(outParam.type, srcMeta.setResultMethod)

                asmReturnValueFromStack()
            }
        }

        /**
         * A record with fields a and b gives [a, b]; any non-record gives [out]. A record field
         * with a null name makes the !! throw.
         */
        private fun extractOutNames(resultType: ValueType) = (resultType as? RecType)?.fields?.map { it.name!! } ?: listOf("out")

        /**
         * Adds a newInstance override that builds the series wiring like the method path. It then
         * creates the source class, stores the funCtx, param targets and result targets into its
         * fields, optionally calls a post-construct method, and returns the built script instance.
         */
        private fun ClassWriterWrapper.genMethodsForClass(srcMeta: ReflectMeta.ForClass) {
            val funInfo = srcMeta.scriptMeta
            val funType = funInfo.type
            val paramTypes = funType.params
            val resultType = funType.resultType
            val outNames = extractOutNames(resultType)

            asmOverride(ForClassNewInstance) {
                val ctxParam = asmParam("ctx")

                // Runtime init object from the context, used to make and link the series.
                val init = asmVar("init") { asmInvoke(ctxParam, ScriptInitContext::init) }
                val callsiteRegion = asmVar("callsiteRegion") { asmInvoke(ctxParam, ScriptInitContext::callsiteRegion) }

                // Each script parameter value is read from the context into its own local variable
                val inValueVars = paramTypes.mapTo(ArrayList()) { param ->
                    asmVar("inVal$" + param.nameOrIndex) {
                        asmInvoke(ctxParam, ScriptInitContext::getParamValueOrThrow, asmPusher(param.index))
                    }
                }

                val (shiftedOutVars, paramTargetVars, resultTargetVars) = genNewInstanceBody(
                    srcMeta, ctxParam, init, callsiteRegion, funType, outNames, inValueVars
                )

                // A new object of the source class; every field below is set on this local.
                val comp = asmVar("comp") { asmNew(srcMeta.srcClass.asmType) }

                // Done only when the meta names a context field.
                srcMeta.injectFunCtxFieldName?.let { injectFunCtxFieldName ->
                    asmFieldSet(comp, injectFunCtxFieldName) {
                        asmInvoke(ctxParam, ScriptInitContext::funCtx)
                    }
                }

                // paramTargetVars is in funParams order, so position index matches
                // paramFieldNames[index].
                paramTargetVars
                    .forEachIndexed { index, value ->
                        val fieldName = srcMeta.paramFieldNames[index]

                        asmFieldSet(comp, fieldName) {
                            asmLoadValue(value)
                        }
                    }

                // Iteration follows outNames order, since the map is a LinkedHashMap filled in
                // that order.
                resultTargetVars
                    .forEach { (valueName, value) ->
                        // the default `out` result goes to the class's default result field
                        val resultFieldName = when (valueName) {
                            "out" -> srcMeta.defaultResultFieldName!!
                            else -> valueName
                        }

                        asmFieldSet(comp, resultFieldName) {
                            asmLoadValue(value)
                        }
                    }

                // Called after all fields are set, so the method already sees its inputs, outputs
                // and context.
                srcMeta.postConstructMethod?.let { postConstructMethod ->
                    if (srcMeta.postConstructRequiresCtx) {
                        // The single argument is the funCtx taken from ctx.
                        asmInvoke(comp, postConstructMethod, asmInvoker(ctxParam, ScriptInitContext::funCtx))
                    } else {
                        asmInvoke(comp, postConstructMethod)
                    }
                }

                // comp here is the source object itself, which the builder receives cast to
                // Computation.
                genReturnNewScriptInstance(comp, resultType, shiftedOutVars, ctxParam, outNames)
            }
        }

        // Emits code that builds a script instance from the compiled element and its outputs, then returns it.
        private fun MethodWriterWrapper.genReturnNewScriptInstance(
            compVar: MethodValue.Local, resultType: ValueType, shiftedOutVars: Map<String, MethodValue.Local>,
            ctxParam: MethodValue.Param, outNames: List<String>
        ) {
            // Builds a ScriptInstanceBuilder, adds the element as a Computation and sets the
            // result. For a record result that is a record built through the ctx, with one field
            // per output name taken from the output series; otherwise it is the out series alone.
            // The builder is then built and returned.
            asmNew<ScriptInstanceBuilder>()
                .asmInvoke(ScriptInstanceAddRef, MethodValue.Pusher(ComputationCastType(this, compVar)))
                .let { scriptInstBuilder ->
                    if (resultType is RecTypeImpl) {
                        // A record result is assembled from every named output
                        asmInvoke(ctxParam, CreateResultRecBuilderRef)
                            .let { recBuilder ->
                                outNames.fold(recBuilder) { onStack, outName ->
                                    onStack.asmInvoke(AddFieldRef, asmPusher(outName), shiftedOutVars[outName]!!)
                                }
                            }
                            .asmInvoke(IniRecBuildRef)
                    } else {
                        // For a non-record result, extractOutNames gives only out, so this key is
                        // present.
                        asmLoadValue(shiftedOutVars["out"]!!)
                    }
                    scriptInstBuilder.asmInvoke(SetResultRef)
                }
                .asmInvoke(ScriptInstanceBuilder::build)
                .asmReturnValueFromStack()
        }

        /**
         * Emits the shared series wiring. Input locals are made first, then one common output
         * offset, then each not-constant input's offset relative to it, and output series at that
         * offset. Next, offset flows link every not-constant input to every output. Last come
         * target views: inputs shifted by their relative offset, constants passed as they are, and
         * outputs at offset zero.
         */
        private fun MethodWriterWrapper.genNewInstanceBody(
            srcMeta: ReflectMeta,
            ctxParam: MethodValue.Param,
            initVar: MethodValue.Local,
            regionVar: MethodValue.Local,
            funType: FunTypeImpl,
            outNames: List<String>,
            inValueVars: ArrayList<MethodValue.Local>,
            varNamePrefix: String = "",
        ): GenBodyResult {
            val paramConfigs = srcMeta.params
            val funParams = funType.params

            // Create local vars for the input values: series for non-const params, plain values for const ones
            val inVars = funParams.mapTo(ArrayList()) { param ->
                val inType = param.type
                // Both lists are indexed by param.index, so param indexes must be valid positions
                // in each.
                val inValueVar = inValueVars[param.index]
                val config = paramConfigs[param.index]
                asmVar(varNamePrefix + "in\$" + param.nameOrIndex) {
                    when {
                        // Not-constant params are turned into series through the init object.
                        !param.isConst -> asmInvoke(initVar, ScriptInitToSeries, inValueVar)
                        // Constant numbers, booleans and strings are unwrapped by type; any other
                        // constant is unwrapped generically, then cast to the param's configured
                        // target type.
                        inType.isNum -> asmStaticInvoke<IniValues>(UnwrapDouble(IniValues), inValueVar)
                        inType.isBool -> asmStaticInvoke<IniValues>(UnwrapBoolean(IniValues), inValueVar)
                        inType.isStr -> asmStaticInvoke<IniValues>(UnwrapString(IniValues), inValueVar)
                        else -> asmStaticInvoke<IniValues>(UnwrapConstValue(IniValues), inValueVar)
                            .asmCheckCast(config.targetAsmType)
                    }
                }
            }

            // The common offset comes from the runtime-condition flag and the array of all raw
            // input values, constants included.
            val outOffsetVar = asmVar(varNamePrefix + "outOfs") {
                val isUnderRtCondiPusher = asmInvoker(ctxParam, IsUnderRuntimeCondition)
                // Pushes the array of the input values
                val inValueArrPusher = asmPusher(IniValueArrayType(this, ctxParam, inValueVars))
                asmStaticInvoke<IniValues>(FindCommonOffset(IniValues), isUnderRtCondiPusher, inValueArrPusher)
            }

            // Offset of every non-const input relative to the output offset, keyed by param index
            val inOffsetVars = funParams.filterNot { it.isConst }.associateBy({ it.index }) { p ->
                asmVar(varNamePrefix + "inOfs\$" + p.nameOrIndex) {
                    // Relative offset is the input series offset minus the common offset; an input
                    // at 7 with a common offset of 3 gives 4.
                    asmInvoke(inVars[p.index], SeriesOffset) - outOffsetVar
                }
            }

            val outVars = outNames.associateWith { outName ->
                asmVar(varNamePrefix + "out\$" + outName) {
                    // Each output's series type is asked from ctx by its name.
                    val typeValue = asmInvoker(ctxParam, ResultOrFieldType, asmPusher(outName))
                    // Every output series starts at the common offset and carries the call-site
                    // region.
                    asmCreateOffsetSeries(initVar, typeValue, outOffsetVar, regionVar)
                }
            }

            // Copy the input history into every output series
            for (param in funParams) {
                if (param.isConst)
                    continue

                val paramIndex = param.index
                // A not-constant param without a declared history size fails generation here.
                val inSize = srcMeta.params[paramIndex].size ?: error("Non-const params must have size")
                val inOffsetVar = inOffsetVars[paramIndex]!!

                val shiftPusher: MethodValue = when (inSize) {
                    is ReflectHistorySize.Const -> {
                        // A history of N bars ends N-1 bars back, so the copy shift is the input
                        // offset plus N-1; for N = 5 and an input offset of 10 the shift is 14.
                        val constOfs = inSize.value - 1
                        // For a size of 1 the shift equals the input offset itself, so the
                        // existing local is reused with no addition.
                        if (constOfs == 0) inOffsetVar
                        else asmPusher(OffsetPlusConst(this, inOffsetVar, constOfs))
                    }
                    is ReflectHistorySize.Param -> {
                        // The history length comes from another param's runtime value, which is
                        // narrowed to int before being added to the input offset, minus one.
                        val sizeParam = funType.getParam(inSize.fromParam)!!
                        // With a size param value of 20 and an input offset of 10, the shift
                        // becomes 10 + 20 - 1 = 29.
                        val inShift = asmNumCaster(inVars[sizeParam.index], Type.INT_TYPE)
                        asmPusher(ShiftedOffsetMinusOne(this, inOffsetVar, inShift))
                    }
                }

                for (outName in outNames) {
                    // One flow per input-output pair; two not-constant inputs and three outputs
                    // give six calls.
                    asmInvoke(initVar, ScriptInitAddOffsetFlow, inVars[paramIndex], outVars[outName]!!, shiftPusher)
                }
            }

            // Constant inputs are passed through unchanged; series inputs are viewed at their
            // relative offset.
            val paramTargetVars = funParams.mapTo(ArrayList(funParams.size)) { param ->
                val paramIndex = param.index
                val inVar = inVars[paramIndex]
                val paramValue =
                    if (param.isConst) inVar
                    else offsetSeriesCreator(inVar, inOffsetVars[paramIndex]!!)
                asmVar(paramValue, varNamePrefix + "tgt\$" + param.nameOrIndex)
            }

            val resultTargetVars = LinkedHashMap<String, MethodValue.Local>()
            for (outName in outNames) {
                val outVar = outVars[outName]!!
                // Outputs are viewed at offset zero from their own series.
                val targetValue = offsetSeriesCreator(outVar, asmPusher(0))
                val targetVar = asmVar(targetValue, varNamePrefix + "tgt\$" + outName)
                resultTargetVars[outName] = targetVar
            }

            // outVars goes first; callers destructure it as shiftedOutVars.
            return GenBodyResult(outVars, paramTargetVars, resultTargetVars)
        }

        /**
         * Data class so the callers can destructure the three parts in order.
         */
        private data class GenBodyResult(
            val outVars: Map<String, MethodValue.Local>,
            val paramTargetVars: ArrayList<MethodValue.Local>,
            val resultTargetVars: Map<String, MethodValue.Local>
        )

        // Generates and loads a Computation implementation that invokes the method described by meta.
        fun genForkableComputationClassForMethod(meta: ReflectMeta.ForMethod): Class<out ScriptClassImpl> {
            /**
             * The prefix keeps forkable class names apart from those of translate, which count
             * names separately.
             */
            val javishName = "forkable\$" + meta.javishName
            val classNumber = scriptClassLoader.incrementAndGetSameNameClassCount(javishName)
            /**
             * For javish name sma and count n this gives
             * com.fenvetro.dxsp.ji.Computation_forkable$sma_n.
             */
            val forkClassName = "${Computation::class.java.name}_${javishName}_$classNumber"
            val scriptMeta = meta.scriptMeta
            val funType = scriptMeta.type
            /**
             * One field per param, named by its index: in0, in1, and so on.
             */
            val paramFieldNames = funType.params.map { "in" + it.index }
            val paramConfigs = meta.params
            /**
             * Falls back to out when the meta names no default result field.
             */
            val outFieldName = meta.defaultResultFieldName ?: "out"
            val outFieldAsmType = RUNTIME_SERIES_ASM_TYPE
            val funCtxFieldName = "funCtx"
            /**
             * Declares the Computation interface and no superclass argument; the class body is
             * written by ForkableComputationClassWriter from the names and types gathered above.
             */
            return asmClassWriter(
                scriptClassLoader,
                forkClassName,
                interfaces = arrayOf(Type.getInternalName(Computation::class.java)),
                outDir = compileOutDir,
                init = ForkableComputationClassWriter(
                        this@JvmReflectCompilerImpl, scriptMeta, meta, funCtxFieldName,
                        paramFieldNames, paramConfigs, funType.params, outFieldName, outFieldAsmType, funType
                    )
            ).loadSelf()
        }

        /**
         * Pushes the value of OffsetSeriesCreatorRef (Series.toOffsetSeries) applied to the series and offset.
         */
        private inline fun MethodWriterWrapper.offsetSeriesCreator(series: MethodValue, offset: MethodValue): MethodValue.Pusher {
            // The series is the receiver and the offset the only argument.
            return asmInvoker(series, OffsetSeriesCreatorRef, offset)
        }
    }
}
