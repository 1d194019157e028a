/*
 * Builds a script by filling in the parameters of a script configuration, either from ready values
 * or from text. Text is parsed into booleans, numbers, strings, references to other scripts or
 * domain series templates. Every setter writes into the builder's own configuration and returns
 * the builder for chaining. createScript then wraps that configuration in a new script.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

internal class ScriptBuilderImpl(config: ScriptConfig) : Script.Builder {

    /**
     * All setters and createScript use this instance, which is built from the passed
     * configuration, and never touch the argument itself.
     */
    private val config = ScriptConfig(config)

    private companion object {
        fun toStringOrNull(str: String): String? = when {
            str.startsWith("\"") && str.endsWith("\"") -> str.substring(1, str.length - 1)
            else -> null
        }

        fun toBooleanOrNull(str: String): Boolean? = when (str.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }

        // The order of the checks decides the kind of value: booleans are tried before numbers,
        // and numbers before quoted strings. So TRUE becomes a boolean, 1e3 becomes the number
        // 1000.0, and a quoted 5 stays a string because the quotes stop number parsing.
        fun parseValue(config: ScriptConfig, paramDesc: String, paramValue: String): ScriptParamValueImpl = when {
            paramValue.isEmpty() -> {
                throw scriptException("script `${config.scriptClass.meta.fullName}` param $paramDesc: value is blank")
            }

            toBooleanOrNull(paramValue) != null -> {
                ScriptParamValueImpl.ofBool(toBooleanOrNull(paramValue)!!)
            }

            paramValue.toDoubleOrNull() != null -> {
                ScriptParamValueImpl.ofNum(paramValue.toDouble())
            }

            toStringOrNull(paramValue) != null -> {
                ScriptParamValueImpl.ofStr(toStringOrNull(paramValue)!!)
            }

            // A leading ampersand names another script to load through the shell, so &foo loads
            // foo. The resulting reference carries an unknown source region because it comes from
            // text.
            paramValue.startsWith('&') -> {
                val referencedFunName = paramValue.substring(1)
                val referencedScript = config.shell.loadScript(referencedFunName).valueOrThrow as ScriptImpl
                ScriptParamValueImpl.ofRef(referencedScript.scriptClass, SourceCodeRegion.ofUnknown())
            }

            // Any remaining text must equal the full name of a domain series template; if several
            // templates share that name, the first match is used.
            config.shell.domainSeriesTemplates.firstOrNull { it.fullName == paramValue } != null -> {
                val template = config.shell.domainSeriesTemplates.first { it.fullName == paramValue }
                ScriptParamValueImpl.ofData(template)
            }

            else -> {
                throw scriptException("Unexpected value for parameter $paramDesc: $paramValue")
            }
        }
    }

    override fun setParam(paramIndex: Int, paramValue: String): ScriptBuilderImpl = apply {
        config[paramIndex] = parseValue(config, "p$paramIndex", paramValue)
    }

    override fun setParam(paramName: String, paramValue: String): ScriptBuilderImpl = apply {
        config[paramName] = parseValue(config, "`$paramName`", paramValue)
    }

    override fun setParam(paramIndex: Int, paramValue: ScriptParamValue): ScriptBuilderImpl = apply {
        config[paramIndex] = paramValue as ScriptParamValueImpl
    }

    override fun setParam(paramName: String, paramValue: ScriptParamValue): ScriptBuilderImpl = apply {
        config[paramName] = paramValue as ScriptParamValueImpl
    }

    override fun setParam(paramIndex: Int, paramValue: ScriptConst): ScriptBuilderImpl = apply {
        config[paramIndex] = ScriptParamValueImpl.ofConst(paramValue as ScriptConstImpl)
    }

    override fun setParam(paramName: String, paramValue: ScriptConst): ScriptBuilderImpl = apply {
        config[paramName] = ScriptParamValueImpl.ofConst(paramValue as ScriptConstImpl)
    }

    override fun createScript(): Report<Script> = Report.ofValue(ScriptImpl(config))

    override fun toString(): String = config.toString()
}
