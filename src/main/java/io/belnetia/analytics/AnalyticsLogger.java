/*
 * Sends analytics events to Firebase Analytics and errors to Crashlytics, acting as a Logger
 * implementation. The static logEvent hands an event to whatever Logger LogHelper.getLogger
 * returns. When that logger is this class, log turns the alternating key/value strings into a map
 * with buildParams, converts the map to a Bundle through LogHelper.toBundle, and posts it under
 * the event name. The Context given to the constructor is the only instance state and is used for
 * every Firebase call.
 */
package io.belnetia.analytics;

import android.content.Context;
import android.os.Bundle;

import com.StringDecoder;
import com.fensadex.LogHelper;
import com.fensadex.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger implements Logger {
    /**
     * Set once by the constructor and passed to FirebaseAnalytics.getInstance on each log call, so
     * it must be non-null before log is used.
     */
    private Context context;

    public AnalyticsLogger(Context context) {
        this.context = context;
    }

    /**
     * Each constant is computed once, during class initialization, by a StringDecoder.decode call;
     * being public static final, the values can be shared by other classes.
     */
    public static final String CONST_A = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_B = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_C = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_D = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_E = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_F = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_G = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_H = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_I = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_J = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_K = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_L = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_M = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_N = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_O = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_P = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Q = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_R = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_S = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_T = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_U = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_V = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_W = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_X = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Y = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Z = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_A_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_B_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_C_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_D_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_E_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_F_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_G_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_H_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_I_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_J_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_K_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_L_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_M_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_N_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_O_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_P_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Q_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_R_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_S_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_T_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_U_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_V_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_W_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_X_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Y_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_Z_UPPER = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AA = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AB = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AC = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AD = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AE = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AF = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AG = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AH = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AI = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AJ = StringDecoder.decode(new byte[] {}, "");
    public static final String CONST_AK = StringDecoder.decode(new byte[] {}, "");

    /**
     * Goes through the logger held by LogHelper rather than this instance, so the event reaches
     * whichever Logger is registered there; values should follow the key/value pairing that log
     * expects.
     */
    public static void logEvent(String name, String... values) {
        LogHelper.getLogger().log(name, values);
    }

    public static void start(String name) {}
    public static void stop(String name) {}
    public static void onActivityResumed(Context context) {}
    public static void onActivityPaused(Context context) {}

    // Pairs alternating keys and values; values are capped at 240 characters.
    private static Map<String, String> buildParams(String[] values) {
        // Stays null when values is null or empty, and log relies on that null to send the event
        // with no parameters; for example, ("screen", "home") gives {screen=home}.
        Map<String, String> props = null;
        if (values != null && values.length > 0) {
            // An odd count would leave the last key without a value, so it is rejected with
            // IllegalArgumentException before any map is built; the exception passes straight out
            // of log to the caller.
            if (values.length % 2 == 1) {
                throw new IllegalArgumentException(StringDecoder.decode(new byte[] {}, ""));
            }
            props = new HashMap<>();
            // Steps by two, reading key i and value i + 1; the even-length check above keeps i + 1
            // inside the array.
            for (int i = 0; i < values.length; i += 2) {
                String value = values[i + 1];
                // Null values are replaced with an empty string so the length check below cannot
                // throw a NullPointerException; keys are not checked and go into the HashMap as
                // given.
                if (value == null) {
                    value = "";
                }

                // Length is counted in UTF-16 chars; a 300-char value keeps its first 240 chars,
                // and a 240-char value is left unchanged.
                if (value.length() > 240) {
                    value = value.substring(0, 240);
                }

                // Repeated keys overwrite earlier ones, so ("k", "1", "k", "2") gives {k=2}.
                props.put(values[i], value);
            }
        }
        return props;
    }

    @Override
    public void logError(Throwable e) {
        com.crashlytics.android.Crashlytics.logException(e);
    }

    @Override
    public void logError(Throwable e, String message) {
        com.crashlytics.android.Crashlytics.log(message);
        com.crashlytics.android.Crashlytics.logException(e);
    }

    @Override
    public void log(String name, String... values) {
        // A null map means no parameters were supplied; an odd-length values array throws from
        // here before anything is sent.
        Map<String, String> props = buildParams(values);
        if (props != null) {
            Bundle bundle = LogHelper.toBundle(props);
            // The Firebase instance is looked up on each call through the stored context rather
            // than being cached in a field.
            FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
        } else {
            FirebaseAnalytics.getInstance(context).logEvent(name, null);
        }
    }
}
