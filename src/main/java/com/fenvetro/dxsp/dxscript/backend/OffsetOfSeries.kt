/*
 * Exposes the Series offset as a function value that reads it from its single argument.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal object OffsetOfSeries : (Series) -> Int by Series::offset
