/*
 * Runs a suspending effect for each new ReactorState of a StateFlow, only while the lifecycle is
 * started. Each overload collects on a remembered scope inside LifecycleStartEffect and cancels
 * the job on stop or disposal. A saveable lastStateId makes the filter drop the value a StateFlow
 * replays on each new collection, so restarts do not repeat effects.
 */
package com.melbelor.lib.reactor.composable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.LifecycleStartEffect
import com.melbelor.lib.reactor.util.EffectMode
import com.melbelor.lib.reactor.viewmodel.ReactorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

@Composable
fun <T> ReactorEffect(
    flow: StateFlow<ReactorState<T>>,
    mode: EffectMode.Default = EffectMode.Default,
    reactWhen: ((T) -> Boolean)? = null,
    effect: suspend (T) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Seeded with the current id, so the state at first composition never reaches effect; with id
    // 3 at start, only a different id such as 4 passes.
    val lastStateId = rememberSaveable { mutableIntStateOf(flow.value.id) }

    LifecycleStartEffect(Unit) {
        val job = scope.launch(Dispatchers.Main.immediate) {
            flow
                // Pass only states with an id not seen before, remembering the latest id
                .filter { state ->
                    (lastStateId.intValue != state.id).also {
                        // The id is stored before reactWhen runs, so a state that reactWhen
                        // rejects still counts as seen and is not retried after a restart.
                        if(it) lastStateId.intValue = state.id

                    } &&
                    (reactWhen == null || reactWhen(state.state))
                }
                .collect {
                    effect(it.state)
                }
        }
        onStopOrDispose { job.cancel() }
    }
}

@Composable
fun <T> ReactorEffect(
    flow: StateFlow<ReactorState<T>>,
    mode: EffectMode.Startable,
    reactWhen: ((T) -> Boolean)? = null,
    effect: suspend StartableEffectScope.(T) -> StartableEffectResult
) {
    val effectScope = remember { StartableEffectScope() }
    val scope = rememberCoroutineScope()
    // Saved so the start-up call happens once, not again after a stop and start or a configuration
    // change.
    val isStarted = rememberSaveable { mutableStateOf(false) }
    val lastStateId = rememberSaveable { mutableIntStateOf(flow.value.id) }

    LifecycleStartEffect(Unit) {
        val job = scope.launch(Dispatchers.Main.immediate) {
            flow
                .onSubscription {
                    if (isStarted.value) return@onSubscription

                    // Uses the current state without the reactWhen check, before any value reaches
                    // the filter.
                    effect(effectScope, flow.value.state).start()
                    isStarted.value = true

                }
                // Pass only states with an id not seen before, remembering the latest id
                .filter { state ->
                    (lastStateId.intValue != state.id).also {
                        if(it) lastStateId.intValue = state.id

                    } &&
                    (reactWhen == null || reactWhen(state.state))
                }
                .collect {
                    effect(effectScope, it.state)
                }
        }
        onStopOrDispose { job.cancel() }
    }
}
