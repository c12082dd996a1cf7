package app.work.constraints

import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.o_2

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Completes the future with o_2.a_2.a(); returns false when the future was already completed.
 */
fun matchesNotRoaming(future: SettableFuture<o_2.a_2>): Boolean = future.hasNotRoamingNetwork()

/**
 * Completes the future with o_2.a_2.b(); returns false when the future was already completed.
 */
fun matchesUnmetered(future: SettableFuture<o_2.a_2>): Boolean = future.hasUnmeteredNetwork()

private fun SettableFuture<o_2.a_2>.hasNotRoamingNetwork(): Boolean = set(o_2.a_2.a())

private fun SettableFuture<o_2.a_2>.hasUnmeteredNetwork(): Boolean = set(o_2.a_2.b())
