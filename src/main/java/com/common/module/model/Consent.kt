/*
 * Mirrors the nested shape of the consent data, from Consent to Data to Account. Every field is
 * nullable and mutable, so readers go through ?. chains, as onLearnMore does.
 */
package com.common.module.model

/**
 * Ad-consent data: the texts of the consent dialog and the privacy-policy url.
 */
class Consent(var data: Data?)

class Data(var account: Account?)

/**
 * learnMore holds "privacy title#link text". button2 and button3 may be empty, which hides those
 * choices.
 */
class Account(
    var title: String?,
    var careData: String?,
    var askContinueData: String?,
    var description: String?,
    var button1: String?,
    var button2: String?,
    var button3: String?,
    var learnMore: String?,
    var urlPp: String?
)
