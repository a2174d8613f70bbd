/*
 * Defines five fixed constants whose ordinals run from HOME at 0 to ADMIN at 4.
 */
package ir.quarano.app.ui

enum class Tab { HOME, MESSAGE, ABOUT, SETTINGS, ADMIN }
