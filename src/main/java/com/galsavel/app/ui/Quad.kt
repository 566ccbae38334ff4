package com.galsavel.app.ui

/**
 * Private, so usable only in this file; holds two nullable strings and two nullable doubles.
 */
private data class Quad(val a: String?, val b: String?, val c: Double?, val d: Double?)
