package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

// Receiver forms of the helpers in Common_utils.kt; kept apart since they share their JVM signatures.

fun SourceCodeRegion.scriptError(msg: String): ScriptError = ScriptError.of(this, msg)

fun Symbol.scriptError(msg: String): ScriptError = ScriptError.of(region, msg)

fun SourceCodeRegion.scriptException(msg: String): ScriptException = ScriptException.of(this, msg)

/**
 * The receiver is the message and the region is the argument, the reverse of the factory's
 * parameter order.
 */
fun String.scriptException(region: SourceCodeRegion): ScriptException = ScriptException.of(region, this)
