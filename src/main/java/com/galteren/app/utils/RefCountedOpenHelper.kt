package com.galteren.app.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

abstract class RefCountedOpenHelper(
  ctx: Context,
  name: String?,
  factory: SQLiteDatabase.CursorFactory?,
  version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {
  private val refCount = AtomicInteger()
  private var database: SQLiteDatabase? = null

  // Closes the database once the last user has released it
  @Synchronized
  private fun release() {
    if (refCount.decrementAndGet() == 0) {
      database?.close()
    }
  }

  // Opens the database for the first user; later users share it
  @Synchronized
  private fun acquire(): SQLiteDatabase {
    if (refCount.incrementAndGet() == 1) {
      database = writableDatabase
    }
    return database!!
  }

  /**
   * release() runs in finally, so the count drops even when f throws. The result of f must not
   * need the database to stay open, because the last release closes it as soon as f returns.
   */
  fun <T> withDatabase(f: (SQLiteDatabase) -> T): T {
    try {
      return f(acquire())
    } finally {
      release()
    }
  }
}
