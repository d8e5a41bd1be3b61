package com.mivorio.dev130378.app230055.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the system's media provider (MediaStore, authority "media"), which the app cannot
 * reach under Robolectric: SetRingtoneService registers the sound it copied there, and
 * RingtoneManager asks it for the sound's type before it makes the sound a default. It keeps the
 * rows inserted (into any of its tables) in memory, gives each the next id, deletes rows by their
 * file path (_data) and answers getType with a row's MIME_TYPE. Tests install it with
 * {@link #install()}.
 */
public class MediaStoreStandIn extends ContentProvider {

    public final Map<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();
    private long nextId = 1;

    /** Installs a fresh stand-in as the "media" provider of the test's application. */
    public static MediaStoreStandIn install() {
        MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // RingtoneManager asks for the type under the uri with the user's id (user 0) added.
        ShadowContentResolver.registerProviderInternal("0@media", provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    /** Deletes the rows whose _data is the first selection argument. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
            if (selectionArgs[0].equals(it.next().getAsString(MediaStore.MediaColumns.DATA))) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
