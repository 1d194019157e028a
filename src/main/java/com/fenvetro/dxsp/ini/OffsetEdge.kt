package com.fenvetro.dxsp.ini

import com.fenvetro.dxsp.Series

data class OffsetEdge(
    val to: Series,
    val offset: Int = 0,
    val isForwardRecursive: Boolean = false, // is recursive backward series references forward series
    val isBackwardRecursive: Boolean = false // is recursive forward series references backward series
) {
    override fun toString(): String {
        // For example, offset 2 to series id 5 prints "-[2]-> @5", and offset 0 prints "-> @5".
        val offs = if (offset == 0) "" else "[$offset]"
        return "-$offs-> @${to.id}"
    }
}
