/*
 * Stores geofences in a local SQLite table and keeps that table in step with a JSON list of
 * geofences. replaceGeofences marks every row inactive, then passes each incoming entry to
 * insertGeofence, which inserts a new row or reactivates the existing one by identifier, and
 * finally deletes the rows still inactive. Because kept rows are only reactivated, their
 * is_entered flag survives a refresh. getGeofences reads every row into LocationModel objects, and
 * setEntered and setExited flip is_entered by identifier. Each data method opens and closes its
 * own database handle and passes exceptions to Insider.Instance.putLog instead of throwing.
 */
package com.pelteno.insider.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelteno.insider.Insider;
import com.pelteno.insider.model.LocationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceDatabase extends SQLiteOpenHelper {

    private String tableName = "location";
    /**
     * Projection used only by exists; getGeofences selects every column with SELECT *.
     */
    private final String[] columns = {
            "identifier",
            "is_entered",
            "radius",
            "latitude",
            "longitude"
    };
    /**
     * The "active" column only marks rows during replaceGeofences and is never read back into
     * LocationModel objects.
     */
    private String createTableSql = "create table if not exists " + tableName +
            " (id integer primary key autoincrement, " +
            "identifier text," +
            "is_entered integer," +
            "active integer," +
            "radius integer," +
            "latitude real," +
            "longitude real)";

    public GeofenceDatabase(Context context) {
        // Schema version 1; whenever the stored version differs, onUpgrade or onDowngrade drops
        // and recreates the table, losing all saved geofences.
        super(context, "insiderLocationDatabase", null, 1);
    }

    /**
     * Returns an empty list when the table is empty or the query fails; if an exception occurs
     * partway through the cursor, the rows read so far are still returned.
     */
    public ArrayList<LocationModel> getGeofences(){
        ArrayList<LocationModel> geofences = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM " + this.tableName, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        LocationModel geofence = new LocationModel();
                        geofence.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                        // is_entered is stored as 0 or 1 and handed to the model as an int.
                        geofence.setEntered(cursor.getInt(cursor.getColumnIndex("is_entered")));
                        geofence.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
                        geofence.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                        geofence.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                        geofences.add(geofence);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return geofences;
    }

    public void insertGeofence(String identifier, int radius, double latitude, double longitude) {
        try {
            // The existence check keeps at most one row per identifier when rows are only added
            // through this method.
            if (!exists(identifier)) {
                SQLiteDatabase db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("identifier", identifier);
                // New rows start as not entered and active, so a following delete of inactive rows
                // keeps them.
                cv.put("is_entered", 0);
                cv.put("active", 1);
                cv.put("radius", radius);
                cv.put("latitude", latitude);
                cv.put("longitude", longitude);

                db.insert(tableName, null, cv);
                db.close();
            } else {
                // For an existing identifier only the active flag changes; radius, coordinates and
                // is_entered keep their stored values even if the incoming entry differs.
                String sql = "UPDATE " + tableName + " SET active = 1 WHERE identifier = ?";
                execSqlWithArgs(sql, new Object[]{identifier}); // update existing geofence
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public void replaceGeofences(JSONArray geofences) {
        if (geofences != null) {
            try {
                int geofencesLength = geofences.length();
                // An empty array leaves the table untouched, because the mark and delete steps are
                // skipped.
                if (geofencesLength > 0) {
                    // Marks every row as a deletion candidate before the incoming list is applied.
                    execSql("UPDATE " + tableName + " SET active = 0 WHERE active = 1");
                    String identifier;
                    double longitude, latitude;
                    int radius;
                    JSONObject geofence;
                    for (int i = 0; i < geofencesLength; i++) {
                        // A missing key in any element throws into the catch below, which skips
                        // the delete, so no row is removed in that call.
                        geofence = geofences.getJSONObject(i);
                        identifier = geofence.getString("identifier");
                        radius = geofence.getInt("radius");
                        latitude = geofence.getDouble("latitude");
                        longitude = geofence.getDouble("longitude");
                        insertGeofence(identifier, radius, latitude, longitude);
                    }
                    // Removes rows absent from the incoming list, for example stored A and B with
                    // incoming A and C leave A (reactivated) and C (inserted), and B is deleted.
                    execSql("DELETE FROM " + tableName + " WHERE active = 0");
                }
            } catch (Exception e) {
                Insider.Instance.putLog(e);
            }
        }
    }

    public boolean exists(String identifier) {
        boolean retVal = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor;
            // LIMIT 1 is appended to the selection string so the query stops at the first match;
            // the result is false when the query fails.
            cursor = db.query(tableName, columns, "identifier = ? LIMIT 1", new String[]{identifier}, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    retVal = true;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return retVal;
    }

    public void setEntered(String identifier) {
        try {
            String sql = "UPDATE " + tableName + " SET is_entered = 1 WHERE identifier = ?";
            // Matches no row, and changes nothing, when the identifier is not stored.
            execSqlWithArgs(sql, new Object[]{identifier});
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public void setExited(String identifier) {
        try {
            String sql = "UPDATE " + tableName + " SET is_entered = 0 WHERE identifier = ?";
            execSqlWithArgs(sql, new Object[]{identifier});
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Runs raw SQL without bind arguments, so callers must build the full statement themselves.
     */
    public void execSql(String sql) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void execSqlWithArgs(String sql, Object[] bindArgs) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql, bindArgs);
            db.close();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createTableSql);
            // The indexes have no IF NOT EXISTS, so this relies on the table having been newly
            // created or just dropped, which also drops its indexes.
            db.execSQL("CREATE INDEX isenteredindex ON location(is_entered)");
            db.execSQL("CREATE INDEX identifierindex ON location(identifier)");
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drops every stored geofence and its entry state before the schema is rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

}
