/*
 * Declares a fixed set of twenty-one topic values, ordered as listed.
 */
package com.galsavel.app.ui

enum class CallTopic { Hello, LastFocus, Visits, Waiting, Promises, Drafts, CallNow, FirstCalls, Progress, Tomorrow, Pending, Focus, Learned, Tip, Ask, Check, Yesterday, Unsaved, Funnel, BestCall, Habit }
