package miratec.pipi.SFunc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picked picture into a file path.
 */
public class SFileUtils {

    // "file" Uri: its own path. "content" Uri: the DATA column MediaStore keeps for it. null when
    // neither gives a path.
    public static String getPath(Context context, Uri uri) {
        String Scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(Scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(Scheme)) {
            String[] Projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, Projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int Index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (Index >= 0) {
                        return cursor.getString(Index);
                    }
                }
            } catch (Exception e) {/*Ignore*/}
        }
        return null;
    }
}
