/*
 * Models a record type as an ordered list of fields, each with a position, value type, const flag
 * and optional name. The Builder numbers fields from zero in the order they are added, and returns
 * the shared EMPTY instance when none were added. The type name is built lazily from each field's
 * description. Lookup by name builds a name-to-field map on first use and reuses it afterwards.
 * Equality and hashing depend only on the field list.
 */
package com.fenvetro.dxsp.type

/**
 * Record type.
 */
class RecTypeImpl(
    override val fields: List<FieldImpl>
) : RecType {
    data class FieldImpl(
        val index: Int,
        val type: ValueType,
        val isConst: Boolean,
        override val name: String?
    ) : RecType.Field {
        internal fun makeDesc(): String = buildString {
            // A named const field of a non-function type reads as the name, ": ", "const " and
            // then the type name.
            if (name != null) append(name).append(": ")
            // function types are not marked as const
            if (isConst && !type.isFun) append("const ")
            append(type.typeName)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as FieldImpl

            if (index != other.index) return false
            if (type != other.type) return false
            if (isConst != other.isConst) return false
            if (name != other.name) return false

            return true
        }

        /**
         * Hashes the same four properties that equals compares, so equal fields always give equal
         * hashes.
         */
        override fun hashCode(): Int {
            var result = index
            result = 31 * result + type.hashCode()
            result = 31 * result + isConst.hashCode()
            result = 31 * result + (name?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = makeDesc()
    }

    val isEmpty: Boolean get() = fields.isEmpty()

    override val typeName: String by lazy {
        fields.joinToString(prefix = "(", postfix = ")") { it.makeDesc() }
    }

    // -------- Implementation of 'RecType' interface --------

    override fun getField(fieldIndex: Int) = fields[fieldIndex]

    /**
     * Fields without a name are left out of the map. If two fields share a name, the later one
     * overwrites the earlier.
     */
    override fun getField(fieldName: String): FieldImpl? {
        if (fields.isEmpty()) return null
        val fieldsByName = fieldsByName
        if (fieldsByName != null) return fieldsByName[fieldName]
        val m = HashMap<String, FieldImpl>(fields.size)
        fields.forEach { field ->
            field.name?.let { m[it] = field }
        }
        this.fieldsByName = m
        return m[fieldName]
    }

    private var fieldsByName: Map<String, FieldImpl>? = null

    // -------- Overridden standard functions --------

    override fun toString(): String = typeName

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RecTypeImpl

        // List equality compares fields pairwise in order, so the same fields in a different order
        // make unequal records.
        if (fields != other.fields) return false

        return true
    }

    override fun hashCode(): Int {
        return fields.hashCode()
    }

    // -------- Builder --------

    class Builder {
        private var fieldCounter = 0
        private val fields = ArrayList<FieldImpl>()

        constructor()

        /**
         * Copied fields go through addField, so their indices are reassigned from this builder's
         * counter.
         */
        constructor(recType: RecTypeImpl) : this() {
            recType.fields.forEach { field ->
                addField(
                    type = field.type,
                    isConst = field.isConst,
                    name = field.name
                )
            }
        }

        fun addField(
            type: ValueType,
            isConst: Boolean = false,
            name: String? = null
        ): Builder {
            val field = FieldImpl(
                index = fieldCounter++,
                type = type,
                isConst = isConst,
                name = name
            )
            fields += field
            return this
        }

        fun build(): RecTypeImpl {
            // Copying the list keeps later addField calls on this builder from changing a record
            // that was already built.
            return if (fieldCounter == 0) EMPTY else RecTypeImpl(ArrayList(fields))
        }
    }

    companion object {
        val EMPTY = RecTypeImpl(emptyList())
    }
}
