package com.vallezo.android.sdk.extension

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class RetryWithDelay(
    private val maxRetries: Int = 3,
    private val retryDelayMillis: Int = 500
) : Function<Observable<out Throwable>, Observable<*>> {
    /**
     * Never reset, so the count spans every error stream this instance is applied to.
     */
    private var retryCount = 0

    /**
     * Each upstream error is mapped to either a delayed signal or that same error.
     */
    override fun apply(observable: Observable<out Throwable>): Observable<*> {
        return observable.flatMap(Function<Throwable, ObservableSource<*>> {
            retryAfterDelay(
                it
            )
        })
    }

    private fun retryAfterDelay(error: Throwable): ObservableSource<*> {
        // With maxRetries = 3, errors 1 to 3 each wait retryDelayMillis and error 4 is passed on.
        return if (++retryCount <= maxRetries) { // When this Observable calls onNext, the original
            // Observable will be retried (i.e. re-subscribed).
            Observable.timer(retryDelayMillis.toLong(), TimeUnit.MILLISECONDS)
        } else Observable.error<Any>(error)

        // Max retries hit. Just pass the error along.
    }
}
