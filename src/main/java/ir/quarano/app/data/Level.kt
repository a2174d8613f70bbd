/*
 * Three levels, in this order: UNKNOWN, CALM and ACTIVE.
 */
package ir.quarano.app.data

enum class Level { UNKNOWN, CALM, ACTIVE }
