package com.fenvetro.dxsp

/**
 * One execution of a script, computed tick by tick: set the domain series values, [compute], read
 * [result], then [advance].
 */
interface Process {
    val script: Script

    val allDomainSeries: List<DomainSeries>

    /**
     * Domain series created from the template with the given full name.
     */
    fun getAllDomainSeries(name: String): List<DomainSeries>

    val result: ResultRecord

    /**
     * Ticks since the initial tick.
     */
    val currentTick: Int

    val prefetch: Int

    /**
     * This is false on early ticks. The example skips reading results until it holds and still
     * advances each tick.
     */
    fun isResultValueAvailable(): Boolean

    fun compute()

    fun advance()

    fun reset()

    fun fork(env: Any?): Process

    fun fork(env: Any?, forkable: Boolean): Process
}
