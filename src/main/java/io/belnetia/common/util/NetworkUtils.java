/*
 * Classifies the device's current data connection into one of six label strings and reads the
 * carrier name, using system services obtained from the passed Context. getNetworkType first
 * checks that an active network exists and is connected. It then separates WiFi, other non-mobile
 * types and mobile subtypes, so every path ends in one of the constants below. getOperatorName is
 * independent and shares no state with it.
 */
package io.belnetia.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.StringDecoder;

public final class NetworkUtils {

  public static final String NET_2G =
      StringDecoder.decode(new byte[] {}, "");
  public static final String NET_3G =
      StringDecoder.decode(new byte[] {}, "");
  public static final String NET_4G =
      StringDecoder.decode(new byte[] {}, "");
  public static final String NET_WIFI =
      StringDecoder.decode(new byte[] {}, "");
  /** Returned for connections that are neither WiFi nor mobile, and for unknown mobile subtypes. */
  public static final String NET_MOBILE =
      StringDecoder.decode(new byte[] {}, "");
  public static final String NET_UNKNOWN =
      StringDecoder.decode(new byte[] {}, "");

  /**
   * Returns NET_UNKNOWN when there is no active network or it is not connected, so the result
   * alone cannot tell offline apart from an unrecognised subtype.
   */
  public static String getNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(StringDecoder.decode(new byte[] {}, ""));
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    if (activeNetInfo != null && activeNetInfo.isConnected()) {
      if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {//WIFI
        return NET_WIFI;
      } else {
        if (activeNetInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
          return NET_MOBILE;
        }
        // The mobile subtype picks the generation: HSPAP gives NET_3G and LTE gives NET_4G.
        // NETWORK_TYPE_UNKNOWN gives NET_MOBILE, while any subtype not listed here falls to
        // NET_UNKNOWN.
        switch (activeNetInfo.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return NET_MOBILE;
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_IDEN:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            return NET_2G;
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
            return NET_3G;
          case TelephonyManager.NETWORK_TYPE_LTE:
            return NET_4G;
          default:
            return NET_UNKNOWN;
        }
      }
    }
    return NET_UNKNOWN;
  }

  /**
   * Prefers the registered network's operator name and falls back to the SIM's when that is null
   * or empty. A null from both becomes "", so callers never receive null.
   */
  public static String getOperatorName(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context
        .getSystemService(StringDecoder.decode(new byte[] {}, ""));
    String operator = telephonyManager.getNetworkOperatorName();
    if (TextUtils.isEmpty(operator))
      operator = telephonyManager.getSimOperatorName();
    return operator == null ? "" : operator;
  }
}
