/*
 * Runs two ReactorEffect calls inside a composition that has no UI, driven by a state flow and by
 * a lifecycle that the host owns. Host builds the composition and provides itself as
 * LocalLifecycleOwner. main then moves that lifecycle to STARTED and pushes three states with ids
 * 1 to 3 for the effects to react to.
 */
package com.melbelor.lib.reactor.composable

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melbelor.lib.reactor.util.EffectMode
import com.melbelor.lib.reactor.viewmodel.ReactorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

// A host with no UI.
class Host(content: @Composable () -> Unit) : LifecycleOwner {
    /**
     * createUnsafe skips main-thread checks; the state stays INITIALIZED until main or a test sets
     * it.
     */
    override val lifecycle = LifecycleRegistry.createUnsafe(this)
    /**
     * The applier ignores every node change, so the composition only runs composables and their
     * effects.
     */
    private val composition = Composition(object : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }, Recomposer(Dispatchers.Main))

    init {
        // Providing this host as LocalLifecycleOwner lets the effects follow the lifecycle set on
        // it.
        composition.setContent { CompositionLocalProvider(LocalLifecycleOwner provides this, content) }
    }
}

fun main() = runBlocking(Dispatchers.Main) {
    val flow = MutableStateFlow(ReactorState("initial", 0))
    val host = Host {
        // reactWhen skips any state equal to "rejected".
        ReactorEffect(flow, reactWhen = { it != "rejected" }) { println("Default effect: $it") }
        // In Startable mode the lambda returns a StartableEffectResult, whose start() the tests
        // show running once.
        ReactorEffect(flow, EffectMode.Startable) { state ->
            println("Startable effect: $state")
            StartableEffectResult { println("Startable start: $state") }
        }
    }
    // Moving to STARTED lets the effects run; CREATED alone logs nothing in the tests.
    host.lifecycle.currentState = Lifecycle.State.STARTED
    // Ids i + 1 give 1, 2 and 3, each one new after the initial 0.
    listOf("loading", "rejected", "loaded").forEachIndexed { i, state -> flow.value = ReactorState(state, i + 1) }
}
