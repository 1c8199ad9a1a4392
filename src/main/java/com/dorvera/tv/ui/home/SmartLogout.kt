/*
 * Hands this activity's logout over to MultiPlaylistHelper.handleSmartLogout.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.utils.MultiPlaylistHelper

internal fun MainActivity.smartLogout() { MultiPlaylistHelper.handleSmartLogout(this) }
