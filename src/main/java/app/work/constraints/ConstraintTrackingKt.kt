package app.work.constraints

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Completes the future with ListenableWorker.Result.failure(); returns false when the future was
 * already completed.
 */
fun matchesNotRoaming(future: SettableFuture<ListenableWorker.Result>): Boolean = future.hasNotRoamingNetwork()

/**
 * Completes the future with ListenableWorker.Result.retry(); returns false when the future was
 * already completed.
 */
fun matchesUnmetered(future: SettableFuture<ListenableWorker.Result>): Boolean = future.hasUnmeteredNetwork()

private fun SettableFuture<ListenableWorker.Result>.hasNotRoamingNetwork(): Boolean = set(ListenableWorker.Result.failure())

private fun SettableFuture<ListenableWorker.Result>.hasUnmeteredNetwork(): Boolean = set(ListenableWorker.Result.retry())
