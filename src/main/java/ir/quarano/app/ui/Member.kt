/*
 * Holds a name, a role and a photo string as one value-equal record.
 */
package ir.quarano.app.ui

data class Member(val name: String, val role: String, val photo: String)
