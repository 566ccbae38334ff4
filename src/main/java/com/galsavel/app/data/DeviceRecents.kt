package com.galsavel.app.data

import android.content.Context
import android.provider.CallLog
import java.time.Instant

/** The phone's own call log (android.provider.CallLog); reading it needs the call-log permission. */
object DeviceRecents {
    /** How many of the newest calls are read. */
    private const val LIMIT = 200

    /** The newest calls on the phone, newest first; contactId is left for the caller to match. */
    fun read(ctx: Context): List<DeviceCall> {
        val columns = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE)
        val cursor = ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, "${CallLog.Calls.DATE} DESC")
            ?: return emptyList()
        return cursor.use { c ->
            val num = c.getColumnIndex(CallLog.Calls.NUMBER)
            val date = c.getColumnIndex(CallLog.Calls.DATE)
            val duration = c.getColumnIndex(CallLog.Calls.DURATION)
            val type = c.getColumnIndex(CallLog.Calls.TYPE)
            val calls = mutableListOf<DeviceCall>()
            while (calls.size < LIMIT && c.moveToNext()) {
                val number = c.getString(num).orEmpty()
                calls += DeviceCall(
                    number, number.filter(Char::isDigit).takeLast(10), null,
                    Instant.ofEpochMilli(c.getLong(date)), c.getInt(duration), c.getInt(type),
                )
            }
            calls
        }
    }
}
