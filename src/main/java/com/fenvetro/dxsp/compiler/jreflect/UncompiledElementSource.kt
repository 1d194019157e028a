/*
 * Turns a JVM reflective source, either a static method or a class annotated with @Fun, into a
 * ReflectMeta that describes a script function, then passes that meta to JvmReflectElementSource
 * for the real compilation. compile picks a builder by source kind. The nested Compiler reads
 * parameters or public fields and their annotations, builds the function type, checks history
 * sizes and picks an ASM type for each parameter. A broken rule throws a script exception, which
 * becomes an error report. A type name still awaiting resolution throws PendingTypeException,
 * which becomes a Pending result listing the awaited full names.
 */
package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.ElementSource.CompilationResult
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.NameResolutionResult
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.funToMethod
import com.fenvetro.dxsp.mergeFullName
import com.fenvetro.dxsp.scriptException
import com.fenvetro.dxsp.validateSimpleName
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ConstIn
import com.fenvetro.dxsp.ji.Ctx
import com.fenvetro.dxsp.ji.DefaultOut
import com.fenvetro.dxsp.ji.Fun
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.ji.Out
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

import java.lang.reflect.Modifier
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import javax.annotation.PostConstruct

import org.objectweb.asm.Type

/**
 * Element source backed by a JVM method or class, which is turned into a [ReflectMeta] via reflection on compilation.
 */
internal class UncompiledElementSource(
    private val source: JvmReflectSourceCode
) : ElementSource {

    /**
     * Any other JvmReflectSourceCode subtype fails here with IllegalArgumentException, so the else
     * branch in compile cannot be reached for a constructed instance.
     */
    init {
        require(source is JvmMethodSourceCode || source is JvmClassSourceCode)
    }

    /**
     * The three names are read from the source object on each access.
     */
    override val moduleName: String
        get() = source.moduleName
    override val simpleName: String
        get() = source.simpleName
    override val fullName: String
        get() = source.fullName
    /**
     * Built once at construction from fullName; later changes to the source's name would not show
     * here.
     */
    override val symbol = Symbol(fullName)

    /**
     * Each branch passes the smart-cast source to a builder that only accepts that kind.
     */
    override fun compile(context: ElementCompilationContext): Report<CompilationResult> =
        when (source) {
            is JvmMethodSourceCode -> compileMethod(source, context)
            is JvmClassSourceCode -> compileClass(source, context)
            else -> error("unexpected source code class: ${source::class}")
        }

    private fun compileMethod(
        source: JvmMethodSourceCode,
        context: ElementCompilationContext
    ): Report<CompilationResult> {
        // A fresh Compiler per call; it holds this context, which every enum, class and
        // declared-type lookup below goes through.
        val compilation = Compiler(context)
        val block = { compilation.buildMethodMeta(source) }
        return compileSafely(context, block)
    }

    private fun compileClass(
        source: JvmClassSourceCode,
        context: ElementCompilationContext
    ): Report<CompilationResult> {
        val compilation = Compiler(context)
        val block = { compilation.buildClassMeta(source) }
        return compileSafely(context, block)
    }

    /**
     * Only PendingTypeException and ScriptException are turned into reports; any other exception
     * thrown while building the meta propagates to the caller. On success the report from
     * JvmReflectElementSource is returned unchanged.
     */
    private fun compileSafely(context: ElementCompilationContext, block: () -> ReflectMeta): Report<CompilationResult> {
        val meta = try {
            block()
        } catch (e: PendingTypeException) {
            // The Pending result refers to this element source and carries every full name the
            // failed type lookup was waiting on.
            val r = CompilationResult.Pending(this, pendingFullNames = e.pendingFullNames)
            return Report.ofValue(r)
        } catch (e: ScriptException) {
            return Report.ofErrors(e.errors)
        }
        return JvmReflectElementSource(meta).compile(context)
    }

    /**
     * Builds ReflectMeta from reflection data. All type lookups go through the context held here,
     * and declared type names may raise PendingTypeException part way through a build.
     */
    private class Compiler(private val context: ElementCompilationContext) : KotlinAsmBasedCompiler() {

        /**
         * Visits the Java parameters in declaration order. A FunContext parameter only sets
         * injectCtx and adds no script parameter. Every other parameter appends exactly one entry
         * to funTypeBuilder, rawParamSizes and paramConfigs, so index i in those lists is script
         * parameter i. The Java return class gives both the result type and the RuntimeSeries
         * setter used to store it.
         */
        fun buildMethodMeta(src: JvmMethodSourceCode): ReflectMeta.ForMethod {
            val m = src.sourceMethod
            val r = src.region
            // Instance methods are rejected, since the meta records only the declaring class and
            // method with no receiver.
            if (!Modifier.isStatic(m.modifiers)) {
                throw scriptException("source method must be static", r)
            }
            val methodParams = m.parameters
            // One raw size per script parameter: null for @ConstIn parameters, otherwise the @In
            // size string, or "1" when there is no @In.
            val rawParamSizes = ArrayList<String?>()
            val paramConfigs = ArrayList<ReflectParamMeta>()
            val funTypeBuilder = FunTypeImpl.Builder()
            var injectCtx = false

            methodParams.forEachIndexed { i, methodParam ->
                val paramSourceClass = methodParam.type
                // "normal" param or fun ctx
                if (paramSourceClass === FUN_CONTEXT_CLASS || methodParam.getAnnotation(CTX_ANNO_CLASS) != null) {
                    // Reached when the class is FunContext or the parameter carries @Ctx. @Ctx on
                    // another class is an error. A FunContext parameter without @Ctx is still
                    // taken as the context.
                    if (paramSourceClass !== FUN_CONTEXT_CLASS) {
                        throw scriptException("@${CTX_ANNO_CLASS.simpleName} may only be applied to a parameter of type ${FUN_CONTEXT_CLASS.name}", r)
                    } else if (i > 0) {
                        // Only index 0 may be the context, so it can shift Java indices by one
                        // against script indices but never reorder them.
                        throw scriptException("${FUN_CONTEXT_CLASS.simpleName} may only be declared as the first parameter", r)
                    } else {
                        injectCtx = true
                    }
                } else {
                    // "normal" param of backingClass
                    val paramValueTypeOrNull = if (isAllowedMethodParam(paramSourceClass)) {
                        null
                    } else {
                        getEnumOrClassTypeOrNull(paramSourceClass)
                            ?: throw scriptException("unsupported parameter type: ${paramSourceClass.name}", r)
                    }
                    val inAnno = methodParam.getAnnotation(IN_ANNO_CLASS)
                    val constInAnno = methodParam.getAnnotation(CONST_IN_ANNO_CLASS)
                    // Both annotations at once is an error. Neither is allowed: the parameter is
                    // then non-const, size "1", and unnamed, because no implicit name is passed.
                    if (inAnno != null && constInAnno != null) {
                        throw scriptException("parameter may have only one input annotation", r)
                    }
                    val explicitParamName = inAnno?.name ?: constInAnno?.name
                    val paramName = determineParamExplicitName(explicitParamName, r = r)
                    // An already looked-up enum or class type wins. Otherwise @In's type and
                    // classType are consulted only for RuntimeSeries parameters, and the Java
                    // class decides in all other cases.
                    val paramValueType = paramValueTypeOrNull ?: resolveValueType(paramSourceClass, inAnno?.type, inAnno?.classType?.java, r)
                    val backingClass = inAnno?.classType?.java
                    val isConst = constInAnno != null
                    funTypeBuilder.addParam(paramValueType, isConst, isOptional = false, name = paramName)

                    // Example: a bare double parameter gets "1", which verifyParamSizes turns into
                    // Const(1).
                    val rawParamSize = if (constInAnno != null) null else (inAnno?.size ?: "1")
                    rawParamSizes.add(rawParamSize)

                    // size is assigned later, once the fun type is built
                    val paramDoc = (inAnno?.doc ?: constInAnno?.doc)?.takeIf { it.isNotEmpty() }
                    // Non-const parameters always map to the RuntimeSeries ASM type. Const ones
                    // map to the concrete JVM type of their value.
                    val targetAsmType = determineTargetAsmType(paramValueType, isConst, r)
                    val cfg = ReflectParamMeta(paramName, paramValueType, backingClass, size = null, paramDoc,
                                               paramSourceClass, targetAsmType)
                    paramConfigs.add(cfg)
                }
            }

            val returnClass = m.returnType
            // The result type comes from the Java return class through the same table used for
            // parameters.
            funTypeBuilder.setResult(determineValueType(returnClass, r))
            // The double and boolean return classes use their dedicated RuntimeSeries setters.
            // Every other return class uses the generic setCurrentValue.
            val setResultMethod = when (returnClass) {
                DOUBLE_CLASS -> RuntimeSeries::setCurrentValueAsDouble.funToMethod()
                BOOLEAN_CLASS -> RuntimeSeries::setCurrentValueAsBoolean.funToMethod()
                else -> RuntimeSeries::setCurrentValue.funToMethod()
            }

            val funKind = src.kind
            val funType = funTypeBuilder.setKind(funKind).build()

            // The keys are paramConfigs indices. These equal script parameter indices because the
            // context parameter is in neither list.
            val paramDocs = HashMap<Int, String>()
            paramConfigs.forEachIndexed { i, p ->
                p.docString?.let { paramDocs[i] = it }
            }
            val docString = src.docString?.takeIf { it.isNotEmpty() }
            // The method-level @DefaultOut doc becomes the result doc. An empty doc counts as
            // none.
            val defaultOutDoc = m.getAnnotation(DEFAULT_OUT_ANNO_CLASS)?.doc?.takeIf { it.isNotEmpty() }
            val funInfo = ScriptMetaImpl(src.moduleName, src.simpleName, funType, region = src.region, docString = docString,
                                         paramDocs = paramDocs, resultDocString = defaultOutDoc)
            val funFullName = funInfo.fullName
            // A full name that starts with '(' is not used as the class name. The evaluator name
            // is then built from the module name and the Java method name.
            val evaluatorClassName = if(funFullName.startsWith('(')) mergeFullName(funInfo.moduleName, m.name) else funFullName
            val evaluatorClassNameAsmStyle = AsmBasedCompiler.javify(evaluatorClassName)
            // Sizes can be checked only now, because size references are looked up on the built
            // function type.
            val paramSizes = verifyParamSizes(funInfo, rawParamSizes)
            // verifyParamSizes has entries only for non-const parameters, so const parameters keep
            // a null size.
            paramConfigs.forEachIndexed { i, cfg -> cfg.size = paramSizes[i] }
            // ASM descriptions of the declaring class and the static method, stored in the meta as
            // the call target.
            val srcClassAsmType = Type.getType(m.declaringClass)
            val methodAsm = org.objectweb.asm.commons.Method.getMethod(m)
            // Fixed name for the single result, matching the name buildClassMeta reserves for the
            // @DefaultOut field.
            val defaultResultFieldName = "out"
            return ReflectMeta.ForMethod(evaluatorClassNameAsmStyle, funInfo, paramConfigs, defaultResultFieldName,
                                         srcClassAsmType, methodAsm, setResultMethod, injectCtx)
        }

        private fun isAllowedMethodParam(c: Class<*>): Boolean = c in ALLOWED_METHOD_PARAMS

        fun buildClassMeta(src: JvmClassSourceCode): ReflectMeta.ForClass {
            val clazz = src.sourceClass
            val r = src.region
            val fnAnno = clazz.getAnnotation(FUN_ANNO_CLASS)
                ?: throw scriptException("source class must be annotated with @${FUN_ANNO_CLASS.simpleName}", r)
            val moduleName = src.moduleName
            val simpleName = src.simpleName
            if (!Computation::class.java.isAssignableFrom(clazz)) {
                throw scriptException("source class must implement ${Computation::class.java.simpleName}", r)
            }
            try {
                // This only checks that the constructor exists; its visibility is not checked
                // here.
                clazz.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw scriptException("source class must have parameterless constructor", r)
            }
            var postConstructMethod: org.objectweb.asm.commons.Method? = null
            var postConstructRequiresCtx = false
            // Class.getMethods returns public methods, inherited ones included, so only those are
            // searched for @PostConstruct.
            for (m in clazz.methods) {
                if (m.isAnnotationPresent(PostConstruct::class.java)) {
                    if (postConstructMethod != null) {
                        throw scriptException("There must be the only @PostConstruct method", r)
                    }
                    if (m.parameterCount > 1) {
                        throw scriptException("@PostConstruct method must have at most one parameter", r)
                    }
                    // Any declared throws clause is rejected, whatever the exception type.
                    if (m.exceptionTypes.isNotEmpty()) {
                        throw scriptException("@PostConstruct method must not throw checked exceptions", r)
                    }
                    if (Void.TYPE != m.returnType) {
                        throw scriptException("@PostConstruct method must return void", r)
                    }
                    if (!Modifier.isPublic(m.modifiers) || Modifier.isStatic(m.modifiers)) {
                        throw scriptException("@PostConstruct method must be public and non-static", r)
                    }
                    // The one allowed parameter must be exactly FunContext; its presence is
                    // recorded so the context can be passed in.
                    if (m.parameterCount == 1) {
                        val postConstructParamType = m.parameterTypes[0]
                        if (postConstructParamType !== FUN_CONTEXT_CLASS) {
                            throw scriptException("@PostConstruct method may have only one parameter of type ${FunContext::class.java.name}", r)
                        }
                        postConstructRequiresCtx = true
                    }
                    postConstructMethod = org.objectweb.asm.commons.Method.getMethod(m)
                }
            }
            // The lists below run in parallel: index i in each one describes script parameter i,
            // in the order the fields add parameters.
            var defaultOutFieldName: String? = null
            var defaultOutDoc: String? = null
            val rawParamSizes = ArrayList<String?>()
            val paramTargetClasses = ArrayList<Class<*>>()
            val paramFieldNames = ArrayList<String>()
            val paramBackingClasses = ArrayList<Class<*>?>()
            val paramDocs = ArrayList<String?>()
            val paramIsRuntimeSeries = ArrayList<Boolean>()

            val namedOutTargetTypes = LinkedHashMap<String, Class<*>>()
            val namedOutDocs = HashMap<String, String>()
            val funTypeBuilder = FunTypeImpl.Builder()
            val namedOutBuilder = RecTypeImpl.Builder()
            var injectCtxFieldName: String? = null
            // Class.getFields yields public fields, inherited ones included. Unannotated fields
            // are ignored, except that a field named out must carry @DefaultOut.
            for (field in clazz.fields) {
                val fieldName = field.name
                val sourceClass = field.type
                // Counts the recognised annotations on this field. More than one is rejected after
                // all are processed.
                var fieldAnnoCount = 0

                // The field must be a RuntimeSeries. The parameter name defaults to the field
                // name, and the type comes from the annotation's type and classType.
                if (field.isAnnotationPresent(IN_ANNO_CLASS)) {
                    ensureRuntimeSeries(sourceClass, fieldName, r)
                    val anno = field.getAnnotation(IN_ANNO_CLASS)
                    val paramName = determineParamExplicitName(anno.name, fieldName, r)
                    val paramValueType = resolveValueType(sourceClass, anno.type, anno.classType.java, r)
                    funTypeBuilder.addParam(paramValueType, isConst = false, isOptional = false, paramName)
                    // Kept as text here; verifyParamSizes reads it as a number or as a parameter
                    // name.
                    rawParamSizes += anno.size
                    paramTargetClasses += sourceClass
                    paramBackingClasses += anno.classType.java
                    paramFieldNames += fieldName
                    paramDocs += anno.doc.takeIf { it.isNotEmpty() }
                    paramIsRuntimeSeries += true
                    fieldAnnoCount++
                }

                // Const inputs need no RuntimeSeries check. Their type comes from the field class
                // alone, and they have no size and no backing class.
                if (field.isAnnotationPresent(CONST_IN_ANNO_CLASS)) {
                    val anno = field.getAnnotation(CONST_IN_ANNO_CLASS)
                    val paramName = determineParamExplicitName(anno.name, fieldName, r)
                    val paramValueType = resolveValueType(sourceClass, r = r)
                    funTypeBuilder.addParam(paramValueType, isConst = true, isOptional = false, paramName)
                    rawParamSizes += null
                    paramTargetClasses += sourceClass
                    paramBackingClasses += null
                    paramFieldNames += fieldName
                    paramDocs += anno.doc.takeIf { it.isNotEmpty() }
                    paramIsRuntimeSeries += false
                    fieldAnnoCount++
                }

                // Each @Out field becomes a field of the result record, named after the Java
                // field.
                if (field.isAnnotationPresent(OUT_ANNO_CLASS)) {
                    ensureRuntimeSeries(sourceClass, fieldName, r)
                    val anno = field.getAnnotation(OUT_ANNO_CLASS)
                    val fieldType = resolveValueType(sourceClass, anno.type, anno.classType.java, r)
                    namedOutBuilder.addField(fieldType, name = fieldName)
                    namedOutTargetTypes[fieldName] = sourceClass

                    anno.doc.takeIf { it.isNotEmpty() }?.let {
                        namedOutDocs[fieldName] = it
                    }
                    fieldAnnoCount++
                }

                if (field.isAnnotationPresent(DEFAULT_OUT_ANNO_CLASS)) {
                    ensureRuntimeSeries(sourceClass, fieldName, r)
                    // Only one @DefaultOut per class is allowed.
                    if (defaultOutFieldName != null) {
                        throw scriptException("duplicate default out", r)
                    }
                    val anno = field.getAnnotation(DEFAULT_OUT_ANNO_CLASS)
                    val resultType = resolveValueType(sourceClass, anno.type, anno.classType.java, r)
                    funTypeBuilder.setResult(resultType)
                    namedOutTargetTypes[fieldName] = sourceClass

                    defaultOutFieldName = fieldName
                    defaultOutDoc = anno.doc.takeIf { it.isNotEmpty() }
                    fieldAnnoCount++
                } else if (fieldName == "out") {
                    throw scriptException("only @${DEFAULT_OUT_ANNO_CLASS.simpleName} may be called `out`", r)
                }

                // At most one @Ctx field is allowed, and its class must be exactly FunContext.
                if (field.isAnnotationPresent(CTX_ANNO_CLASS)) {
                    if (injectCtxFieldName != null) {
                        throw scriptException("at most one field may be annotated with @${CTX_ANNO_CLASS.simpleName}", r)
                    }
                    if (sourceClass !== FUN_CONTEXT_CLASS) {
                        throw scriptException("@${CTX_ANNO_CLASS.simpleName} may only be applied to a field of type ${FUN_CONTEXT_CLASS.name}", r)
                    }
                    injectCtxFieldName = fieldName
                    fieldAnnoCount++
                }

                // Example: a field with both @In and @Out is rejected here, after both were
                // already added to the builders; the exception discards them.
                if (fieldAnnoCount > 1) {
                    throw scriptException(MANY_ANNO_ERROR, r)
                }

                // Only fields with exactly one recognised annotation must be public and
                // non-static.
                if (fieldAnnoCount == 1 && (!Modifier.isPublic(field.modifiers) || Modifier.isStatic(field.modifiers))) {
                    throw scriptException("annotated field must be public and non-static: $fieldName", r)
                }
            }

            val namedOut = namedOutBuilder.build()
            // Named outs and a default out exclude each other. When there are named outs, the
            // record becomes the result type.
            if (!namedOut.isEmpty) {
                if (defaultOutFieldName != null) {
                    throw scriptException("fun must not have default and named out simultaneously", r)
                }

                funTypeBuilder.setResult(namedOut)
            }

            val funKind = fnAnno.kind
            val docString = src.docString?.takeIf { it.isNotEmpty() }
            val funType = funTypeBuilder.setKind(funKind).build()
            val paramDocsMap = HashMap<Int, String>()
            // Parameters without a doc get no map entry.
            paramDocs.forEachIndexed { i, d -> if (d != null) paramDocsMap[i] = d }
            val funInfo = ScriptMetaImpl(moduleName, simpleName, funType, region = src.region, docString = docString,
                                         paramDocs = paramDocsMap, resultDocString = defaultOutDoc, fieldDocs = namedOutDocs)
            // Holds entries for non-const parameters only, so paramSizes[i] is null for @ConstIn
            // fields.
            val paramSizes = verifyParamSizes(funInfo, rawParamSizes)
            val paramMeta = ArrayList<ReflectParamMeta>()
            for (i in paramTargetClasses.indices) {
                // Index i on the built function type matches index i in the parallel lists,
                // because each addParam call above appended to all of them together.
                val p = funType.getParam(i)
                val targetAsmType = determineTargetAsmType(p.type, p.isConst, r)
                paramMeta += ReflectParamMeta(p.name, p.type, paramBackingClasses[i], paramSizes[i], paramDocs[i],
                                              paramTargetClasses[i], targetAsmType)
            }
            // Unlike the method branch, the full name is always used here, with no special case
            // for '('.
            val evaluatorClassName = AsmBasedCompiler.javify(funInfo.fullName)
            return ReflectMeta.ForClass(evaluatorClassName, funInfo, paramMeta, defaultOutFieldName, clazz,
                                        postConstructMethod, postConstructRequiresCtx, paramFieldNames, injectCtxFieldName)
        }

        /**
         * Whether a class counts as a RuntimeSeries is decided by isRuntimeSeries.
         */
        private fun ensureRuntimeSeries(sourceClass: Class<*>, fieldName: String, r: SourceCodeRegion) {
            if (!isRuntimeSeries(sourceClass)) {
                throw scriptException("field `$fieldName` has unsupported class: ${sourceClass.name}", r)
            }
        }

        private fun determineParamExplicitName(explicitName: String?, implicitName: String? = null, r: SourceCodeRegion): String? {
            if ("<unnamed>" == explicitName) {
                return null // explicit request to have no name
            }
            return (explicitName?.takeIf { it.isNotEmpty() }
                ?: implicitName?.takeIf { it.isNotEmpty() })?.validateSimpleName(r)
        }

        /**
         * For each non-const parameter the raw size is read as an integer, which must be at least
         * 1 and gives Const. Any other text is taken as the name of a numeric const parameter and
         * gives Param. Example: "10" gives Const(10), "0" or "-3" is an error, and "len" gives
         * Param("len") only if len is a const number. Const parameters get no entry.
         */
        private fun verifyParamSizes(funInfo: ScriptMetaImpl, rawParamSizes: List<String?>): Map<Int, ReflectHistorySize> {
            val funRegion = funInfo.region
            val funType = funInfo.type
            val params = funType.params.filterNot { it.isConst }
            val result = LinkedHashMap<Int, ReflectHistorySize>()
            for (param in params) {
                // Non-null for every non-const parameter: the method path defaults to "1" and the
                // class path takes the @In size.
                val sizeStr = rawParamSizes[param.index]!!
                val size = sizeStr.toIntOrNull()
                val historySize = if (size != null) {
                    if (size < 1) {
                        throw scriptException("size must be positive for ${param.nameOrIndex}", funRegion)
                    }
                    ReflectHistorySize.Const(size)
                } else {
                    // Text that is not an integer, such as "1.5", falls through to this name
                    // lookup.
                    val sizeParam = funType.getParam(sizeStr) ?: throw scriptException("${param.nameOrIndex} size: no such param for size: $sizeStr", funRegion)
                    if (!sizeParam.type.isNum) {
                        throw scriptException("${param.nameOrIndex} size: size param is not numeric: $sizeStr", funRegion)
                    } else if (!sizeParam.isConst) {
                        throw scriptException("${param.nameOrIndex} size: size param is not const: $sizeStr", funRegion)
                    }
                    ReflectHistorySize.Param(sizeStr)
                }
                result[param.index] = historySize
            }
            return result
        }

        /**
         * The annotation's type and classType are used only when both are given and the source
         * class is a RuntimeSeries. Otherwise the Java class decides, which is always the case for
         * const parameters.
         */
        private fun resolveValueType(paramSourceClass: Class<*>, type: String? = null, classType: Class<*>? = null, r: SourceCodeRegion): ValueType {
            return if (classType == null || type == null || !isRuntimeSeries(paramSourceClass)) {
                determineValueType(paramSourceClass, r)
            } else {
                resolveValueType(classType, type, r)
            }
        }

        /**
         * A Void or Unit classType means no class was given, so the type string is parsed. A real
         * class always wins over the string.
         */
        private fun resolveValueType(classType: Class<*>, type: String, r: SourceCodeRegion): ValueType {
            var backingClass: Class<*>? = classType
            if (backingClass === VOID_CLASS || backingClass === UNIT_CLASS) {
                backingClass = null
            }
            return backingClass
                ?.let { resolveEnumOrClassType(it, r) }
                ?: parseValueType(type, r)
        }

        private fun resolveEnumOrClassType(backingClass: Class<*>, r: SourceCodeRegion): ValueType {
            return getEnumOrClassTypeOrNull(backingClass)
                ?: throw scriptException("Unknown class type: ${backingClass.name}", r)
        }

        /**
         * An empty string defaults to NUM. The built-in names map to fixed types, and any other
         * text is resolved as a declared type name, which can throw PendingTypeException.
         */
        private fun parseValueType(s: String, r: SourceCodeRegion): ValueType {
            return when (s) {
                "" -> PrimType.NUM // no type specified
                NUM_VALUE_TYPE_NAME -> PrimType.NUM
                BOOL_VALUE_TYPE_NAME -> PrimType.BOOL
                STR_VALUE_TYPE_NAME -> PrimType.STR
                ANY_VALUE_TYPE_NAME -> AnyType.ANY
                NUM_UNSIZED_ARR_VALUE_TYPE_NAME -> ArrTypeImpl.UNSIZED_NUM_ARR_TYPE
                BOOL_UNSIZED_ARR_VALUE_TYPE_NAME -> ArrTypeImpl.UNSIZED_BOOL_ARR_TYPE
                STR_UNSIZED_ARR_VALUE_TYPE_NAME -> ArrTypeImpl.UNSIZED_STR_ARR_TYPE
                ANY_UNSIZED_ARR_VALUE_TYPE_NAME -> ArrTypeImpl.UNSIZED_ANY_ARR_TYPE
                else -> findDeclaredValueType(context, s, r)
            }
        }

        /**
         * Maps the fixed scalar and array classes to primitive, any and unsized array types. Any
         * other class must be a known enum or class type.
         */
        private fun determineValueType(sourceClass: Class<*>, r: SourceCodeRegion): ValueType {
            return when (sourceClass) {
                DOUBLE_CLASS -> PrimType.NUM
                BOOLEAN_CLASS -> PrimType.BOOL
                STRING_CLASS -> PrimType.STR
                OBJECT_CLASS -> AnyType.ANY
                DOUBLE_ARRAY_CLASS -> ArrTypeImpl.UNSIZED_NUM_ARR_TYPE
                BOOLEAN_ARRAY_CLASS -> ArrTypeImpl.UNSIZED_BOOL_ARR_TYPE
                STRING_ARRAY_CLASS -> ArrTypeImpl.UNSIZED_STR_ARR_TYPE
                OBJECT_ARRAY_CLASS -> ArrTypeImpl.UNSIZED_ANY_ARR_TYPE
                else -> getEnumOrClassTypeOrNull(sourceClass)
                        ?: throw scriptException("unable to determine value type from class: ${sourceClass.name}", r)
            }
        }

        /**
         * Enum classes go to the enum registry and all others to the class registry. Null means
         * the class is not registered.
         */
        private fun getEnumOrClassTypeOrNull(backingClass: Class<*>): ValueType? {
            return if (backingClass.isEnum) {
                @Suppress("UNCHECKED_CAST")
                context.types.getEnumTypeOrNull(backingClass as Class<out Enum<*>>)
            } else {
                context.types.getClassTypeOrNull(backingClass)
            }
        }

        /**
         * Example: a const NUM maps to the double ASM type, while any non-const parameter maps to
         * RuntimeSeries whatever its value type. Const arrays are supported only for num, bool and
         * str items.
         */
        private fun determineTargetAsmType(type: ValueType, isConst: Boolean, r: SourceCodeRegion): Type {
            return if (!isConst) {
                RUNTIME_SERIES_ASM_TYPE
            } else if (type.isNum) {
                DOUBLE_ASM_TYPE
            } else if (type.isBool) {
                BOOLEAN_ASM_TYPE
            } else if (type.isStr) {
                STRING_ASM_TYPE
            } else if (type.isAny) {
                OBJECT_ASM_TYPE
            } else if (type is EnumType) {
                Type.getType(type.enumClass)
            } else if (type is ClassType) {
                Type.getType(type.backingClass)
            } else if (type.isArr) {
                // The cast depends on isArr being true only for ArrType values.
                val itemType = (type as ArrType).itemType
                when {
                    itemType.isNum -> DOUBLE_ARRAY_ASM_TYPE
                    itemType.isBool -> BOOLEAN_ARRAY_ASM_TYPE
                    itemType.isStr -> STRING_ARRAY_ASM_TYPE
                    else -> throw scriptException("unable to determine target type for value type: $type", r)
                }
            } else {
                throw scriptException("unable to determine target type for value type: $type", r)
            }
        }

        private companion object {
            /**
             * Parameter classes a source method may declare without an enum or class type lookup.
             */
            private val ALLOWED_METHOD_PARAMS: Set<Class<*>> = setOf(
                BOOLEAN_CLASS, DOUBLE_CLASS, STRING_CLASS, OBJECT_CLASS,
                BOOLEAN_ARRAY_CLASS, DOUBLE_ARRAY_CLASS, STRING_ARRAY_CLASS,
                RUNTIME_SERIES_CLASS
            )

            private val FUN_ANNO_CLASS = Fun::class.java
            private val IN_ANNO_CLASS = In::class.java
            private val CONST_IN_ANNO_CLASS = ConstIn::class.java
            private val OUT_ANNO_CLASS = Out::class.java
            private val DEFAULT_OUT_ANNO_CLASS = DefaultOut::class.java
            private val annoNames = listOf(IN_ANNO_CLASS, CONST_IN_ANNO_CLASS, OUT_ANNO_CLASS, DEFAULT_OUT_ANNO_CLASS)
                .joinToString { "@${it.simpleName}" }
            private val MANY_ANNO_ERROR = "Field may have only one of these annotations: $annoNames"
            private val CTX_ANNO_CLASS = Ctx::class.java

            /**
             * Looks the name up among types only. Exactly one match gives its value type, none
             * gives unresolved, and several give ambiguous. A pending resolution throws
             * PendingTypeException, which aborts the whole meta build up to compileSafely.
             */
            private fun findDeclaredValueType(ctx: ElementCompilationContext, fullName: String, r: SourceCodeRegion): ValueType {
                return when (val resolution = ctx.resolveByFullName(fullName, typesOnly = true)) {
                    is NameResolutionResult.Resolved -> {
                        val g = resolution.group
                        when (g.types.size) {
                            0 -> throw scriptException("unresolved reference: $fullName", r)
                            1 -> g.types.first().valueType
                            else -> throw scriptException("ambiguous type: $fullName", r)
                        }
                    }
                    is NameResolutionResult.Pending -> {
                        throw PendingTypeException(resolution.pendingFullNames)
                    }
                }
            }
        }

    }

    /**
     * An unchecked exception, so it passes through the builder code undeclared; compileSafely is
     * the only place shown that catches it.
     */
    private class PendingTypeException(
        val pendingFullNames: Set<String>
    ) : RuntimeException()

}
