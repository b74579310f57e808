/*
 * Checks that DataObjectsFlow passes every value of the flow it wraps to the collector, a null
 * included, and does so again on a second collection. runBlocking drives each collection from Java
 * by handing its continuation straight to collect.
 */
package com.google.firebase.firestore.ktx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;

public class DataObjectsFlowTest {
    @Test public void everyValueReachesTheCollectorEachTime() throws Exception {
        DataObjectsFlow<String> flow = new DataObjectsFlow<>(FlowKt.flowOf(new String[]{"a", null, "b"}));
        List<String> got = new ArrayList<>();
        // Two collections, so the expected list holds the three values twice in the same order.
        for (int i = 0; i < 2; i++)
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                    flow.collect((v, c) -> { got.add(v); return Unit.INSTANCE; }, cont));
        assertEquals(Arrays.asList("a", null, "b", "a", null, "b"), got);
    }
}
