/*
 * FileManagerActivity.loadPrivacyPolicy calls this after it reads the consent data.
 */
package base.app.core.interfaces

/**
 * Told once the privacy-policy data is loaded, so the policy page can open.
 */
interface PrivacyPolicyClickListener {
    fun onPrivacyPolicyClick()
}
