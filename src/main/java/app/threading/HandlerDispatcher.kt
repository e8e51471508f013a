package app.threading

import android.os.Handler

import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * kotlinx-coroutines-android's dispatcher onto a Handler's thread (Dispatchers.Main is one).
 */
typealias MainDispatcher = kotlinx.coroutines.android.HandlerDispatcher

fun HandlerDispatcher(handler: Handler): MainDispatcher = handler.asCoroutineDispatcher()
