/*
 * Creates runnable scripts, either by compiling one source or by looking up a script already
 * registered in the module context, and builds derived shells through a nested builder. The shell
 * holds an options/types/prelude context and a module context, and every script it hands out is
 * wrapped as a ScriptImpl around a ScriptConfig that refers back to the shell. The builder
 * collects types, constants, script classes, sources, options and prelude names in pending lists.
 * Nothing in those lists takes effect until build() forks the parent's type factory, prelude and
 * module compilation and passes everything to ShellCompilation. Enum registration and the default
 * configuration also add per-type script classes through createBasicClassesForType.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.mod.math.MathModule
import com.fenvetro.dxsp.mod.math.arr.MathArrayModule
import com.fenvetro.dxsp.mod.math.series.MathSeriesModule
import com.fenvetro.dxsp.mod.math.series.total.MathSeriesTotalModule
import com.fenvetro.dxsp.mod.std.StdModule
import com.fenvetro.dxsp.mod.std.arr.StdArrayModule
import com.fenvetro.dxsp.mod.std.series.StdSeriesModule
import com.fenvetro.dxsp.mod.util.UtilModule
import com.fenvetro.dxsp.sc.ArrayAccessor
import com.fenvetro.dxsp.sc.ArrayIndexOf
import com.fenvetro.dxsp.sc.ConcatScriptClass
import com.fenvetro.dxsp.sc.CountByPredicateInArrayScriptClass
import com.fenvetro.dxsp.sc.DomainSeriesScriptClass
import com.fenvetro.dxsp.sc.GenericObjectEqualsClass
import com.fenvetro.dxsp.sc.PrefetchScriptClass
import com.fenvetro.dxsp.sc.SeriesMetaScriptClass
import com.fenvetro.dxsp.sc.ShiftClass
import com.fenvetro.dxsp.sc.ToArray
import com.fenvetro.dxsp.sc.ToStringScriptClass
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.ClassTypeImpl
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.EnumTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.type.ValueTypeFactory

class ShellImpl(internal val context: ShellContext, internal val moduleContext: ShellModuleContext) : Shell {
    override val paramValueFactory = ScriptParamValueImpl.FactoryImpl(context.typeFactory)
    /**
     * Collected once at construction, so templates are read from the module context as it stood
     * when this shell was made.
     */
    internal val domainSeriesTemplates = moduleContext.collectDomainSeriesTemplates()
    val moduleMeta = moduleContext.modules.map { module -> module.meta }

    override fun isLanguageAvailable(langName: String): Boolean {
        return ScriptCompilers.findCompiler(langName) != null
    }

    /**
     * A ScriptException thrown during compilation ends in the exception's own report rather than
     * propagating; only success is wrapped with Report.ofValue.
     */
    override fun createScript(source: SourceCode): Report<Script> {
        val scriptClass = try {
            compileMainScript(source)
        } catch (e: ScriptException) {
            return e.report
        }
        val script = createScript(scriptClass)
        return Report.ofValue(script)
    }

    override fun loadScript(name: String): Report<Script> {
        val scriptClass = try {
            val elems: MutableList<ShellModuleElement> = ArrayList()
            // An exact full-name match is tried first, so a qualified name can resolve without the
            // prelude.
            moduleContext.getElementOrNull(name)?.let(elems::add)
            val (moduleName, simpleName) = splitFullName(name)
            // unqualified names are also resolved through the prelude
            if (moduleName == "") {
                elems.addAll(moduleContext.getBySimpleNameWithPrelude(simpleName, context.prelude))
            }
            // Scripts from every candidate element are pooled, and exactly one must remain: none
            // gives "script not found", and two or more give the overload error, both returned as
            // reports by the catch below.
            val scripts = elems.flatMap { it.scripts.values }
            when (scripts.size) {
                0 -> throw scriptException("script not found: $name")
                1 -> scripts.first().scriptClass
                else -> throw scriptException("more than one overload for script: $name")
            }
        } catch (e: ScriptException) {
            return e.report
        }
        val script = createScript(scriptClass)
        return Report.ofValue(script)
    }

    /**
     * The new builder takes this shell's context and module context as its parent, and additions
     * stay in the builder until build().
     */
    override fun forkBuilder(): BuilderImpl {
        return BuilderImpl(context, moduleContext)
    }

    override fun getEnumType(enumClass: Class<out Enum<*>>): EnumTypeImpl {
        return context.typeFactory.getEnumType(enumClass)
    }

    override fun getClassType(aClass: Class<*>): ClassTypeImpl {
        return context.typeFactory.getClassType(aClass)
    }

    class BuilderImpl(
        private val parentContext: ShellContext,
        private val parentModuleContext: ShellModuleContext
    ) : Shell.Builder {
        /**
         * Seeded with the parent's options, so setOption overrides individual entries on top of
         * them.
         */
        private val optsBuilder = ShellOpts.Builder(parentContext.opts)

        /**
         * A child factory whose parent is the shell's factory; build() folds the two together
         * through copyMergingWithParent.
         */
        override val typeFactory = ValueTypeFactory(parent = parentContext.typeFactory)
        /**
         * Uses the child factory so that values created here can refer to types added to this
         * builder.
         */
        override val paramValueFactory = ScriptParamValueImpl.FactoryImpl(typeFactory)

        /**
         * The pending lists and sets below are only read in build().
         */
        private val addedTypes = mutableListOf<ShellElement.Type>()
        private val addedConstElements = mutableListOf<ShellElement.Const>()
        private val addedScriptClasses = mutableListOf<ShellElement.Script>()
        private val addedSourceCode = mutableListOf<SourceCode>()
        private val preludeModuleNames = mutableSetOf<String>()
        private val preludeElementFullNames = mutableSetOf<String>()

        /**
         * Unlike addConstValue, no duplicate or name check is made; the element is simply queued.
         */
        fun unsafeAddScriptConst(fullName: String, value: ScriptConstImpl) {
            val e = ShellElement.Const(fullName, value)
            addedConstElements += e
        }

        fun unsafeAddValueType(fullName: String, type: ValueType) {
            val e = ShellElement.Type(fullName, type)
            addedTypes += e
        }

        /**
         * Casts to ClassTypeImpl, so any other ClassType implementation fails with
         * ClassCastException before anything is registered.
         */
        fun unsafeAddClassType(classType: ClassType): BuilderImpl {
            typeFactory.addClassType(classType as ClassTypeImpl)
            unsafeAddValueType(classType.fullName, classType)
            return this
        }

        /**
         * Registers the enum in the factory, queues it as a type, and then queues its basic script
         * classes in the enum's own module. isObj is true there, so an equals class is included,
         * while the array classes are skipped because an enum is not a PrimType.
         */
        fun unsafeAddEnumType(enumType: EnumType): BuilderImpl {
            typeFactory.addEnumType(enumType as EnumTypeImpl)
            unsafeAddValueType(enumType.fullName, enumType)

            val moduleName = splitFullName(enumType.fullName).first
            unsafeAddScriptClasses(createBasicClassesForType(typeFactory, moduleName, enumType, true))
            return this
        }

        fun unsafeAddScriptClass(scriptClass: ScriptClassImpl): BuilderImpl {
            val e = ShellElement.Script(scriptClass)
            addedScriptClasses.add(e)
            return this
        }

        fun unsafeAddScriptClasses(scriptClasses: Collection<ScriptClassImpl>):BuilderImpl {
            for (scriptClass in scriptClasses) {
                unsafeAddScriptClass(scriptClass)
            }
            return this
        }

        /**
         * Queues each primitive type under its typeName.
         */
        internal fun configureCore() {
            for (primType in PrimType.values()) {
                unsafeAddValueType(primType.typeName, primType)
            }
        }

        /**
         * The steps run in this order: options, then the merged types, then the parent prelude
         * extended with the collected names, then a forked module compilation. Any compile errors
         * come back in the returned report.
         */
        override fun build(): Report<ShellImpl> {
            val newOpts = optsBuilder.build()
            val newTypeFactory = typeFactory.copyMergingWithParent()
            val newPrelude = parentContext.prelude.copyAdding(preludeModuleNames, preludeElementFullNames)
            val moduleContextCompilation = parentModuleContext.forkCompilation()
            val newContext = ShellContext(
                newOpts, newTypeFactory, newPrelude,
                parentContext.scriptClassLoader
            )
            return ShellCompilation(
                newContext, moduleContextCompilation,
                addedTypes, addedConstElements, addedScriptClasses, addedSourceCode
            ).compile()
        }

        override fun createDomainSeriesTemplateBuilder(): DomainSeriesTemplate.Builder {
            return DomainSeriesTemplateBuilderImpl()
        }

        /**
         * A bare flag is stored with the string value "true".
         */
        override fun setOption(name: String): BuilderImpl =
            setOption(name, "true")

        override fun setOption(name: String, value: String): BuilderImpl {
            optsBuilder.set(name, value)
            return this
        }

        override fun addDomainSeriesTemplate(template: DomainSeriesTemplate): BuilderImpl {
            // This cast only accepts DomainSeriesTemplateImpl; another implementation throws
            // ClassCastException.
            template as DomainSeriesTemplateImpl
            val scriptClass = DomainSeriesScriptClass(template)
            unsafeAddScriptClass(scriptClass)
            return this
        }

        override fun addSources(sources: Collection<SourceCode>): BuilderImpl {
            addedSourceCode.addAll(sources)
            return this
        }

        override fun getEnumType(enumClass: Class<out Enum<*>>): EnumTypeImpl =
            typeFactory.getEnumType(enumClass)

        /**
         * Only the Java class is checked against the factory, so registering a second enum class
         * under an already-used fullName is not caught here.
         */
        override fun addEnumType(fullName: String, enumClass: Class<out Enum<*>>): BuilderImpl {
            val existingType = typeFactory.getEnumTypeOrNull(enumClass)
            if (existingType != null) {
                throw IllegalArgumentException("duplicate enum: $enumClass")
            }
            unsafeAddEnumType(EnumTypeImpl.of(fullName, enumClass))
            return this
        }

        override fun getClassType(aClass: Class<*>): ClassTypeImpl {
            return typeFactory.getClassType(aClass)
        }

        /**
         * The duplicate check is by Java class, the same as addEnumType; the shared tail goes
         * through unsafeAddClassType.
         */
        override fun addClassType(fullName: String, aClass: Class<*>): BuilderImpl {
            val existingType = typeFactory.getClassTypeOrNull(aClass)
            if (existingType != null) {
                throw IllegalArgumentException("duplicate class: $aClass")
            }
            unsafeAddClassType(ClassTypeImpl.of(fullName, aClass))
            return this
        }

        override fun addConstValue(fullName: String, value: Boolean): BuilderImpl {
            // Each addConstValue overload converts the value through the param value factory and
            // queues its const form.
            val constValue = paramValueFactory.createBool(value).valueAsConst
            unsafeAddScriptConst(fullName, constValue)
            return this
        }

        override fun addConstValue(fullName: String, value: Double): BuilderImpl {
            val constValue = paramValueFactory.createNum(value).valueAsConst
            unsafeAddScriptConst(fullName, constValue)
            return this
        }

        override fun addConstValue(fullName: String, value: Enum<*>): BuilderImpl {
            val constValue = paramValueFactory.createEnum(value).valueAsConst
            unsafeAddScriptConst(fullName, constValue)
            return this
        }

        override fun addConstValue(fullName: String, value: String): BuilderImpl {
            val constValue = paramValueFactory.createStr(value).valueAsConst
            unsafeAddScriptConst(fullName, constValue)
            return this
        }

        override fun addModuleToPrelude(moduleName: String): BuilderImpl {
            // An empty module name is ignored, so it never enters the prelude.
            if (moduleName != "") {
                preludeModuleNames += moduleName
            }
            return this
        }

        override fun addElementToPrelude(fullName: String): BuilderImpl {
            // Only qualified names are recorded; a name whose module part is empty is dropped
            // without an error.
            val (moduleName, _) = splitFullName(fullName)
            if (moduleName != "") {
                preludeElementFullNames += fullName
            }
            return this
        }

        override fun applyDefaultConfiguration(): BuilderImpl =
            applyDefaultConfigurationImpl(this)
    }

    /**
     * The module name is validated before any compiler work. The fresh ShellContext reuses the
     * same options, types, prelude and class loader, and compilation runs on a fork of
     * moduleContext.
     */
    private fun compileMainScript(sourceCode: SourceCode): ScriptClassImpl {
        validateModuleName(sourceCode.moduleName, sourceCode.region)

        val newShellContext = ShellContext(
            context.opts, context.typeFactory,
            context.prelude, context.scriptClassLoader
        )
        val moduleContextCompilation = moduleContext.forkCompilation()
        return compileMainScript(sourceCode, newShellContext, moduleContextCompilation)
    }

    /**
     * Every script from this shell shares the shell through its ScriptConfig.
     */
    private fun createScript(scriptClass: ScriptClassImpl): ScriptImpl {
        return ScriptImpl(ScriptConfig(this, scriptClass))
    }

    companion object {
        /**
         * The eight modules are applied in this fixed order. The basic classes are then added in
         * "std" for BOOL and NUM, and for STR with isObj set so that it also gets an equals class.
         */
        private fun applyDefaultConfigurationImpl(impl: ShellImpl.BuilderImpl): BuilderImpl {
            StdModule.applyConfiguration(impl)
            StdSeriesModule.applyConfiguration(impl)
            StdArrayModule.applyConfiguration(impl)
            MathModule.applyConfiguration(impl)
            MathSeriesModule.applyConfiguration(impl)
            MathSeriesTotalModule.applyConfiguration(impl)
            MathArrayModule.applyConfiguration(impl)
            UtilModule.applyConfiguration(impl)

            impl.unsafeAddScriptClasses(createBasicClassesForType(impl.typeFactory, "std", PrimType.BOOL))
            impl.unsafeAddScriptClasses(createBasicClassesForType(impl.typeFactory, "std", PrimType.NUM))
            impl.unsafeAddScriptClasses(createBasicClassesForType(impl.typeFactory, "std", PrimType.STR, true))
            return impl
        }

        internal fun createBasicClassesForType(
            types: ValueType.Factory,
            moduleName: String,
            type: ValueType,
            isObj: Boolean = false
        ): List<ScriptClassImpl> {
            // Only primitive and enum types qualify; for example, a class type registered with
            // addClassType throws here.
            if (!type.isPrim && !type.isEnum) {
                throw IllegalArgumentException("Type is not basic: $type")
            }
            // Five classes are added for every type. With isObj there are six, and a PrimType gets
            // four more array classes under "std.array". So STR yields 10, NUM and BOOL 9, and an
            // enum 6.
            val scriptClasses = mutableListOf(
                ShiftClass(moduleName, type),
                PrefetchScriptClass(moduleName, type),
                SeriesMetaScriptClass(moduleName, type),
                ToStringScriptClass(moduleName, type),
                ConcatScriptClass(moduleName, type)
            )
            if (isObj) {
                scriptClasses.add(GenericObjectEqualsClass(moduleName, type))
            }
            if (type is PrimType) {
                val stdArrModule = "std.array"
                scriptClasses.addAll(
                    listOf(
                        ArrayAccessor(stdArrModule, type),
                        ArrayIndexOf(stdArrModule, type),
                        ToArray(stdArrModule, type),
                        CountByPredicateInArrayScriptClass(types, stdArrModule, type)
                    )
                )
            }
            return scriptClasses
        }

        private fun compileMainScript(
            sourceCode: SourceCode,
            shellContext: ShellContext,
            moduleContextCompilation: ShellModuleContext.Compilation
        ): ScriptClassImpl {
            // The compiler chosen for the source discovers its element sources, and exactly one
            // must be found.
            val compiler = ScriptCompilers.findCompilerOrThrow(sourceCode)
            val elementSources = compiler.discover(sourceCode, shellContext.opts)

            val elemCompContext = ElementCompilationContext(shellContext, moduleContextCompilation)

            when (elementSources.size) {
                0 -> throw scriptException("main script was not found", sourceCode.region)
                1 -> {
                    val elemSource = elementSources.first()
                    // The module for the element's full name is created before compiling, so the
                    // element has a module to belong to.
                    moduleContextCompilation.getOrCreateModuleForElement(elemSource.fullName)
                    val r = compileElementSource(elemSource, elemCompContext)
                    // valueOrThrow turns an error report into an exception, which the public
                    // createScript catches as ScriptException.
                    return r.valueOrThrow
                }
                else -> {
                    throw scriptException("too many scripts", sourceCode.region)
                }
            }
        }

        private fun compileElementSource(
            elemSource: ElementSource,
            context: ElementCompilationContext
        ): Report<ScriptClassImpl> {
            val r = elemSource.compile(context)
            // valueOrThrow throws when the report carries no value; otherwise the result kind
            // decides the outcome.
            return when (val result = r.valueOrThrow) {
                is ElementSource.CompilationResult.Compiled -> {
                    val element = result.element
                    // A successfully compiled constant or type is refused, because only a script
                    // can be the main element.
                    if (element !is ShellElement.Script) {
                        val err = scriptError(element.region, "element is not a script")
                        return Report.ofErrors(listOf(err))
                    }
                    Report.ofValue(element.scriptClass)
                }
                is ElementSource.CompilationResult.Errored -> {
                    // The errors come from the outer report r, not from the result object.
                    Report.ofErrors(r.errors)
                }
                is ElementSource.CompilationResult.Pending -> {
                    // A pending result is raised as IllegalStateException rather than returned as
                    // a report, so the ScriptException catch in createScript does not intercept
                    // it.
                    val s = "main script must not be pending compilation;" +
                            " pending names: " + result.pendingFullNames
                    throw IllegalStateException(s)
                }
            }
        }
    }
}
