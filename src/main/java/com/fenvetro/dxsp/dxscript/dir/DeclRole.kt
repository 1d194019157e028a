/*
 * Lists the four roles that the factory's declStmt stores on each declaration.
 */
package com.fenvetro.dxsp.dxscript.dir

enum class DeclRole {
    LOCAL,
    DEFAULT_OUTPUT,
    OUTPUT,
    ATTRIBUTE
}
