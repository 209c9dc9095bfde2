// Stands in for the ad-consent / ad-config server: there is no network call. Its only data is the
// app's own cached ad data (FileUtils.readTempFile), a JSON object such as
// {"isStatusChanged": false, "data": {"account": {"title": "...", "careData": "...",
//  "askContinueData": "...", "description": "...", "button1": "...", "button2": "...",
//  "button3": "...", "learnMore": "Privacy#Learn more", "urlPp": "https://..."}}}.
// Without that file (the usual case) it has no consent data.
package standin.consent

import android.content.Context
import com.common.module.model.Account
import com.common.module.model.Consent
import com.common.module.model.Data
import com.cyvelia.computerfilemanager.utils.dialogs.FileUtils
import org.json.JSONException
import org.json.JSONObject

object ConsentServer {

    private fun readAdData(context: Context): JSONObject? {
        val response = FileUtils.readTempFile(context)
        if (response.isBlank()) {
            return null
        }
        return try {
            JSONObject(response)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * The consent texts of the cached ad data, or null when it holds none.
     */
    fun loadConsent(context: Context): Consent? {
        val account = readAdData(context)?.optJSONObject("data")?.optJSONObject("account") ?: return null
        fun text(key: String): String? = if (account.has(key)) account.optString(key) else null
        return Consent(
            Data(
                Account(
                    text("title"), text("careData"), text("askContinueData"), text("description"),
                    text("button1"), text("button2"), text("button3"), text("learnMore"), text("urlPp")
                )
            )
        )
    }

    /**
     * The "isStatusChanged" flag of the cached ad data, or null when it holds none.
     */
    fun isStatusChanged(context: Context): Boolean? {
        val adData = readAdData(context) ?: return null
        return if (adData.has("isStatusChanged")) adData.optBoolean("isStatusChanged") else null
    }
}
