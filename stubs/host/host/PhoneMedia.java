// Stand-in for the phone's media store (MediaStore, authority "media") with the sounds a phone comes
// with. Robolectric's own store keeps the rows, in one table whatever the volume; this one notes
// each row's volume and lists a volume's collection with that volume's rows only, as Android does,
// so the internal volume's ringtones are not heard again on the external one. Each sound is
// playable by the phone's media player for as long as its duration says.
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PhoneMedia extends ContentProvider {

    // The system's sounds on the internal volume: title, duration (ms), kind
    private static final Object[][] Sounds = {
            {"Bell", 4000, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {"Chime", 3000, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {"Marimba", 5000, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {"Ping", 800, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}};

    private ContentProvider Store;

    // Made by Robolectric.setupContentProvider before it takes the authority over from Robolectric's store
    @Override
    public boolean onCreate() {
        Store = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
        for (Object[] S : Sounds) {
            ContentValues CV = new ContentValues();
            CV.put(MediaStore.MediaColumns.TITLE, (String) S[0]);
            CV.put(MediaStore.Audio.AudioColumns.TITLE_KEY, MediaStore.Audio.keyFor((String) S[0]));
            CV.put(MediaStore.MediaColumns.DISPLAY_NAME, S[0] + ".ogg");
            CV.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
            CV.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE.equals(S[2]) ? "Ringtones/" : "Notifications/");
            CV.put(MediaStore.MediaColumns.DURATION, (Integer) S[1]);
            CV.put((String) S[2], 1);
            Uri U = insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, CV);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), U), new ShadowMediaPlayer.MediaInfo((Integer) S[1], 0));
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues CV = new ContentValues(values);
        CV.put(MediaStore.MediaColumns.VOLUME_NAME, MediaStore.getVolumeName(uri));
        return Store.insert(uri, CV);
    }

    // A volume's collection (volume/type/media) has that volume's rows only
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle Args = queryArgs == null ? new Bundle() : new Bundle(queryArgs);
        if (uri.getPathSegments().size() == 3) {
            String Selection = Args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
            String[] SelectionArgs = Args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            SelectionArgs = SelectionArgs == null ? new String[1] : Arrays.copyOf(SelectionArgs, SelectionArgs.length + 1);
            SelectionArgs[SelectionArgs.length - 1] = MediaStore.getVolumeName(uri);
            Args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, (Selection == null ? "" : "(" + Selection + ") AND ") + MediaStore.MediaColumns.VOLUME_NAME + "=?");
            Args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, SelectionArgs);
        }
        return Store.query(uri, projection, Args, signal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public String getType(Uri uri) {
        return Store.getType(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return Store.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return Store.update(uri, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return Store.openFile(uri, mode);
    }
}
