package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.IniRec.Builder
import com.fenvetro.dxsp.MethodValue.Local
import com.fenvetro.dxsp.MethodValue.Pusher
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptInitContext
import com.fenvetro.dxsp.ScriptInstanceBuilder
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.AsmBasedCompiler
import com.fenvetro.dxsp.asmParam
import com.fenvetro.dxsp.asmVar
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmFieldSet
import com.fenvetro.dxsp.asmReturnValueFromStack
import com.fenvetro.dxsp.dxscript.backend.ScriptClassBytecodeGenerator.GenCtx
import com.fenvetro.dxsp.dxscript.backend.ScriptClassBytecodeGenerator.ValueInfo

import java.util.HashSet
import kotlin.jvm.internal.Ref

import org.objectweb.asm.Type

/**
 * Emits the body of the generated override: it reads the context values into locals, builds
 * dependency closures and the computation instance, runs the function statements, then returns a
 * built script instance whose result is the function output.
 */
internal class ScriptClassOverride(val parent: ScriptClassImplWriter) : (MethodWriterWrapper) -> Unit {
    /**
     * Order matters. Locals for the ctx values, the dependency closures and the computation
     * instance are stored before any statement is generated, because GenCtx hands them to the
     * body. After that, exactly one result value is pushed for setResult. Outputs or attributes
     * whose value info is not ValueInfo.Value are left out of their record.
     */
    override fun invoke(asmOverride: MethodWriterWrapper) = with(asmOverride) {
        // For the first step extract common values & assign to variables
        val ctx = asmOverride.asmParam("ctx")
        // Kept in a local and later copied into the computation instance's field, before the
        // statements are generated.
        val funCtxVar =
            asmOverride.asmVar(asmOverride.asmInvoke(ctx, FunCtxGetter), "\$funCtx")
        // Passed to GenCtx so statement code loads it from the local and does not call the getter
        // on ctx again.
        val initVar =
            asmOverride.asmVar(asmOverride.asmInvoke(ctx, InitGetter), "\$init")
        // The declaration region feeds the source id below, serves as the second IniClosure
        // constructor argument and is handed to every DepValueLoader.
        val regionVar =
            asmOverride.asmVar(asmOverride.asmInvoke(ctx, DeclarationRegionGetter), "\$declRegion")
        // Reads from regionVar, so it has to come after that local.
        val srcIdVar =
            asmOverride.asmVar(asmOverride.asmInvoke(regionVar, SourceCodeIdGetter), "\$srcId")
        // asmNew emits the allocation, so every run of the generated method gets a new set, shared
        // by all statements through GenCtx.
        val commonDeps =
            asmOverride.asmVar(asmOverride.asmNew(HashSet::class.java), "\$commonDeps")

        // Loading dependency functions map & storing to variable
        val depsVar = asmOverride.asmVar(
            asmOverride.asmInvoke(asmOverride.asmThisPusher, DepFunByUseSymbolGetter),
            "\$depFunByUseSymbol"
        )

        // create closure variable for every dependency
        val depCounter = Ref.IntRef()
        // depCounter is bumped while a name is built, before asmNew runs the lazy pusher, so any
        // read of it inside DepValueLoader sees the value after the increment. Names get suffixes
        // 0, 1, 2 in iteration order. With no dependencies the map stays empty and no closure is
        // created.
        val depIniClosureVarByUseSymbol = linkedMapOf<Symbol, Local>()
        // Iteration order of depFunByUseSymbol fixes the numeric suffix of each helper name;
        // the linked map keeps that same order for the body generator.
        parent.generator.fn.depFunByUseSymbol.forEach { (useSymbol, _) ->
            // Runs lazily when the IniClosure constructor arguments are pushed.
            val funClassPusher =
                Pusher(DepValueLoader(useSymbol, this@ScriptClassOverride, asmOverride, depsVar, regionVar, srcIdVar, depCounter))
            // create dependency local helper variable
            val name = "\$dep\$${AsmBasedCompiler.javify(useSymbol.name)}\$${depCounter.element++}"
            // One IniClosure per use symbol, built once up front and shared by every statement
            // that references that dependency.
            depIniClosureVarByUseSymbol[useSymbol] =
                asmOverride.asmVar(
                    asmOverride.asmNew(IniClosure::class.java, funClassPusher, regionVar),
                    name
                )
        }

        // Create [cmpInstance] helper variable with no-arg constructor and set its function context field
        // Variable is used later by body generation
        val cmpInstanceVar =
            asmOverride.asmVar(
                asmOverride.asmNew(Type.getType('L' + parent.cmpClassName.replace('.', '/') + ';')),
                "\$comp"
            )
        // The function context must be stored before any statement is generated, because body code
        // reads it through the computation instance.
        asmOverride.asmFieldSet(cmpInstanceVar, parent.funCtxFieldName, funCtxVar)

        // create generation context for body
        val genCtx =
            GenCtx(
                ctx,
                initVar,
                regionVar,
                srcIdVar,
                commonDeps,
                cmpInstanceVar,
                depIniClosureVarByUseSymbol,
                parent.genCmpCtx
            )
        // fill body by fun statements
        parent.generator.fn.statements.forEach {
            // Statements are emitted in declaration order so locals they define exist before the
            // output collection below loads them.
            with(parent.generator) { asmOverride.visitStmt(genCtx, it, false) }
        }

        // Part below is responsible for creating script instance and its result (output values)
        // create instance builder and add computation instance to it
        val builder =
            asmOverride.asmNew(ScriptInstanceBuilder::class.java)
                .asmInvoke(ScriptInstanceBuilder::add, Pusher(ComputationCaster(asmOverride, cmpInstanceVar)))

        // search default out variable  and write it as result
        val defaultOutDefSymbol = parent.generator.fn.defaultOutputDefSymbol
        // Exactly one value reaches the stack for setResult below: either the default output's
        // value, or the built record of all outputs. The default output wins; when it is set, the
        // other output and attribute symbols are not written here.
        if (defaultOutDefSymbol != null) {
            // Only ValueInfo.Value leaves anything on the stack; for any other kind nothing is
            // loaded, so setResult would lack its argument.
            when (val outVarInfo = parent.generator.getValueInfo(defaultOutDefSymbol)) {
                is ValueInfo.Value -> asmOverride.asmLoadValue(outVarInfo.funValueVar)
            }
            // default output variable not specified -> create IniRec for all output variables
        } else {
            // create IniRec builder and loading it into stack
            var resultRecBuilder =
                asmOverride.asmInvoke(genCtx.paramCtx, ScriptInitContext::createResultRecBuilder)

            // for all output variables write its definition to record
            parent.generator.fn.outputDefSymbols.forEach { outputDefSymbol ->
                when (val outVarInfo = parent.generator.getValueInfo(outputDefSymbol)) {
                    is ValueInfo.Value -> {
                        // write LDC name of output variable and loads its value
                        resultRecBuilder =
                            asmOverride.asmInvoke(
                                resultRecBuilder,
                                Builder::addField,
                                asmOverride.asmPusher(outputDefSymbol.name),
                                outVarInfo.funValueVar
                            )
                    }
                }
            }

            // for attributes in function we should create a separate record with attributes and "attributes" name
            if (!parent.generator.fn.attributeDefSymbols.isEmpty()) {
                // pusher for lazy record builder execution
                val attrPusher =
                    Pusher {
                        // create record
                        var attrRecBuilder =
                            asmOverride.asmInvoke(
                                genCtx.paramCtx,
                                ScriptInitContext::createAttributesRecBuilder
                            )
                        // for all attribute variables write its definition to record
                        parent.generator.fn.attributeDefSymbols.forEach { attrDefSymbol ->
                            when (val attrVarInfo = parent.generator.getValueInfo(attrDefSymbol)) {
                                is ValueInfo.Value -> {
                                    // write LDC name of attribute variable and loads its value
                                    attrRecBuilder =
                                        asmOverride.asmInvoke(
                                            attrRecBuilder,
                                            Builder::addField,
                                            asmOverride.asmPusher(attrDefSymbol.name),
                                            attrVarInfo.funValueVar
                                        )
                                }
                            }
                        }
                        // Leaves the finished attributes record on the stack as the value for the
                        // "attributes" field.
                        asmOverride.asmInvoke(attrRecBuilder, Builder::build)
                    }
                // The nested record is added after all plain outputs, so an output literally named
                // "attributes" would share the name with it in the same record.
                resultRecBuilder =
                    asmOverride.asmInvoke(
                        resultRecBuilder,
                        Builder::addField,
                        asmOverride.asmPusher("attributes"),
                        attrPusher
                    )
            }
            // build result record
            asmOverride.asmInvoke(resultRecBuilder, Builder::build)
        }

        // assign function definition to result builder
        builder.asmInvoke(ScriptInstanceBuilder::setResult)
            // build result
            .asmInvoke(ScriptInstanceBuilder::build)
            // return result
            .asmReturnValueFromStack()
    }
}
