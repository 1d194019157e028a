/*
 * Exposes RuntimeSeries' computeBarrier member as an unbound reference taking the series as
 * receiver.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.ji.RuntimeSeries

internal val SeriesComputeBarrierGetter = RuntimeSeries::computeBarrier;
