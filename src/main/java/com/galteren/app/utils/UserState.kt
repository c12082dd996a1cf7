/*
 * Enumerates user states with integer levels, mapping a level back to its state.
 */
package com.galteren.app.utils

enum class UserState(private val level: Int) {
  STATE_UNKNOWN(-999),
  STATE_NORMAL(1),
  STATE_UNVERIFIED(2),
  STATE_DELETED(4),
  STATE_NEWBIE(5),
  STATE_MASTER(999);

  fun getLevel() = level

  companion object {
    fun fromLevel(level: Int): UserState {
      // A level with no entry, such as 3, gives STATE_UNKNOWN.
      return values().firstOrNull { it.getLevel() == level } ?: STATE_UNKNOWN
    }
  }
}
