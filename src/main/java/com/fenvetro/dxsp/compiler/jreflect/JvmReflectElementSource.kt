package com.fenvetro.dxsp.compiler.jreflect

import com.fenvetro.dxsp.ElementCompilationContext
import com.fenvetro.dxsp.ElementSource
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodParam
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.ScriptBackingMethod
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.ShellElement
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmClassWriter
import com.fenvetro.dxsp.asmConstructor
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import java.nio.file.Path
import org.objectweb.asm.Type

// Source wrapper that compiles a reflect meta either as a class or as a method; the nested
// compiler generates and loads the script class.
class JvmReflectElementSource(private val reflectMeta: ReflectMeta) : ElementSource {
    /**
     * Initialized eagerly from fullName and scriptMeta, which are getters over reflectMeta, so it
     * reads the constructor parameter rather than uninitialized backing fields.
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
     * The when covers both meta kinds, so adding a new ReflectMeta subtype forces a branch here.
     */
    override fun compile(context: ElementCompilationContext): Report<ElementSource.CompilationResult> =
        when (reflectMeta) {
            is ReflectMeta.ForClass -> compileFromClass(reflectMeta, context)
            is ReflectMeta.ForMethod -> compileFromMethod(reflectMeta, context)
        }

    private fun compileFromMethod(
        reflectMeta: ReflectMeta.ForMethod,
        context: ElementCompilationContext
    ): Report<ElementSource.CompilationResult> {
        val compiler = JvmReflectCompilerImpl(context)

        // With process forking on, the method is turned into generated class source and compiled
        // through the ordinary uncompiled path, so its report may carry compile problems;
        // otherwise it is translated in-process and always reported as compiled.
        return if (context.opts.enableProcessForking) {
            val jvmClass = compiler.genForkableComputationClassForMethod(reflectMeta)
            val classElemSource = UncompiledElementSource(JvmClassSourceCode.of(jvmClass))
            classElemSource.compile(context)
        } else {
            val scriptClass = compiler.translate(reflectMeta)
            Report.ofValue(ElementSource.CompilationResult.Compiled(ShellElement.Script(scriptClass)))
        }
    }

    private fun compileFromClass(reflectMeta: ReflectMeta.ForClass,
                                 context: ElementCompilationContext
    ): Report<ElementSource.CompilationResult> {
        val scriptClass = JvmReflectCompilerImpl(context).translate(reflectMeta)
        return Report.ofValue(ElementSource.CompilationResult.Compiled(ShellElement.Script(scriptClass)))
    }

    private class JvmReflectCompilerImpl(private val context: ElementCompilationContext) : KotlinAsmBasedCompiler() {
        private val scriptClassLoader: ScriptClassLoader = context.scriptClassLoader
        private val compileOutDir: Path = context.opts.compileOutDir

        fun translate(srcMeta: ReflectMeta): ScriptClassImpl {
            val javishName = srcMeta.javishName
            // The per-name counter gives each translation of the same javishName a distinct
            // suffix, so reloading a meta never collides with a class already defined in the
            // script class loader; e.g. a second translation of "foo" yields "foo_2" if the
            // counter starts at 1.
            val classNumber = context.scriptClassLoader.incrementAndGetSameNameClassCount(javishName)
            val finalName = "${javishName}_$classNumber"
            val funClass = gen(srcMeta, finalName)

            // The reflective constructor lookup must match the parameter list emitted by gen for
            // the same meta kind; changing one side without the other fails at runtime with
            // NoSuchMethodException.
            return when (srcMeta) {
                is ReflectMeta.ForClass ->
                    funClass.getConstructor(ScriptMetaImpl::class.java).newInstance(srcMeta.scriptMeta)

                is ReflectMeta.ForMethod ->
                    funClass.getConstructor(ScriptMetaImpl::class.java, ScriptBackingMethod::class.java)
                        .newInstance(srcMeta.scriptMeta, ScriptBackingMethod(srcMeta))
            }
        }


        private fun gen(srcMeta: ReflectMeta, javishFunName: String): Class<out ScriptClassImpl> {
            val funClassBinaryName = ScriptClassImpl::class.java.name
            // The generated class is named after ScriptClassImpl plus the numbered suffix, e.g.
            // "…ScriptClassImpl_foo_1", which places it in the same package as its superclass.
            val newClassName = "${funClassBinaryName}_" + javishFunName
            return asmClassWriter(
                classLoader = scriptClassLoader,
                className = newClassName,
                superKlass = ScriptClassImpl::class,
                compileOutDir = compileOutDir
            ) {
                val paramInfo = "meta"

                when (srcMeta) {
                    is ReflectMeta.ForClass -> {
                        asmConstructor(
                            arrayOf(MethodParam(paramInfo, Type.getType(ScriptMetaImpl::class.java)))
                        ) {
                            // hands the meta parameter on to the ScriptClassImpl constructor
                            invokeSuperConstructor(paramInfo)
                        }
                        genMethodsForClass(srcMeta)
                    }

                    is ReflectMeta.ForMethod -> {
                        val paramBackingMethod = "backingMethod"
                        asmConstructor(
                            arrayOf(
                                MethodParam(paramInfo, Type.getType(ScriptMetaImpl::class.java)),
                                MethodParam(paramBackingMethod, Type.getType(ScriptBackingMethod::class.java))
                            )
                        ) {
                            // hands the meta and backing method parameters on to the ScriptClassImpl constructor
                            invokeSuperConstructor(paramInfo, paramBackingMethod)
                        }

                        // internal (slash-separated) form of the generated class name
                        val newClassInternalName = newClassName.replace('.', '/')
                        // The lambda compute methods need the generated class's own internal name
                        // to refer to themselves.
                        genMethodsForLambdaCompute(srcMeta, newClassInternalName)
                    }
                }
            }.loadSelf()
        }

    }
}
