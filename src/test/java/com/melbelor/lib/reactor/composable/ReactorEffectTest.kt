/*
 * Checks ReactorEffect against a shared flow and log, driving a Host's lifecycle by hand. push
 * replaces the flow value. stop drops the lifecycle to CREATED, and restart goes to CREATED and
 * then back to STARTED. Each test asserts the whole log only at the end, so every push and
 * lifecycle step in it must leave the log as expected.
 */
package com.melbelor.lib.reactor.composable

import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.STARTED
import com.melbelor.lib.reactor.util.EffectMode
import com.melbelor.lib.reactor.viewmodel.ReactorState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ReactorEffectTest {
    private val flow = MutableStateFlow(ReactorState("initial", 0))
    private val log = mutableListOf<String>()

    private fun push(state: String, id: Int) { flow.value = ReactorState(state, id) }

    private fun Host.stop() { lifecycle.currentState = CREATED }

    private fun Host.restart() {
        stop()
        lifecycle.currentState = STARTED
    }

    @Test fun defaultModeRunsEffectOnceForEachNewStateAfterStart() = runBlocking(Dispatchers.Main) {
        var rejected = "rejected"
        val host = Host { ReactorEffect(flow, reactWhen = { it != rejected }) { log += it } }
        host.lifecycle.currentState = STARTED
        push("rejected", 1)
        // Clearing the rejection after id 1 shows that id is not retried: "same id" reuses id 1
        // and is not logged.
        rejected = "none"
        host.restart()
        push("same id", 1)
        push("a", 2)
        host.restart()
        // After stop, "b" is not logged even though id 3 is new.
        host.stop()
        push("b", 3)
        assertEquals(listOf("a"), log)
    }

    @Test fun startableModeStartsOnceThenRunsEffectForEachNewState() = runBlocking(Dispatchers.Main) {
        val host = Host {
            ReactorEffect(flow, EffectMode.Startable) { state ->
                log += "effect $state"
                StartableEffectResult { log += "start $state" }
            }
        }
        host.lifecycle.currentState = CREATED
        assertEquals(listOf<String>(), log)
        host.lifecycle.currentState = STARTED
        host.restart()
        push("a", 1)
        host.stop()
        push("b", 2)
        // Startable runs the effect and start() for the state present at STARTED; the restart does
        // not run start() again.
        assertEquals(listOf("effect initial", "start initial", "effect a"), log)
    }
}
