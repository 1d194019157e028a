/*
 * Finishes an ASM class being generated and turns its bytes into a loaded class. loadSelf ends the
 * class writer, optionally dumps and saves the bytes, checks that ASM can parse them, then defines
 * them through the script class loader. Dumping is controlled by system properties read once when
 * the companion initializes.
 */
package com.fenvetro.dxsp

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Type

internal class ClassWriterWrapper(
    val classWriter: ClassWriter,
    private val binaryName: String,
    val thisType: Type,
    val superType: Type,
    private val scriptClassLoader: ScriptClassLoader,
    private val compiledClassFile: Path?
) {
    private var isFinished = false

    private fun finish() {
        // Guards so visitEnd is called at most once per wrapper.
        if (isFinished) return
        isFinished = true
        classWriter.visitEnd()
    }

    @Suppress("UNCHECKED_CAST")
    fun loadSelf(): Class<ScriptClassImpl> {
        finish()
        val b = classWriter.toByteArray()
        // The dump happens before the check, so even bytes ASM rejects can be inspected.
        if (dumpClassNameRe?.containsMatchIn(binaryName) == true) dumpClass(binaryName, b, dumpDir)
        compiledClassFile?.let { Files.write(it, b) }
        checkClassBytes(b)
        return scriptClassLoader.defineClassWithBaseName(binaryName, b) as Class<ScriptClassImpl>
    }

    inline fun <reified T : Any> String.ofType() = MethodParam(this, T::class.asmType)

    companion object {
        private val dumpClassNameRe = getDumpClassNameRegex()
        private val dumpDir = getDumpClassDir()

        // A blank property value means "dump every class"
        private fun getDumpClassNameRegex() = System.getProperty("dxscript.compiler.dumpClasses")
            ?.let { prop -> Regex(prop.trim().takeIf { it.isNotEmpty() } ?: ".*") }

        private fun getDumpClassDir() = System.getProperty("dxscript.compiler.dumpDir")
            ?.let { Paths.get(it) }
    }
}

// Without a directory the class goes to the temp directory.
internal fun dumpClass(binaryName: String, bytes: ByteArray, dir: Path?) {
    // With no dir and name x/Y, the file is tmpdir/x/Y.class, and createDirectories first makes
    // tmpdir/x.
    val file = (dir ?: Paths.get(System.getProperty("java.io.tmpdir"))).resolve("$binaryName.class")
    Files.createDirectories(file.parent)
    Files.write(file, bytes)
}

// Throws when ASM cannot read the class back.
internal fun checkClassBytes(bytes: ByteArray) = ClassReader(bytes).accept(ClassWriter(0), 0)
