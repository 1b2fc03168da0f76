/*
 * Defines three plain constants, UP, DOWN and SAME, with no other members.
 */
package com.dallevan.app.data.stats

/**
 * Declaration order fixes the ordinals: UP is 0, DOWN 1, SAME 2.
 */
enum class WeekDirection { UP, DOWN, SAME }
