package com.galsavel.app.ui

/** What the voice loop should do after it finishes speaking a line. */

enum class VoiceAfter {
    /**
     * Of these three, only Listen opens the mic after speaking.
     */
    Listen,  // open the mic and wait for the rep to answer
    Wait,    // hold without opening the mic
    Done,    // the queue is finished
}
