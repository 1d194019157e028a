/*
 * Exposes the mutable Series.isInitialized flag as a property reference that can both read and set
 * it.
 */
package com.fenvetro.dxsp.dxscript.backend

import com.fenvetro.dxsp.Series
import kotlin.reflect.KMutableProperty1

internal val AssignmentInitializedRef: KMutableProperty1<Series, Boolean> = Series::isInitialized
