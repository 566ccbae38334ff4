package com.galsavel.app.data

import android.content.Context
import android.content.SharedPreferences
import com.galsavel.app.ui.AppState

/**
 * Settings and marks kept on this device (SharedPreferences): the new-assignment watermark, the
 * push token, the coach's phone voice, and the settings the settings sheet edits. The settings'
 * defaults are [AppState]'s.
 */
object AppPrefs {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** The assignedAt of the newest assignment already notified; blank before the first check. */
    fun getAssignSeenAt(ctx: Context): String = prefs(ctx).getString("assign_seen_at", null).orEmpty()
    fun setAssignSeenAt(ctx: Context, iso: String) = prefs(ctx).edit().putString("assign_seen_at", iso).apply()

    /** The last push token Firebase gave this device; blank before the first. */
    fun getPushToken(ctx: Context): String = prefs(ctx).getString("push_token", null).orEmpty()
    fun setPushToken(ctx: Context, token: String) = prefs(ctx).edit().putString("push_token", token).apply()

    /** The phone's coach voice as CoachPhoneVoice last judged it (its wire name); blank before the first check. */
    fun getCoachVoice(ctx: Context): String = prefs(ctx).getString("coach_voice", null).orEmpty()
    fun setCoachVoice(ctx: Context, wire: String) = prefs(ctx).edit().putString("coach_voice", wire).apply()

    /** Whether the post-call popup shows after a SIM call. */
    fun getPostCallPopup(ctx: Context): Boolean = prefs(ctx).getBoolean("post_call_popup", AppState().postCallPopup)

    /** Why the server refused this phone's last capture-health report; null when it took it. */
    fun getHealthWriteError(ctx: Context): String? = prefs(ctx).getString("health_write_error", null)
    fun setHealthWriteError(ctx: Context, error: String?) = prefs(ctx).edit().putString("health_write_error", error).apply()

    /** What the last call-log sync found; [CaptureHealth.Snapshot.Pending] before the first. */
    fun getCapture(ctx: Context): CaptureHealth.Snapshot = with(prefs(ctx)) {
        if (!contains("calls_read")) CaptureHealth.Snapshot.Pending
        else CaptureHealth.Snapshot.Checked(
            getBoolean("call_log_readable", false), getInt("calls_read", 0),
            getInt("office_seen", 0), getString("office_seen_at", null),
        )
    }

    fun setCapture(ctx: Context, c: CaptureHealth.Snapshot.Checked) = prefs(ctx).edit()
        .putBoolean("call_log_readable", c.readable).putInt("calls_read", c.callsRead)
        .putInt("office_seen", c.officeSeen).putString("office_seen_at", c.officeSeenAt)
        .apply()

    /** [s] with the settings saved on this device in place of its own. */
    fun loadSettings(ctx: Context, s: AppState): AppState = with(prefs(ctx)) {
        s.copy(
            breakSeconds = getInt("break_seconds", s.breakSeconds),
            reviewAfterCall = getBoolean("review_after_call", s.reviewAfterCall),
            dailyGoal = getInt("daily_goal", s.dailyGoal),
            connectedGoal = getInt("connected_goal", s.connectedGoal),
            visitsGoal = getInt("visits_goal", s.visitsGoal),
            cloudEnabled = getBoolean("cloud_enabled", s.cloudEnabled),
            cloudAgentId = getString("cloud_agent_id", s.cloudAgentId)!!,
            cloudCallerId = getString("cloud_caller_id", s.cloudCallerId)!!,
            callerdeskCalling = getBoolean("callerdesk_calling", s.callerdeskCalling),
            postCallPopup = getPostCallPopup(ctx),
            coachCalls = getBoolean("coach_calls", s.coachCalls),
        )
    }

    /** Saves the settings of [s] on this device. */
    fun saveSettings(ctx: Context, s: AppState) = prefs(ctx).edit()
        .putInt("break_seconds", s.breakSeconds)
        .putBoolean("review_after_call", s.reviewAfterCall)
        .putInt("daily_goal", s.dailyGoal)
        .putInt("connected_goal", s.connectedGoal)
        .putInt("visits_goal", s.visitsGoal)
        .putBoolean("cloud_enabled", s.cloudEnabled)
        .putString("cloud_agent_id", s.cloudAgentId)
        .putString("cloud_caller_id", s.cloudCallerId)
        .putBoolean("callerdesk_calling", s.callerdeskCalling)
        .putBoolean("post_call_popup", s.postCallPopup)
        .putBoolean("coach_calls", s.coachCalls)
        .apply()
}
