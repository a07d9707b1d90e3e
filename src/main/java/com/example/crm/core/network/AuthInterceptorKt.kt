@file:JvmName("AuthInterceptorKt")

package com.example.crm.core.network

import java.util.concurrent.TimeUnit

/** Seconds-to-millis with a fallback when the value is not positive. */
fun Long.secondsOr(defaultMillis: Long): Long =
    if (this > 0) TimeUnit.SECONDS.toMillis(this) else defaultMillis

/** Refresh grace period in seconds. */
const val REFRESH_GRACE_SECONDS = 30L
