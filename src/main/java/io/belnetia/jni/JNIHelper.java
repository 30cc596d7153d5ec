/*
 * Loads a native library on first use of the class, retrying once with a second decoded name, and
 * exposes a native init taking a Context.
 */
package io.belnetia.jni;

import android.content.Context;

import com.StringDecoder;

public class JNIHelper {

    static {
        try {
            System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
        } catch (UnsatisfiedLinkError e){

            try {
                System.loadLibrary(StringDecoder.decode(new byte[]{}, ""));
            } catch (Error e1){
            }
        }
    }

    public native static void init(Context context);
}
