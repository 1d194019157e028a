/*
 * Exposes Series' offset member as an unbound reference taking the series as receiver.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series

internal val SeriesOffsetGetter = Series::offset;
