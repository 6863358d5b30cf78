/*
 * Selects how an effect reacts: per new state, or start once plus effects.
 */
package com.melbelor.lib.reactor.util

sealed interface EffectMode {
    object Default : EffectMode
    object Startable : EffectMode
}
