/*
 * Wraps a nullable flow's downstream collector, so the source is only collected when this flow is.
 */
package com.google.firebase.firestore.ktx

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
/**
 * Flow that passes every value of [source] through [DataObjectsCollector] on its way to the collector.
 */
internal class DataObjectsFlow<out T>(private val source: Flow<T?>): Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        // Each collect call collects source again through its own new wrapper.
        source.collect(DataObjectsCollector(collector))
    }
}
