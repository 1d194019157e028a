/*
 * Lets a Builder merge results with +=, delegating to add.
 */
@file:JvmName("NameResolutionResultKt")

package com.fenvetro.dxsp

operator fun NameResolutionResult.Builder.plusAssign(other: NameResolutionResult) = add(other)
