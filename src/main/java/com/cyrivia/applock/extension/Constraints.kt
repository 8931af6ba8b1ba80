/*
 * Enum with exactly four constants, TOP, BOTTOM, START and END, and no other members.
 */
package com.cyrivia.applock.extension

enum class Constraints {
    TOP, BOTTOM, START, END
}
