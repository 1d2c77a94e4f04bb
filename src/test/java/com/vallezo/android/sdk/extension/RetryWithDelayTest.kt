/*
 * Runs an always-failing Observable through retryWhen(RetryWithDelay) on virtual time and counts
 * the subscriptions. Each retry must wait the full delay, and the error must pass through once the
 * retries run out.
 */
package com.vallezo.android.sdk.extension

import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException
import java.util.concurrent.TimeUnit

class RetryWithDelayTest {

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun resubscribesMaxRetriesTimesThenPassesTheError() {
        val scheduler = TestScheduler()
        // The computation scheduler is replaced, so the delays follow TestScheduler time; tearDown
        // resets the plugins.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        var subscriptions = 0
        val error = IOException("offline")
        val observer = Observable.error<Int>(error)
            .doOnSubscribe { subscriptions++ }
            .retryWhen(RetryWithDelay(maxRetries = 2, retryDelayMillis = 100))
            .test()
        // The first subscription happens at once, when test() subscribes.
        assertEquals(1, subscriptions)
        scheduler.advanceTimeBy(99, TimeUnit.MILLISECONDS)
        assertEquals(1, subscriptions)
        // The retry fires exactly at 100 ms, not at 99.
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(2, subscriptions)
        observer.assertNoErrors()
        scheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS)
        assertEquals(3, subscriptions)
        // After maxRetries = 2 retries, which makes 3 subscriptions in all, the original error
        // reaches the observer.
        observer.assertError(error)
    }
}
