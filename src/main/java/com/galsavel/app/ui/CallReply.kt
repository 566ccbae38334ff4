/*
 * Declares four fixed reply kinds: Start, Yes, End and Question.
 */
package com.galsavel.app.ui

enum class CallReply { Start, Yes, End, Question }
