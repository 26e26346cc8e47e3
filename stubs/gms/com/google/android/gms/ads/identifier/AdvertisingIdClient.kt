/*
 * Stand-in for Google Play services' AdvertisingIdClient, which needs Play services on a device.
 * Only the members that the SDK calls: it answers with an ID of its own making that stays the same
 * for the life of the process, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
  private val processAdvertisingId = UUID.randomUUID().toString()

  class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

  @JvmStatic
  fun getAdvertisingIdInfo(context: Context): Info = Info(processAdvertisingId, false)
}
