/*
 * Keeps module names and element full names grouped by simple name, and turns a bare simple name
 * into candidate full names. Instances are never changed in place: copyAdding returns a new
 * prelude holding this one's entries plus the added ones.
 */
package com.fenvetro.dxsp

class ShellPrelude private constructor(
  private val _moduleNames: Set<String>,
  private val _elemFullNamesBySimpleName: Map<String, Set<String>>
) {

  constructor() : this(emptySet(), emptyMap())

  init {
    // Empty module names are rejected at construction.
    require(_moduleNames.none { it == "" })

    for (fullNames in _elemFullNamesBySimpleName.values) {
      // Every element full name must have a non-empty first part as split by splitFullName.
      require(fullNames.none { splitFullName(it).first == "" })
    }
  }

  val moduleNames: Set<String>
    get() = _moduleNames

  val elementFullNames: Sequence<String>
    get() = _elemFullNamesBySimpleName.values.asSequence().flatMap { it.asSequence() }

  fun constructFullNames(simpleName: String): Set<String> {
    val resolvedFullNames = LinkedHashSet<String>() // for determinism
    // Element matches go in first, so they lead the result's iteration order.
    resolvedFullNames += _elemFullNamesBySimpleName[simpleName] ?: emptySet()

    // modules have less priority
    resolvedFullNames += _moduleNames.map { mergeFullName(it, simpleName) }

    return resolvedFullNames
  }

  fun copyAdding(preludeModuleNames: Set<String>, preludeElementFullNames: Set<String>): ShellPrelude {
    val newPreludeModuleNames = _moduleNames + preludeModuleNames

    val newPreludeElementsBySimpleName = LinkedHashMap<String, MutableSet<String>>()
    for ((simpleName, fullNames) in _elemFullNamesBySimpleName) {
      // Copying into fresh sets leaves this instance's map and sets unshared with the new prelude.
      newPreludeElementsBySimpleName.computeIfAbsent(simpleName) { HashSet() } += fullNames
    }

    for (elemFullName in preludeElementFullNames) {
      // The added element is keyed by the second part of its split name.
      val simpleName = splitFullName(elemFullName).second
      newPreludeElementsBySimpleName.computeIfAbsent(simpleName) { HashSet() } += elemFullName
    }

    return ShellPrelude(newPreludeModuleNames, newPreludeElementsBySimpleName)
  }
}
