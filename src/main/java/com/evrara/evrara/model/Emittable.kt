package com.evrara.evrara.model

/** What can be sent to JS: its fields as a map. */
interface Emittable {
    fun toMap(): HashMap<String, Any?>
}
