/*
 * Aliases marking strings that hold module names and simple names.
 */
package com.fenvetro.dxsp

typealias ModuleName = String
typealias SimpleName = String
