/*
 * Base activity that sets up each screen and drives the ad-consent flow. onCreate stores the
 * screen size and inflates getLayoutId. loadConsent reads the consent data, records the EEA and
 * consent flags in AppPref, and then either opens the consent dialog or completes callback at
 * once. The dialog's choices come back through consentClickListener, which sets
 * ADS_CONSENT_SET_KEY and completes, or which starts the ad-free purchase. consentLoaded links the
 * two paths, because onPostCreate completes callback itself only when loadConsent has not run.
 */
package com.cyvelia.computerfilemanager.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.media2.showToastSafely
import base.app.core.interfaces.PrivacyPolicyClickListener
import com.app.base.interfaces.ActivityCallback
import com.app.base.interfaces.ConsentClickListener
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.showUserConsentDialog
import com.cyvelia.computerfilemanager.utils.dialogs.storeScreenSize
import standin.billing.BillingStandIn
import standin.consent.ConsentServer

/**
 * Base of the app's screens. onCreate stores the screen size and sets the layout of getLayoutId.
 * callback hears onComplete once the consent setup is done: through loadConsent, or, for a
 * screen that does not call it while being created, right after its onCreate.
 */
abstract class FileManagerActivity : AppCompatActivity() {

    /**
     * Null skips setContentView.
     */
    abstract fun getLayoutId(): Int?

    abstract val callback: ActivityCallback?

    private var consentLoaded = false
    /**
     * Holds the elapsedRealtime of the last click that went through; 0 means none yet, so the
     * first click always passes.
     */
    private var lastClickTime = 0L

    companion object {
        /**
         * Set while a permission or settings screen started for a result is open.
         */
        private var isStartedForResult = false

        /**
         * The flag lives in the companion, so every screen in the process shares it.
         */
        fun setStartedForResult(value: Boolean) {
            isStartedForResult = value
        }

        /**
         * The plain toast has no icon, so showIcon does not change it.
         */
        fun showMessage(context: Context, message: String, showIcon: Boolean = false) {
            context.showToastSafely(message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the size is stored before any view is inflated.
        storeScreenSize()
        getLayoutId()?.let { setContentView(it) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate runs after onCreate, so a loadConsent call made in onCreate has already set
        // consentLoaded, and this second onComplete is skipped.
        if (!consentLoaded) {
            callback?.onComplete()
        }
    }

    fun showToast(message: String, showIcon: Boolean = false) {
        showMessage(this, message, showIcon)
    }

    fun launchActivity(intent: Intent) {
        startActivity(intent)
    }

    fun setToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }

    /**
     * True for a second click within a second of the last one that went through.
     */
    fun isClickBlocked(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // With clicks at 5000, 5600 and 6100 ms, the second is blocked and the third passes. A
        // blocked click leaves lastClickTime at 5000, and 6100 - 5000 = 1100.
        if (lastClickTime != 0L && now - lastClickTime < 1000) {
            return true
        }
        lastClickTime = now
        return false
    }

    /**
     * Buys the ad-free version. A purchase removes the ads, a pending one is remembered for the
     * pending-purchase dialog, and an unpaid answer changes nothing.
     */
    fun startAdFreePurchase() {
        BillingStandIn.launchPurchase(this, "ads_free_version") { state ->
            when (state) {
                BillingStandIn.PurchaseState.PURCHASED -> {
                    AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                    // A completed purchase clears any earlier pending flag.
                    AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
                    callback?.onComplete()
                }
                BillingStandIn.PurchaseState.PENDING -> {
                    AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
                    callback?.onComplete()
                }
                // UNPAID leaves the preferences alone and does not call onComplete.
                BillingStandIn.PurchaseState.UNPAID -> {}
            }
        }
    }

    /**
     * Reads the consent data. When it asks for consent that was never given (and ads are not
     * removed) the consent dialog opens and callback hears onComplete after a choice; otherwise
     * at once.
     */
    fun loadConsent(callback: ActivityCallback) {
        // Set first, so even when this call ends in the dialog, onPostCreate will not complete
        // callback a second time.
        consentLoaded = true
        val consent = ConsentServer.loadConsent(this)
        // A null status leaves the stored isStatusChanged value as it was.
        ConsentServer.isStatusChanged(this)?.let {
            AppPref.getInstance().setValue("isStatusChanged", it)
        }
        if (consent != null) {
            AppConfig.consent = consent
            // Having consent data is what marks the user as EEA here.
            AppPref.getInstance().setValue("EEA_USER", true)
        } else {
            // Without consent data (outside the EEA) no consent is asked for, so it counts as set.
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        }
        val prefs = AppPref.getInstance().sharedPreferences
        // An EEA user therefore sees the dialog until a choice sets ADS_CONSENT_SET_KEY, and
        // loadConsent never shows it to a user whose ads are removed.
        if (consent != null && !prefs.getBoolean("ADS_CONSENT_SET_KEY", false) &&
            !prefs.getBoolean("REMOVE_ADS_KEY", false)
        ) {
            // Passes false for isCancelable, while showConsentForm passes true.
            showConsentDialog(false, callback, consent)
        } else {
            callback.onComplete()
        }
    }

    fun showConsentDialog(isCancelable: Boolean, callback: ActivityCallback?, consent: Consent) {
        showUserConsentDialog(isCancelable, callback, consent, consentClickListener)
    }

    /**
     * Opens the consent dialog from freshly read consent data; without any, callback hears
     * onComplete at once.
     */
    fun showConsentForm(callback: ActivityCallback) {
        val consent = ConsentServer.loadConsent(this)
        if (consent != null) {
            AppConfig.consent = consent
            showConsentDialog(true, callback, consent)
        } else {
            callback.onComplete()
        }
    }

    /**
     * Reads the consent data, which holds the policy url, then lets listener open the policy.
     */
    fun loadPrivacyPolicy(listener: PrivacyPolicyClickListener) {
        // listener is called even when no consent data comes back, and any earlier
        // AppConfig.consent is kept.
        ConsentServer.loadConsent(this)?.let { AppConfig.consent = it }
        listener.onPrivacyPolicyClick()
    }

    /**
     * Accept and non-personalize store the same flag, so AppPref does not record which one was
     * chosen.
     */
    private val consentClickListener = object : ConsentClickListener {
        override fun onAccept(callback: ActivityCallback) {
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
            callback.onComplete()
        }

        override fun onNonPersonalize(callback: ActivityCallback) {
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
            callback.onComplete()
        }

        // No callback is passed on here. Completion comes from startAdFreePurchase, which calls
        // callback?.onComplete() on a purchase or a pending one.
        override fun onInApp() {
            startAdFreePurchase()
        }

        override fun onLearnMore(consent: Consent) {
            val intent = Intent(this@FileManagerActivity, PrivacyPolicyActivity::class.java)
            // A null urlPp reaches PrivacyPolicyActivity as a missing extra, which leaves its page
            // blank.
            intent.putExtra("url", consent.data?.account?.urlPp)
            startActivity(intent)
        }

        // Dismissing calls no callback, so a waiting onComplete never arrives.
        override fun onDismiss() {}
    }
}
