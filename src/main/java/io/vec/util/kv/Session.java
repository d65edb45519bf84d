package io.vec.util.kv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

/**
 * Reads and writes the key-value pairs of SessionProvider, so every process sees the same values
 * and observers hear each put and remove. Values are stored as text; a getter returns its default
 * when the key is missing.
 */
public class Session {
    private final ContentResolver resolver;

    public Session(Context context) {
        resolver = context.getContentResolver();
    }

    public String getString(String key, String defaultValue) {
        Cursor cursor = resolver.query(SessionProvider.contentUri,
                new String[]{SessionProvider.COLUMN_VALUE}, SessionProvider.COLUMN_KEY + " = ?",
                new String[]{key}, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** A null value is stored as a missing one, so the getters return their default for it. */
    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SessionProvider.COLUMN_KEY, key);
        values.put(SessionProvider.COLUMN_VALUE, value);
        resolver.insert(SessionProvider.contentUri, values);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void remove(String key) {
        resolver.delete(SessionProvider.contentUri, SessionProvider.COLUMN_KEY + " = ?", new String[]{key});
    }

    /** observer hears every put and remove (and a wipe of the whole session). */
    public void registerObserver(ContentObserver observer, boolean notifyForDescendants) {
        resolver.registerContentObserver(SessionProvider.contentUri, notifyForDescendants, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        resolver.unregisterContentObserver(observer);
    }
}
