/*
 * Reads and writes named settings through a content provider table that has `keyname` and
 * `keyvalue` columns. Each getter queries the rows whose `keyname` equals the given name, takes
 * the first row's `keyvalue` and converts it, falling back to the caller's default when there is
 * no row or something throws. `putValue` updates an existing key, or inserts one when the key is
 * missing and insertion is allowed. All methods share one resolver and one URI, and every
 * exception is logged rather than thrown.
 */
package com.branonex.ksw_dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SysVarClient {
    private static final String TAG = "SysProviderOpt";
    public static int sDefault = 0;
    private Context context;
    private ContentResolver resolver;
    /**
     * Every query, insert and update targets this single table URI.
     */
    private Uri uri = Uri.parse("content://com.branonex.eventcenter.SysVarProvider/SysVar");

    public SysVarClient(Context c) {
        this.context = c;
        this.resolver = this.context.getContentResolver();
    }

    public int getInt(String name, int defaultValue) {
        int ret = defaultValue;
        String[] params = new String[]{name};
        Cursor query = null;
        try {
            // A null projection returns all columns, and the name is bound as a selection argument
            // rather than concatenated into the selection.
            query = this.resolver.query(this.uri, null, "keyname=?", params, null);
            // With no matching row, `ret` stays at the default.
            if (query == null || query.getCount() <= 0) {
            } else if (query.moveToNext()) {
                String rs = query.getString(query.getColumnIndex("keyvalue"));
                // An empty value keeps the default; a non-numeric one such as "abc" makes
                // `parseInt` throw, which the catch below turns into the default.
                if (rs.length() > 0) {
                    ret = Integer.parseInt(rs);
                }
            }
            // The cursor is closed on both the normal path and the exception path.
            if (query != null) {
                query.close();
            }
        } catch (Exception e) {
            if (query != null) {
                query.close();
            }
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public Uri insertRow(String keyname, String keyvalue) {
        Uri provider = null;
        ContentValues values = new ContentValues();
        values.put("keyname", keyname);
        values.put("keyvalue", keyvalue);
        try {
            // Returns the URI the provider gives the new row, or null if the insert throws.
            provider = this.resolver.insert(this.uri, values);
            return provider;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return provider;
        }
    }

    public String getString(String name) {
        // Missing keys read back as an empty string.
        return getStringWithDefault(name, "");
    }

    public void putValue(String key, String value, boolean bIsPutValue) {
        String[] params = new String[]{key};
        String[] selKeyvalue = new String[]{"keyvalue"};
        Cursor query = null;
        try {
            // This query only tests whether the key exists; the existing value is not read.
            query = this.resolver.query(this.uri, selKeyvalue, "keyname=?", params, null);
            if (query != null && query.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put("keyvalue", value);
                if (query != null) {
                    query.close();
                    // Nulling the reference after closing stops the close below from running a
                    // second time on the update path.
                    query = null;
                }
                // The update sets `keyvalue` on every row with this key, not just the first.
                this.resolver.update(this.uri, values, "keyname=?", params);
            } else if (bIsPutValue) {
                insertRow(key, value);
            }
            if (query != null) {
                query.close();
            }
        } catch (Exception e) {
            if (query != null) {
                query.close();
            }
            Log.e(TAG, e.toString());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String[] params = new String[]{key};
        boolean ret = defaultValue;
        Cursor query = null;
        try {
            query = this.resolver.query(this.uri, null, "keyname=?", params, null);
            if (query == null || query.getCount() <= 0) {
            } else if (query.moveToNext()) {
                String rs = query.getString(query.getColumnIndex("keyvalue"));
                if (rs.length() > 0) {
                    // Only a value that parses to 1 gives true, so "0" and "2" both give false. An
                    // unparseable value leaves the default.
                    ret = Integer.parseInt(rs) == 1;
                }
            }
            if (query != null) {
                query.close();
            }
        } catch (Exception e) {
            if (query != null) {
                query.close();
            }
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    /**
     * Returns the first matching row's value, or value when no row matches or the query throws.
     */
    public String getStringWithDefault(String name, String value) {
        String ret = value;
        String[] params = new String[]{name};
        Cursor query = null;
        try {
            query = this.resolver.query(this.uri, null, "keyname=?", params, null);
            if (query == null || query.getCount() <= 0) {
                ret = value;
            } else if (query.moveToNext()) {
                ret = query.getString(query.getColumnIndex("keyvalue"));
            }
            if (query != null) {
                query.close();
            }
        } catch (Exception e) {
            if (query != null) {
                query.close();
            }
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    public void putString(String key, String value) {
        // Always allows insertion, so a missing key is created.
        putValue(key, value, true);
    }
}
