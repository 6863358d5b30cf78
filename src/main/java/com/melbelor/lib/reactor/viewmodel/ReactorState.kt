/*
 * Pairs a state value with an id; effects react only to a new id.
 */
package com.melbelor.lib.reactor.viewmodel

data class ReactorState<T>(val state: T, val id: Int)
