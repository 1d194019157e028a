package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.KotlinAsmBasedCompiler
import com.fenvetro.dxsp.MethodValue
import com.fenvetro.dxsp.MethodWriterWrapper
import com.fenvetro.dxsp.ScriptClassImpl
import com.fenvetro.dxsp.ScriptClassLoader
import com.fenvetro.dxsp.ScriptMetaImpl
import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.asmLoadArgs
import com.fenvetro.dxsp.asmPusher
import com.fenvetro.dxsp.dxscript.LiftedFun
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirExpr
import com.fenvetro.dxsp.dxscript.verify.Purity
import com.fenvetro.dxsp.funToMethod
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import java.nio.file.Path
import org.objectweb.asm.Type

/**
 * One instance builds the class for a single lifted function; the class loader's same-name counter
 * keeps class names unique across runs with the same function name.
 */
internal class ScriptClassBytecodeGenerator private constructor(
    private val scriptClassLoader: ScriptClassLoader,
    private val fn: LiftedFun,
    private val compileOutDir: Path,
    private val isPrefetchAlignMode: Boolean,
): KotlinAsmBasedCompiler() {
    //region details of compiled class

    /** Metadata of [fn] */
    private val fnMeta: ScriptMetaImpl = fn.meta

    /** Source region of [fn] */
    private val fnRegion: SourceCodeRegion = fnMeta.region

    /** Source code id of [fnRegion] */
    private val fnSrcId: String = fnRegion.getSourceCodeId()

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

    /**
     * Generate code to load new SourceCodeRegion instance onto stack, and return it's type (not check-cast).
     */
    private fun MethodWriterWrapper.loadNewRegion(
        uriPusher: MethodValue,
        regionBounds: SourceCodeRegion.Bounds,
    ): Type {
        // This local fn shadows the class property fn within this method.
        val fn = SourceCodeRegion.Companion::loadNewRegion
        val args = arrayOf<MethodValue>(
            uriPusher,
            asmPusher(regionBounds.beginLine),
            asmPusher(regionBounds.beginChar),
            asmPusher(regionBounds.endLine),
            asmPusher(regionBounds.endChar),
        )

        // The returned type is taken from the reflected method's declared return type, so callers
        // get exactly what the static call leaves on the stack, with no check-cast.
        val method = fn.funToMethod()
        val type = method.returnType

        // Arguments are pushed in the order of args (uri, begin line, begin char, end line, end
        // char), which must match the parameter order of SourceCodeRegion.loadNewRegion.
        asmLoadArgs(args)
        // The owner type is SourceCodeRegion itself, so the companion function is invoked as a
        // static method on that class.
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

    private fun Purity.isResolvedPure(): Boolean =
        when (this) {
            Purity.Pure -> true
            Purity.Impure -> false

            is Purity.Depends -> {
                // A Depends purity counts as pure only when every parameter it depends on is const
                // in this function's type; an empty list yields true, since all() over no elements
                // is true.
                autoPurityParams.all { paramName ->
                    val param = fnType.getParam(paramName) ?: error("missing param with name: $paramName")
                    param.isConst
                }
            }
        }

    //endregion

}
