/*
 * Holds a box's x, y, w and h floats plus a valid flag, compared by value.
 */
package com.galsavel.app.ui

data class ScanBox(val x: Float, val y: Float, val w: Float, val h: Float, val valid: Boolean)
