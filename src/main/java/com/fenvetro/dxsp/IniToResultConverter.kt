/*
 * Turns an initialization value into a tree of result records. A record becomes a named node whose
 * children are its fields. Any other value is first turned into a series by the script init and
 * becomes a leaf that carries its prefetch settings and its matching domain series.
 */
package com.fenvetro.dxsp

internal class IniToResultConverter(
    private val init: ScriptInit,
    private val maxPrefetchWithOffset: Int,
    private val enableNegativeOffset: Boolean,
) {

    fun convert(value: IniValue): AbstractResultRecord =
        when(value) {
            is IniRec -> convertIniToResultRecord("", value)
            else -> convertIniToResultSeries("", init.toSeries(value))
        }

    private fun convertIniToResultRecord(name: String, rec: IniRec): ResultRecordImpl {
        val fields = ArrayList<AbstractResultRecord>()
        for ((fieldName, fieldValue) in rec.fields) {
            // Nested names are dotted paths: field b inside field a of the root gives "a.b", and
            // the root itself has an empty name.
            val fullFieldName = if (name.isEmpty()) fieldName else "$name.$fieldName"
            val record = when(fieldValue) {
                is IniRec -> convertIniToResultRecord(fullFieldName, fieldValue)
                else -> convertIniToResultSeries(fullFieldName, init.toSeries(fieldValue))
            }
            fields.add(record)
        }
        return ResultRecordImpl(name, rec.type, fields)
    }

    private fun convertIniToResultSeries(name: String, series: Series): ResultSeriesImpl {
        if (!enableNegativeOffset && series.offset < 0) {
            throw series.region.scriptException("results with negative offsets are not allowed, but offset is ${series.offset} for this series")
        }
        // Asks the series to hold at least offset + 1 values, so offset 2 needs size 3.
        if (series.offset >= 0) {
            series.ensureSize(series.offset + 1)
        }
        val prefetchWithOffset: Int
        val prefetchAligningOffset: Int
        // With alignment, every series shares the maximum prefetch and keeps its offset for
        // aligning. Otherwise its prefetch is its own prefetch plus offset, so 5 + 2 gives 7, with
        // an aligning offset of 0.
        if (init.enablePrefetchAlign) {
            prefetchWithOffset = maxPrefetchWithOffset
            prefetchAligningOffset = series.offset
        } else {
            prefetchWithOffset = series.prefetch + series.offset
            prefetchAligningOffset = 0
        }
        return ResultSeriesImpl(
            name,
            series,
            prefetchWithOffset,
            prefetchAligningOffset,
            init.funCtx,
            init.domainSeriesStore.findBySeriesId(series.id)
        )
    }
}
