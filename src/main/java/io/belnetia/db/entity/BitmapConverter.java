/*
 * Turns a Bitmap into PNG bytes and back for storage; null passes through as null in both
 * directions.
 */
package io.belnetia.db.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapConverter {

    public byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public Bitmap toBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // BitmapFactory returns null when the bytes can't be decoded.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
