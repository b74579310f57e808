/*
 * The collector DataObjectsFlow puts between its source and the downstream collector.
 */
package com.google.firebase.firestore.ktx

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes every value, null included, on to [collector].
 */
internal class DataObjectsCollector<T>(private val collector: FlowCollector<T?>) : FlowCollector<T?> {
    override suspend fun emit(value: T?) = collector.emit(value)
}
