/*
 * Wraps one SQLite file, config.db, whose tables are all created in onCreate at version 1. Callers
 * open an instance, read or write through the helper methods and close it. Reads return the raw
 * Cursor, which the caller must close. Writes either run SQL text the caller builds (insert) or
 * bind values through ContentValues (update, updateById, updateIntsById, delete). Every method
 * opens the writable database on each call.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The app's local store: settings rows, contacts, geofences and events waiting to be sent. Most
 * tables hold a single row that callers insert once and then update as a whole.
 */
public class DatabaseSQLite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "config.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, "
                + "phoneCall INTEGER, sms INTEGER, sosAlarm INTEGER, fireAlarm INTEGER, emergencyAlarm INTEGER, "
                + "onMyWayAlarm INTEGER)");
        db.execSQL("CREATE TABLE server (ip TEXT, port INTEGER, name TEXT, phone TEXT)");
        db.execSQL("CREATE TABLE configuration (pin TEXT, timer INTEGER, background INTEGER, sound INTEGER, "
                + "sosOnPowerButton INTEGER, repeatSound INTEGER)");
        db.execSQL("CREATE TABLE language (language TEXT, code TEXT)");
        db.execSQL("CREATE TABLE reader (ip TEXT, port INTEGER, email TEXT, messagePhone TEXT, callPhone TEXT, "
                + "sosAlarmCode TEXT, sosCancelAlarmCode TEXT, assistanceAlarmCode TEXT, assistanceCancelAlarmCode TEXT, "
                + "fireAlarmCode TEXT, fireCancelAlarmCode TEXT, testAlarmCode TEXT, btnFire TEXT, btnAssistance TEXT, "
                + "sosDelayedTimerStartCode TEXT, sosDelayedTimerCancelCode TEXT, sosDelayedRestorationCode TEXT, "
                + "sosDelayedCode TEXT, sosDelayedNowCode TEXT, sosDelayedMinCode TEXT, accountId TEXT, grupoId TEXT, "
                + "envioAudioAuto TEXT, envioVideoAuto TEXT)");
        // Builds twelve groups of four button columns. For i = 1 it appends "btn_nombre_1 TEXT,
        // btn_formato_1 TEXT, btn_url_1 TEXT, btn_target_1 INTEGER", and each later group is
        // prefixed by a comma.
        StringBuilder alerts = new StringBuilder("CREATE TABLE alerts (");
        for (int i = 1; i <= 12; i++) {
            alerts.append(i == 1 ? "" : ", ")
                    .append("btn_nombre_").append(i).append(" TEXT, ")
                    .append("btn_formato_").append(i).append(" TEXT, ")
                    .append("btn_url_").append(i).append(" TEXT, ")
                    .append("btn_target_").append(i).append(" INTEGER");
        }
        db.execSQL(alerts.append(")").toString());
        // nextPacketId updates this table as a whole, so it always holds exactly one row.
        db.execSQL("CREATE TABLE packetid (packetid INTEGER)");
        // The seed row starts the counter at 0.
        ContentValues packetId = new ContentValues();
        packetId.put("packetid", 0);
        db.insert("packetid", null, packetId);
        db.execSQL("CREATE TABLE timerAlarm (time INTEGER, sound TEXT, background INTEGER)");
        db.execSQL("CREATE TABLE geocercaDealer (geocercaName TEXT, geocercaDispersion INTEGER, geocercaCoords TEXT)");
        db.execSQL("CREATE TABLE home_configuration (sosButtonVisible INTEGER, fireButtonVisible INTEGER, "
                + "emergencyButtonVisible INTEGER, onMyWayButtonVisible INTEGER, iAmHereButtonVisible INTEGER)");
        // Tables with an _id column can be addressed by updateById and updateIntsById.
        db.execSQL("CREATE TABLE destination_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "latitude TEXT, longitude TEXT, address TEXT)");
        db.execSQL("CREATE TABLE delayed_events_queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE geocerca (_id TEXT, nombre TEXT, latitud TEXT, longitud TEXT, radio INTEGER, "
                + "enabled INTEGER, tipo TEXT, ultimoRecibido TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Exposes the writable database to callers that need plain SQLite calls.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public Cursor query(String table, String selection, String[] selectionArgs) {
        // Returns all columns in no set order; on an empty table, moveToFirst on the cursor
        // returns false.
        return getWritableDatabase().query(table, null, selection, selectionArgs, null, null, null);
    }

    /**
     * columns and values are SQL text as the callers build it, e.g. "name, number" and
     * "'Ana', '555'".
     */
    public void insert(String table, String columns, String values) {
        // The columns and values text go into the statement exactly as passed, so quoting is the
        // caller's job.
        getWritableDatabase().execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")");
    }

    /**
     * Sets the fields on every row of the table.
     */
    public void update(String table, List<String> fields, List<String> values) {
        // With no where clause, every row in the table is changed.
        getWritableDatabase().update(table, toContentValues(fields, values), null, null);
    }

    public void updateById(String table, String id, List<String> fields, List<String> values) {
        // Only rows whose _id equals id change; if no row matches, nothing is written.
        getWritableDatabase().update(table, toContentValues(fields, values), "_id = ?", new String[]{id});
    }

    public void updateIntsById(String table, String id, List<String> fields, List<Integer> values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            // Integers need no quote handling, so they are put as they are.
            contentValues.put(fields.get(i), values.get(i));
        }
        getWritableDatabase().update(table, contentValues, "_id = ?", new String[]{id});
    }

    public void delete(String table, String column, String value) {
        // The value is bound as a parameter, while the column name goes into the clause as given.
        getWritableDatabase().delete(table, column + " = ?", new String[]{value});
    }

    public void deleteAll(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * The callers double single quotes for SQL literals; the values are bound as parameters here,
     * so the doubling is undone.
     */
    private static ContentValues toContentValues(List<String> fields, List<String> values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < fields.size(); i++) {
            String value = values.get(i);
            // For example, "O''Neil" is stored as "O'Neil"; a null value stays null and clears the
            // column.
            contentValues.put(fields.get(i), value == null ? null : value.replace("''", "'"));
        }
        return contentValues;
    }
}
