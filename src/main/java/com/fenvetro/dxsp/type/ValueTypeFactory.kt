/*
 * Keeps registries of enum and class types keyed by their Java class. Lookups check this factory
 * first and then walk up the parent chain, and the throwing getters wrap the nullable ones. Array
 * types are built fresh on each call and never registered.
 */
package com.fenvetro.dxsp.type

public class ValueTypeFactory(
    enums: Map<Class<out Enum<*>>, EnumTypeImpl> = emptyMap(),
    classes: Map<Class<*>, ClassTypeImpl> = emptyMap(),
    public val parent: ValueTypeFactory? = null,
) : ValueType.Factory {
    /**
     * The constructor maps are copied, so later additions never change the caller's maps.
     */
    private val enums = HashMap(enums)
    private val classes = HashMap(classes)

    override fun getEnumType(enumClass: Class<out Enum<*>>): EnumTypeImpl {
        return getEnumTypeOrNull(enumClass) ?: error("Enum-type is not found for enum class ${enumClass.name}")
    }

    override fun getEnumTypeOrNull(enumClass: Class<out Enum<*>>): EnumTypeImpl? {
        // A local entry shadows any parent entry for the same class.
        return enums[enumClass] ?: parent?.getEnumTypeOrNull(enumClass)
    }

    override fun getClassType(aClass: Class<*>): ClassTypeImpl {
        return getClassTypeOrNull(aClass) ?: error("Class-type is not found for class ${aClass.name}")
    }

    override fun getClassTypeOrNull(aClass: Class<*>): ClassTypeImpl? {
        return classes[aClass] ?: parent?.getClassTypeOrNull(aClass)
    }

    public fun createArrType(itemType: ValueType, size: Int): ArrType {
        // Zero is allowed; a negative size throws IllegalArgumentException.
        require(size >= 0) { "Array must have a non-negative size: $size" }
        return ArrTypeImpl(itemType, size)
    }

    override fun createArrType(itemType: ValueType): ArrType = ArrTypeImpl(itemType)

    public fun addEnumType(enumType: EnumTypeImpl) {
        // Re-adding the same enum class replaces the earlier entry.
        enums += enumType.enumClass to enumType
    }

    public fun addClassType(classType: ClassTypeImpl) {
        classes[classType.backingClass] = classType
    }

    /**
     * Only the direct parent's own maps are merged, and this factory's entries win on duplicate
     * keys. The copy has no parent.
     */
    public fun copyMergingWithParent(): ValueTypeFactory = ValueTypeFactory(
        enums = (parent?.enums.orEmpty()) + enums,
        classes = (parent?.classes.orEmpty()) + classes,
    )
}
