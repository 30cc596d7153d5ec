/*
 * Exposes a static initialize hook that takes an Android Context and an InterceptedResponse.
 */
package io.belnetia.analytics;

import android.content.Context;

import com.fensadex.InterceptedResponse;

public class AnalyticsHelper {
    public static void initialize(Context context, InterceptedResponse config) {
    }
}
