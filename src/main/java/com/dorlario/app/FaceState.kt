/*
 * Names the face's display modes; parse turns a server state string into one.
 */
package com.dorlario.app

enum class FaceState {
    Idle,
    Listening,
    Hearing,
    Thinking,
    Speaking,
    Error;

    companion object {
        // Case-insensitive match on the name; null when nothing matches.
        fun parse(s: String?): FaceState? = entries.find { it.name.equals(s, ignoreCase = true) }
    }
}
