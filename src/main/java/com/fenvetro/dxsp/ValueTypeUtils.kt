/*
 * Compares and merges value types: unifyTypes finds a common type for two types, and typesAreEqual
 * tests strict structural equality. Both dispatch on the pair of type kinds and recurse into array
 * items, function parameters and results, and record fields. The private unify helpers call the
 * equality predicates first as a shortcut, returning the first argument unchanged when the types
 * are already equal. Function parameters and record fields are matched by position, not by name
 * lookup.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ArrTypeImpl
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunTypeImpl
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecTypeImpl
import com.fenvetro.dxsp.type.ValueType

// ---- type error messages ----

fun makeTypeErrorMsg(expected: ValueType, actual: ValueType): String =
    "type mismatch:\n\texpected: ${expected.typeName}\n\tactual: ${actual.typeName}"


// ---- type unification ----

fun unifyKind(k1: FunKind, k2: FunKind): FunKind =
    when (k1) {
        // TICKER dominates, PURE yields the other kind, and LIGHT yields LIGHT unless the other is
        // TICKER; for example, LIGHT with PURE gives LIGHT and PURE with TICKER gives TICKER.
        FunKind.TICKER -> FunKind.TICKER
        FunKind.PURE -> k2
        FunKind.LIGHT -> if (k2 == FunKind.TICKER) FunKind.TICKER else FunKind.LIGHT
    }

private fun unifyFun(t1: FunTypeImpl, t2: FunTypeImpl): FunTypeImpl? {
    if (funTypesAreEqual(t1, t2)) {
        return t1
    }
    val kind = unifyKind(t1.kind, t2.kind)
    val ps1 = t1.params
    val ps2 = t2.params
    // The extra params of the longer list, whichever it is, must all be optional.
    val psLonger = if (ps1.size < ps2.size) ps2 else ps1
    // With 2 params in t1 and 3 in t2, only t2's param at index 2 is checked here, and it must be
    // optional for unification to go on.
    for (i in Math.min(ps1.size, ps2.size) until psLonger.size) {
        val trailingParam = psLonger[i] // param from the longer list
        if (!trailingParam.isOptional) {
            return null
        }
    }
    val builder = FunTypeImpl.Builder(kind)
    // Only the shared prefix of parameters goes into the result, so optional trailing params from
    // the longer list are dropped.
    for (i in 0 until Math.min(ps1.size, ps2.size)) {
        val p1 = ps1[i]
        val p2 = ps2[i]
        val pt = unifyTypes(p1.type, p2.type)
            ?: return null
        // Only p1's name is tested: when it is null, any name in p2 is accepted and the result
        // param is unnamed.
        if (p1.name != null && p1.name != p2.name)
            return null
        // A param is const in the result if either side is const, but optional only if both sides
        // are.
        val isConst = p1.isConst || p2.isConst // disjunction of isConst
        val isOptional = p1.isOptional && p2.isOptional // conjunction of isOptional
        builder.addParam(pt, isConst, isOptional, p1.name)
    }
    // The result types must unify as well, or the whole function unification fails.
    val rt = unifyTypes(t1.resultType, t2.resultType)
    if (rt != null) {
        return builder.setResult(rt).build()
    }
    return null
}

private fun unifyRec(t1: RecTypeImpl, t2: RecTypeImpl): RecTypeImpl? {
    if (recTypesAreEqual(t1, t2)) {
        return t1
    }
    val fs1 = t1.fields
    val fs2 = t2.fields
    // no trailing elements
    if (fs1.size != fs2.size) {
        return null
    }
    val builder = RecTypeImpl.Builder()
    for (i in 0 until Math.min(fs1.size, fs2.size)) {
        val f1 = fs1[i]
        val f2 = fs2[i]
        val ft = unifyTypes(f1.type, f2.type)
            ?: return null
        val isConst = f1.isConst || f2.isConst // disjunction of isConst
        builder.addField(ft, isConst, f1.name)
    }
    return builder.build()
}

private fun unifyArr(t1: ArrTypeImpl, t2: ArrTypeImpl): ArrTypeImpl? {
    val itemType = unifyTypes(t1.itemType, t2.itemType)
    if (itemType != null) {
        // Sized arrays unify to the smaller size, so sizes 3 and 5 give an array of size 3.
        return if (t1.hasSize && t2.hasSize) {
            ArrTypeImpl(itemType, Math.min(t1.size, t2.size))
        } else {
            ArrTypeImpl(itemType)
        } // if either array has no size, the result has no size
    }
    return null
}

/**
 * Finds the common type of the given types, or null if they cannot be unified.
 * If null is an argument of the given types, null is returned.
 */
fun unifyTypes(t1: ValueType?, t2: ValueType?): ValueType? {
    // A null argument on either side makes unification fail rather than throw.
    if (t1 == null || t2 == null) {
        return null
    }
    if (t1 is PrimType && t2 is PrimType) {
        return if (t1 == t2) t1 else null
    } else if (t1 is EnumType && t2 is EnumType) {
        // Enums unify only when typesAreEqual finds the same enumClass.
        return if (typesAreEqual(t1, t2)) t1 else null
    } else if (t1 is ArrTypeImpl && t2 is ArrTypeImpl) {
        return unifyArr(t1, t2)
    } else if (t1 is FunTypeImpl && t2 is FunTypeImpl) {
        return unifyFun(t1, t2)
    } else if (t1 is RecTypeImpl && t2 is RecTypeImpl) {
        return unifyRec(t1, t2)
    } else if (t1.isAny && t2.isAny) {
        return t1
    } else if (t1 is ClassType && t2 is ClassType) {
        return unifyClassTypes(t1, t2)
    }
    return null
}

/**
 * Class types unify only when they share the same backing class, and t1 is returned.
 */
fun unifyClassTypes(t1: ClassType, t2: ClassType): ValueType? =
    if (t1.backingClass == t2.backingClass) t1 else null


// ---- strict equality predicate for types ----

private fun funTypesAreEqual(t1: FunTypeImpl, t2: FunTypeImpl): Boolean {
    if (t1 === t2) {
        return true
    }
    if (t1.kind != t2.kind) {
        return false
    }
    val ps1 = t1.params
    val ps2 = t2.params
    if (ps1.size != ps2.size) {
        return false
    }
    for (i in 0 until Math.min(ps1.size, ps2.size)) {
        val p1 = ps1[i]
        val p2 = ps2[i]
        if (p1.name != p2.name) {
            return false
        }
        // xor is true when the flags differ, so any mismatch in const or optional makes the types
        // unequal.
        if (p1.isConst xor p2.isConst) {
            return false
        }
        if (p1.isOptional xor p2.isOptional) {
            return false
        }
        if (!typesAreEqual(p1.type, p2.type)) {
            return false
        }
    }
    return typesAreEqual(t1.resultType, t2.resultType)
}

private fun recTypesAreEqual(t1: RecTypeImpl, t2: RecTypeImpl): Boolean {
    if (t1 === t2) {
        return true
    }
    val fs1 = t1.fields
    val fs2 = t2.fields
    if (fs1.size != fs2.size) {
        return false
    }
    for (i in 0 until Math.min(fs1.size, fs2.size)) {
        val f1 = fs1[i]
        val f2 = fs2[i]
        if (f1.name != f2.name) {
            return false
        }
        if (f1.isConst xor f2.isConst) {
            return false
        }
        if (!typesAreEqual(f1.type, f2.type)) {
            return false
        }
    }
    return true
}

fun typesAreEqual(t1: ValueType?, t2: ValueType?): Boolean {
    // Null is never equal to anything, including another null.
    if (t1 == null || t2 == null) {
        return false
    }
    if (t1 is PrimType && t2 is PrimType) {
        return t1 == t2
    } else if (t1 is EnumType && t2 is EnumType) {
        return t1.enumClass == t2.enumClass
    } else if (t1 is ArrTypeImpl && t2 is ArrTypeImpl) {
        // Equality also requires the same size, so arrays of sizes 3 and 5 are unequal even though
        // unifyArr merges them.
        return typesAreEqual(t1.itemType, t2.itemType) && t1.size == t2.size
    } else if (t1 is FunTypeImpl && t2 is FunTypeImpl) {
        return funTypesAreEqual(t1, t2)
    } else if (t1 is RecTypeImpl && t2 is RecTypeImpl) {
        return recTypesAreEqual(t1, t2)
    } else if (t1.isAny && t2.isAny) {
        return true
    } else if (t1 is ClassType && t2 is ClassType) {
        return t1.backingClass == t2.backingClass
    }
    return false
}


// ---- helpers for accessing and building types ----

inline fun FunTypeImpl.get(name: String): FunTypeImpl.AbstractParam? = this.getParam(name)

/**
 * These accessors only delegate to getParam and getField; the name forms return null where a
 * lookup can fail.
 */
inline fun FunTypeImpl.get(index: Int): FunTypeImpl.AbstractParam = this.getParam(index)

inline fun RecTypeImpl.get(name: String): RecTypeImpl.FieldImpl? = this.getField(name)

inline fun RecTypeImpl.get(index: Int): RecTypeImpl.FieldImpl = this.getField(index)

/**
 * Each pair is (name, type), added in order as a non-const, non-optional param; the kind defaults
 * to TICKER.
 */
fun buildFunType(
    vararg params: Pair<String, ValueType>,
    result: ValueType,
    kind: FunKind = FunKind.TICKER
): FunTypeImpl {
    val b = FunTypeImpl.Builder(kind).setResult(result)
    params.forEach { b.addParam(it.second, false, false, it.first) }
    return b.build()
}
