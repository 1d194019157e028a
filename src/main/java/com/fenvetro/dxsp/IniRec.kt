/*
 * Holds a record value used at initialization time as an ordered map from field name to field
 * value, and counts as constant or initialized only when every field is. The nested builder
 * collects fields while building a matching record type in parallel. Its build step compares that
 * type with the declared one before creating the record.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.type.RecTypeImpl

data class IniRec(
    override val type: RecTypeImpl,
    override val region: SourceCodeRegion,
    val fields: LinkedHashMap<String, IniValue>
) : IniValue() {
    override val isConst: Boolean
        get() = fields.values.all { it.isConst }

    override val isInitialized: Boolean
        get() = fields.values.all { it.isInitialized }

    /**
     * Forking copies the field map in the same key order and forks each field value with the same
     * context.
     */
    override fun fork(forkContext: ForkContextImpl): IniValue =
        IniRec(type, region, fields.mapValuesTo(LinkedHashMap(fields.size)) { it.value.fork(forkContext) })

    fun getField(fieldName: String): IniValue? =
        fields[fieldName]

    class Builder(private val type: RecTypeImpl, private val region: SourceCodeRegion) {
        private val checkType = RecTypeImpl.Builder()
        private val fields = LinkedHashMap<String, IniValue>()

        fun addField(name: String, value: IniValue): Builder {
            fields[name] = value
            checkType.addField(value.type, name = name)
            return this
        }

        fun build(): IniRec {
            val checkType = checkType.build()
            if (!typesAreEqual(type, checkType))
                throw region.scriptException("record value does not match own type: ${makeTypeErrorMsg(type, checkType)}")
            return IniRec(type, region, LinkedHashMap(fields))
        }
    }
}
