package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.ValueType

/**
 * An immutable set of compiled modules, types and constants, from which scripts are created.
 *
 * A base shell is obtained with [java.util.ServiceLoader] through [Shell.Service]; new shells are
 * derived with [forkBuilder].
 */
interface Shell {
    val paramValueFactory: ScriptParamValue.Factory

    fun isLanguageAvailable(langName: String): Boolean

    /**
     * Problems in the source are carried by the returned report.
     */
    fun createScript(source: SourceCode): Report<Script>

    /**
     * Loads a script by its full name, or by a simple name looked up through the prelude.
     */
    fun loadScript(name: String): Report<Script>

    /**
     * The fork starts from this shell's content; this shell itself stays unchanged, since shells
     * are immutable.
     */
    fun forkBuilder(): Builder

    fun getEnumType(enumClass: Class<out Enum<*>>): EnumType

    fun getClassType(aClass: Class<*>): ClassType

    /**
     * Service provider interface: `ServiceLoader.load(Shell.Service::class.java)`.
     */
    interface Service {
        /**
         * Called on the provider found by ServiceLoader to obtain a base shell.
         */
        fun load(): Shell
    }

    /**
     * Collects additions to a shell; nothing is checked or compiled until [build].
     */
    interface Builder {
        val typeFactory: ValueType.Factory
        val paramValueFactory: ScriptParamValue.Factory

        fun setOption(name: String): Builder
        fun setOption(name: String, value: String): Builder

        fun createDomainSeriesTemplateBuilder(): DomainSeriesTemplate.Builder
        fun addDomainSeriesTemplate(template: DomainSeriesTemplate): Builder

        fun addSources(sources: Collection<SourceCode>): Builder

        fun getEnumType(enumClass: Class<out Enum<*>>): EnumType
        fun addEnumType(fullName: String, enumClass: Class<out Enum<*>>): Builder

        /**
         * The enum is added under the simple name of its Java class, in the root module.
         */
        fun addEnumType(enumClass: Class<out Enum<*>>): Builder =
            addEnumType(enumClass.simpleName, enumClass)

        /**
         * The type is read back from the same builder it was added to, so it is the one registered
         * under fullName.
         */
        fun addAndGetEnumType(fullName: String, enumClass: Class<out Enum<*>>): EnumType =
            addEnumType(fullName, enumClass).getEnumType(enumClass)

        fun addAndGetEnumType(enumClass: Class<out Enum<*>>): EnumType =
            addEnumType(enumClass).getEnumType(enumClass)

        fun getClassType(aClass: Class<*>): ClassType
        fun addClassType(fullName: String, aClass: Class<*>): Builder

        /**
         * The class is added under the simple name of its Java class, in the root module.
         */
        fun addClassType(aClass: Class<*>): Builder =
            addClassType(aClass.simpleName, aClass)

        fun addAndGetClassType(fullName: String, aClass: Class<*>): ClassType =
            addClassType(fullName, aClass).getClassType(aClass)

        fun addAndGetClassType(aClass: Class<*>): ClassType =
            addClassType(aClass).getClassType(aClass)

        fun addConstValue(fullName: String, value: Boolean): Builder
        fun addConstValue(fullName: String, value: Double): Builder
        fun addConstValue(fullName: String, value: Enum<*>): Builder
        fun addConstValue(fullName: String, value: String): Builder

        /**
         * Prelude entries are what let loadScript resolve a simple name.
         */
        fun addModuleToPrelude(moduleName: String): Builder
        fun addElementToPrelude(fullName: String): Builder

        /**
         * Adds the standard library modules.
         */
        fun applyDefaultConfiguration(): Builder

        /**
         * Only here are the collected additions checked and compiled; errors come back in the
         * report.
         */
        fun build(): Report<Shell>
    }
}
