package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.BOXED_INTEGER_ASM_TYPE
import com.fenvetro.dxsp.IniClosure
import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmBox
import com.fenvetro.dxsp.asmCheckCast
import com.fenvetro.dxsp.asmDup
import com.fenvetro.dxsp.asmInvoke
import com.fenvetro.dxsp.asmLoadValue
import com.fenvetro.dxsp.asmNew
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.asmStaticInvoke
import com.fenvetro.dxsp.asmType
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.FunValue
import com.fenvetro.dxsp.dxscript.verify.ResolvedFunCall
import com.fenvetro.dxsp.source.SourceCodeRegion
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

public class ScriptClassBytecodeGenerator(
    private val fnRegion: SourceCodeRegion,
    private val fnSrcId: String?
) : KotlinAsmBasedCompiler() {
    private fun MethodWriterWrapper.loadSpecializedClosure(
        genCtx: GenCtx,
        resolvedFunCall: ResolvedFunCall,
        callSiteSymbol: Symbol?,
        argsExpr: DirExpr.Args<DirContext>,
        isUrc: Boolean
    ): Type {
        val argsExprToIndexMap = resolvedFunCall.indexArgs(argsExpr)
        val closureVar = loadClosure(genCtx, callSiteSymbol, resolvedFunCall)
        // When no argument is bound, the plain closure is returned and no map or region is built.
        if (argsExprToIndexMap.isEmpty()) return closureVar

        // the function region goes first, then a map of boxed arg index -> arg value
        asmLoadValue(genCtx.varReg)
        // Initial capacity equals the number of bound arguments, e.g. 3 for three entries.
        asmNew<HashMap<*, *>>(asmPusher(argsExprToIndexMap.size))
        argsExprToIndexMap.forEach { (argIndex, argExpr) ->
            asmDup()
            // Keys are boxed Integer indexes, e.g. argument 2 becomes Integer 2.
            asmBox(asmPusher(argIndex), BOXED_INTEGER_ASM_TYPE)
            visitExpr(genCtx, argExpr.expr, isUrc)
            // put returns the previous value, which is discarded so that only the map remains on
            // the stack after each entry.
            asmInvoke(asmType<HashMap<*, *>>(), methodPutObjObj, popResult = true)
        }

        // the closure takes the region and the args map and yields the specialized closure
        return asmInvoke(closureVar, IniClosure::withArgs)
    }

    private fun MethodWriterWrapper.loadClosure(
        genCtx: GenCtx,
        callSiteSymbol: Symbol?,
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
                // A global function's closure is read from a variable tied to this call site's
                // symbol.
                val depFunIniClosureVar = genCtx.getDepFunIniClosureVar(callSiteSymbol)
                asmLoadValue(depFunIniClosureVar)
            }
        }
    }

    /**
     * Builds a new Symbol from the name and a region that reuses the function's region and source
     * id variables where they match.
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

    private fun MethodWriterWrapper.loadNewRegion(r: SourceCodeRegion, fnRegionVar: MethodValue, fnSrcIdVar: MethodValue): Type {
        val srcId = r.sourceCodeId
        val regionBounds = r.bounds
        return when {
            // A region equal to the function's own region reuses the stored variable instead of
            // building a new object; this check runs before the source id and bounds checks.
            fnRegion == r -> asmLoadValue(fnRegionVar)
            srcId == null -> asmStaticInvoke<SourceCodeRegion>(SourceCodeRegion.Companion::unknown)
            // A region with a source id but no bounds covers the whole source.
            regionBounds == null -> asmStaticInvoke<SourceCodeRegion>(SourceCodeRegion.Companion::wholeSource, asmPusher(srcId))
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

    companion object {
        /**
         * Erased JVM signature of HashMap.put, used to call it with boxed keys and arbitrary
         * values.
         */
        private val methodPutObjObj = Method.getMethod("Object put(Object, Object)")
    }
}
