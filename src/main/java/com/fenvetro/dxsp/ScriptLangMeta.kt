package com.fenvetro.dxsp

/**
 * A script language: its name (the key of [ScriptCompilers]) and its file extension, if any.
 */
data class ScriptLangMeta(val name: String, val fileExt: String? = null)
