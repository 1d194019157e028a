/*
 * Provides helpers for the verification phase: converting between nullable values and Pendable
 * results, and typed accessors that store and fetch TypeInfo, ResolvedValue, ResolvedFunCall and
 * VerifiedBlock in a DirContext, each under its class's Key. Each non-null getter calls error when
 * nothing is stored, so it must be read only after an earlier step set the value; the OrNull
 * getters return null instead. Both properties of a pair set the same key.
 */
package com.fenvetro.dxsp.dxscript.verify

import com.fenvetro.dxsp.Symbol
import com.fenvetro.dxsp.dxscript.dir.DirContext
import com.fenvetro.dxsp.dxscript.dir.DirType
import com.fenvetro.dxsp.dxscript.verify.Pendable.Pending
import com.fenvetro.dxsp.dxscript.verify.Pendable.Value
import com.fenvetro.dxsp.scriptError
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.ValueType

/**
 * Defaults take the symbol's own name and region; pass others to report a different spelling or
 * location.
 */
fun Symbol.toUnresolvedRefError(name: String = this.name, region: SourceCodeRegion = this.region) =
    scriptError(region, "unresolved reference: $name")


/**
 * A Pending result keeps its pendingFullNames and transform is never called; only a Value is
 * transformed.
 */
inline fun <T, R> Pendable<T>.map(transform: (T) -> R): Pendable<R> = when (this) {
    is Pending -> Pending(pendingFullNames)
    is Value -> Value(transform(value))
}

val <T> Pendable<T>.valueOrNull: T? get() = when (this) {
    is Pending -> null
    is Value -> value
}

/**
 * Null becomes Pending() with its default arguments; any other value is wrapped as Value.
 */
fun <T : Any> T?.toNullablePendable(): Pendable<T> = if (this == null) Pending() else Value(this)


// todo: this is error-prone if some compile stage adds type to the context 
//       that is different from type-check/verify phases scope. As an alternative, can introduce
//       special type-check context that has this extension property
var DirContext.type: TypeInfo
    get() {
        return typeOrNull ?: error("TypeInfo value is not available")
    }
    set(type) {
        set(TypeInfo.Key, type)
    }

var DirContext.typeOrNull: TypeInfo?
    get() {
        return get(TypeInfo.Key)
    }
    set(type) {
        set(TypeInfo.Key, type)
    }

// todo: ditto
val DirType<DirContext>.typeTypeOrNull: TypeType?
    get() {
        // No stored TypeInfo yields null, while a stored type that is not a TypeType fails the
        // check below with IllegalStateException.
        val type: ValueType = a.typeOrNull?.valueType ?: return null
        check(type is TypeType) { "expected TypeType, got $type" }
        return type
    }

var DirContext.resolvedValue: ResolvedValue
    get() {
        return resolvedValueOrNull ?: error("ResolvedValue value is not available")
    }
    set(value) {
        set(ResolvedValue.Key, value)
    }

var DirContext.resolvedValueOrNull: ResolvedValue?
    get() {
        return get(ResolvedValue.Key)
    }
    set(value) {
        set(ResolvedValue.Key, value)
    }

var DirContext.resolvedFunCall: ResolvedFunCall
    get() {
        return resolvedFunCallOrNull ?: error("ResolvedFun value is not available")
    }
    set(value) {
        set(ResolvedFunCall.Key, value)
    }

var DirContext.resolvedFunCallOrNull: ResolvedFunCall?
    get() {
        return get(ResolvedFunCall.Key)
    }
    set(value) {
        set(ResolvedFunCall.Key, value)
    }

var DirContext.verifiedBlock: VerifiedBlock
    get() {
        return verifiedBlockOrNull ?: error("VerifiedBlock value is not available")
    }
    set(value) {
        set(VerifiedBlock.Key, value)
    }

var DirContext.verifiedBlockOrNull: VerifiedBlock?
    get() {
        return get(VerifiedBlock.Key)
    }
    set(value) {
        set(VerifiedBlock.Key, value)
    }

/**
 * A type for which none of these seven flags holds is not assignable.
 */
val ValueType.isAssignable: Boolean get() =
    isPrim ||
    isEnum ||
    isClass ||
    isRec ||
    isFun ||
    isAny ||
    isArr
