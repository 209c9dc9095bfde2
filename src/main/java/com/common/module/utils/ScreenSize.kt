package com.common.module.utils

import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig

/**
 * The screen width stored by storeScreenSize(); 0 until then.
 */
val SCREEN_WIDTH: Int get() = AppConfig.screenWidth
