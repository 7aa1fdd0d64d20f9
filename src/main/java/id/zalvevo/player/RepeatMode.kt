/*
 * These are the repeat modes read by QueueLogic.nextIndex, and PlayerUiState defaults to OFF.
 */
package id.zalvevo.player

enum class RepeatMode { OFF, ALL, ONE }
