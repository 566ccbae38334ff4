/*
 * Three time spans, from today to all time, each with its label.
 */
package com.galsavel.app.ui

enum class CallFilter(val label: String) { TODAY("Today"), WEEK("This week"), ALL("All time") }
