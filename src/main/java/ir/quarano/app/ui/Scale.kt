/*
 * Pairs a letter with a title and a description in a value-equal record.
 */
package ir.quarano.app.ui

data class Scale(val letter: String, val title: String, val desc: String)
