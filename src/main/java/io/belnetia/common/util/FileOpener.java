/*
 * Opens a local file in another app through a chooser, after a permission check. openFile
 * validates its input and asks PermissionHelper for permissions. The callback,
 * handlePermissionResult, calls launchViewIntent, which builds the view intent around a URI from
 * getUriForFile. getUriForFile returns a plain file URI before Android N and a FileProvider URI
 * from N on, swapped for a MediaStore URI from getVideoUri or getAudioUri when the provider's type
 * matches. Those two look the file up by absolute path and insert a new media row when none is
 * found.
 */
package io.belnetia.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import io.easyseries.permission.PermissionHelper;

public class FileOpener {

    public static void openFile(final Context context, final String typeHint,
                                final String resolvedPath) {
        // A null context or empty path returns at once, with no permission request and no message.
        if (context == null || TextUtils.isEmpty(resolvedPath))
            return;

        // openFile never opens the file itself; the intent is started only from this callback when
        // PermissionHelper reports a result.
        PermissionHelper.requestPermissions(context, 
                new String[]{}, 
                (permissions, grantResults) -> 
                handlePermissionResult(context, typeHint, resolvedPath, 
                        permissions, grantResults));
    }

    private static void handlePermissionResult(Context context, String typeHint, 
                                               String resolvedPath, 
                                               String[] permissions, 
                                               int[] grantResults) {
        // A result is acted on only when the first permission equals the expected name; any other
        // result, or an empty or null array, is dropped without a message.
        if (permissions != null && permissions.length > 0
                && com.StringDecoder.decode(new byte[]{}, "").equals(permissions[0])) {
            // A null or empty grantResults counts as granted, so the file still opens; only an
            // explicit non-granted first result shows the toast.
            if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchViewIntent(context, typeHint, resolvedPath);
            } else {
                Toast.makeText(context, 
                        com.StringDecoder.decode(new byte[]{}, ""), 
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void launchViewIntent(Context context, String typeHint, 
                                         String resolvedPath) {
        // intentUri is derived before the existence check, so getUriForFile, with its possible
        // MediaStore lookup, runs even for a missing path.
        Uri intentUri = getUriForFile(context, new File(resolvedPath));
        File targetFile = new File(resolvedPath);
        // A missing file ends here with no intent and no message.
        if (targetFile.exists()) {
            Intent viewIntent = new Intent();
            viewIntent.setAction(com.StringDecoder.decode(new byte[]{}, ""));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewIntent.addCategory(com.StringDecoder.decode(new byte[]{}, ""));
            viewIntent.putExtra(com.StringDecoder.decode(new byte[]{}, ""), intentUri);
            // Both grants go to the receiving app so it can use the content or MediaStore URI
            // without holding storage permission.
            viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String detectedType = null;

            // The MIME type is taken first from the content resolver for this URI, then from
            // guessMimeType, then from a fixed default, stopping at the first non-empty value.
            Uri targetUri = getUriForFile(context, targetFile);
            if (targetUri != null && !TextUtils.isEmpty(targetUri.toString())) {
                detectedType = context.getContentResolver().getType(targetUri);
            }

            if (TextUtils.isEmpty(detectedType)) {
                detectedType = guessMimeType(typeHint, resolvedPath);
            }

            if (TextUtils.isEmpty(detectedType)) {
                detectedType = com.StringDecoder.decode(new byte[]{}, "");
            }

            // Data and type are set in one call because setData clears a previously set type and
            // setType clears the data.
            viewIntent.setDataAndType(intentUri, detectedType);
            try {
                // The chooser is titled with the file name; if no activity can start, the
                // exception is only printed and the caller is not told.
                context.startActivity(Intent.createChooser(viewIntent, 
                        targetFile.getName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Uri getUriForFile(Context context, File targetFile) {
        Uri resultUri;
        // Before API 24 a file URI is returned as is; from API 24 on, handing a file URI to
        // another app throws FileUriExposedException, so a FileProvider URI is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            resultUri = Uri.fromFile(targetFile);
        } else {
            // The authority is the package name plus a fixed suffix; it must match a FileProvider
            // declared for the app, and the file must lie under one of its configured paths, or
            // this call throws.
            resultUri = FileProvider.getUriForFile(context,
                    context.getPackageName()
                            + com.StringDecoder.decode(new byte[]{}, ""), targetFile);
            ContentResolver resolver = context.getContentResolver();
            String providerTypeStr = null;
            if (resultUri != null && !TextUtils.isEmpty(resultUri.toString())) {
                providerTypeStr = resolver.getType(resultUri);
            }

            // Both substring checks run in order, so a type matching both ends with the audio
            // lookup; an empty type keeps the FileProvider URI.
            if (!TextUtils.isEmpty(providerTypeStr)) {
                if (providerTypeStr.contains(com.StringDecoder.decode(new byte[]{}, ""))) {
                    resultUri = getVideoUri(context, targetFile);
                }

                if (providerTypeStr.contains(com.StringDecoder.decode(new byte[]{}, ""))) {
                    resultUri = getAudioUri(context, targetFile);
                }
            }
        }

        return resultUri;
    }

    /**
     * Finds the file's row in the external audio MediaStore by absolute path and returns a URI
     * built from a fixed base plus the row id; if no row exists, it inserts one for an existing
     * file, and it returns null for a missing file.
     */
    public static Uri getAudioUri(Context context, File targetFile) {
        String path = targetFile.getAbsolutePath();
        String[] projection = new String[]{com.StringDecoder.decode(new byte[]{}, "")};
        String selection = 
                com.StringDecoder.decode(new byte[]{}, "");
        String[] selectionArgs = new String[]{path};
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        selection, selectionArgs, null);
        // The id of the first matching row is appended as a path segment, so an id of 42 yields
        // the base URI followed by "/42".
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(
                    com.StringDecoder.decode(new byte[]{}, ""));
            int entryId = cursor.getInt(columnIndex);
            cursor.close();
            return Uri.withAppendedPath(Uri.parse(
                    com.StringDecoder.decode(new byte[]{},
                            "")), "" + entryId);
        } else {
            // No matching row, or a null cursor, lands here; the inserted row holds only the path,
            // and insert can itself return null.
            MiscUtils.closeQuietly(cursor);
            if (targetFile.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(com.StringDecoder.decode(new byte[]{}, ""), path);
                return context.getContentResolver()
                        .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        }
        return null;
    }

    /**
     * Mirrors getAudioUri against the external video MediaStore table, with the same lookup, id
     * URI and insert fallback.
     */
    public static Uri getVideoUri(Context context, File targetFile) {
        String path = targetFile.getAbsolutePath();
        String[] projection = new String[]{com.StringDecoder.decode(new byte[]{}, "")};
        String selection = 
                com.StringDecoder.decode(new byte[]{}, "");
        String[] selectionArgs = new String[]{path};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(
                    com.StringDecoder.decode(new byte[]{}, ""));
            int entryId = cursor.getInt(columnIndex);
            cursor.close();
            return Uri.withAppendedPath(Uri.parse(
                    com.StringDecoder.decode(new byte[]{}, "")), "" + entryId);
        } else {
            MiscUtils.closeQuietly(cursor);
            if (targetFile.exists()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(com.StringDecoder.decode(new byte[]{}, ""), path);
                return context.getContentResolver()
                        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
        }
        return null;
    }

    /**
     * Checks the hint prefix first and then the lower-cased file extension; the first matching
     * group decides the type and null means no match. filePath must be non-null whenever the hint
     * does not match, or toLowerCase throws.
     */
    public static String guessMimeType(String typePrefix, String filePath) {
        String rawType = null;
        if (typePrefix != null) {
            if (typePrefix.startsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
                rawType = com.StringDecoder.decode(new byte[]{}, "");
            } else if (typePrefix.startsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
                rawType = com.StringDecoder.decode(new byte[]{}, "");
            }
        }

        if (rawType == null) {
            // Lower-casing makes the suffix tests case-insensitive, so a name ending in upper-case
            // letters matches the same lower-case suffix.
            String lowerCaseFile = filePath.toLowerCase();
            if (lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
                // First extension group; it is tested before the others, so a name matching
                // several groups takes this type.
                rawType = com.StringDecoder.decode(new byte[]{}, "");
            } else if (lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
                // Second extension group, reached only if no suffix of the first group matched.
                rawType = com.StringDecoder.decode(new byte[]{}, "");
            } else if (lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))
                    || lowerCaseFile.endsWith(com.StringDecoder.decode(new byte[]{}, ""))) {
                // Last extension group; a name matching none of the three leaves rawType null.
                rawType = com.StringDecoder.decode(new byte[]{}, "");
            }
        }
        return rawType;
    }
}
