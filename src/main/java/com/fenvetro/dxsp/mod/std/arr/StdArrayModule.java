/*
 * Exposes array functions to scripts under std.array: a size function for boolean, number and
 * string arrays, plus all and any over boolean arrays. Each method receives the array wrapped in a
 * RuntimeSeries, reads the value at offset 0, casts it to the Java array type its @In annotation
 * declares and rejects a null array with NullPointerException before reading it.
 * applyConfiguration adds the module to the prelude and registers the annotated methods with the
 * builder.
 */
package com.fenvetro.dxsp.mod.std.arr;

import com.fenvetro.dxsp.ShellImpl;
import com.fenvetro.dxsp.ji.Fun;
import com.fenvetro.dxsp.ji.In;
import com.fenvetro.dxsp.ji.JvmReflectSourceCode;
import com.fenvetro.dxsp.ji.RuntimeSeries;
import com.fenvetro.dxsp.type.FunKind;

import java.util.Objects;

public final class StdArrayModule {
    public static final String MODULE_NAME = "std.array";

    private StdArrayModule() {
        // instantiation is not allowed
    }

    public static void applyConfiguration(ShellImpl.BuilderImpl fork) {
        fork.addModuleToPrelude(MODULE_NAME);
        fork.addSources(JvmReflectSourceCode.collectAnnotated(StdArrayModule.class));
    }

    @Fun(
        module = MODULE_NAME,
        name = "size",
        kind = FunKind.PURE,
        doc = "Returns size of a given array."
    )
    public static double boolArraySize(
        @In(name = "arr", type = "array(boolean)") RuntimeSeries arr
    ) {
        // The cast relies on the declared type array(boolean); a value of another Java type would
        // throw ClassCastException, and the number and string versions below depend on their
        // declared types the same way.
        boolean[] castArr = (boolean[]) arr.getValue(0);
        Objects.requireNonNull(castArr, "length of null array is unknown");
        return castArr.length;
    }

    @Fun(
        module = MODULE_NAME,
        name = "size",
        kind = FunKind.PURE,
        doc = "Returns size of a given array."
    )
    public static double numArraySize(
        @In(name = "arr", type = "array(number)") RuntimeSeries arr
    ) {
        double[] castArr = (double[]) arr.getValue(0);
        Objects.requireNonNull(castArr, "length of null array is unknown");
        return castArr.length;
    }

    @Fun(
        module = MODULE_NAME,
        name = "size",
        kind = FunKind.PURE,
        doc = "Returns size of a given array."
    )
    public static double strArraySize(
        @In(name = "arr", type = "array(string)") RuntimeSeries arr
    ) {
        String[] castArr = (String[]) arr.getValue(0);
        Objects.requireNonNull(castArr, "length of null array is unknown");
        return castArr.length;
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Checks if all values in array are `true`."
    )
    public static boolean all(
        @In(name = "arr", type = "array(boolean)") RuntimeSeries arr
    ) {
        boolean[] castArr = (boolean[]) arr.getValue(0);
        Objects.requireNonNull(castArr, "array is null");
        // Stops at the first false; an empty array returns true, and [true, false, true] returns
        // false after reading two elements.
        for (boolean value : castArr) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    @Fun(
        module = MODULE_NAME,
        kind = FunKind.LIGHT,
        doc = "Checks if any values in array are `true`."
    )
    public static boolean any(
        @In(name = "arr", type = "array(boolean)") RuntimeSeries arr
    ) {
        boolean[] castArr = (boolean[]) arr.getValue(0);
        Objects.requireNonNull(castArr, "array is null");
        // Stops at the first true; an empty array returns false, and [false, true] returns true
        // after reading two elements.
        for (boolean value : castArr) {
            if (value) {
                return true;
            }
        }
        return false;
    }
}
