/*
 * Defines the callback a Startable-mode effect returns; its suspending start() runs once.
 */
package com.melbelor.lib.reactor.composable

class StartableEffectScope

fun interface StartableEffectResult {
    suspend fun start()
}
