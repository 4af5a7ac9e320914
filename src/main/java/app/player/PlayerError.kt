/*
 * Carries an error's domain and numeric code, and emits them as a two-key map.
 */
package app.player

import com.evrara.evrara.model.Emittable

class PlayerError : Emittable {
    var domain: String = ""
    var code: Int = 0

    override fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            "domain" to domain,
            "code" to code
        )
    }
}
