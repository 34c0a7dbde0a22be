/*
 * Keeps the configuration of remote units in a local SQLite database: device rows, their users,
 * analog and digital inputs and outputs, expansions, ports, alarms, thermostats, user-to-I/O link
 * rows, and outgoing and multipart message records. Each accessor gets the helper's shared
 * connection from getReadableDatabase or getWritableDatabase, runs its statements, and copies
 * cursor columns by name into plain model objects, closing its cursor before returning. Single-row
 * getters return a new object even when no row matches, and list getters return an empty list.
 * Other tables hang off devices_we120 through device_id or through users and inputs. onCreate
 * builds schema version 6; onUpgrade migrates or rebuilds.
 */
package com.selvitra.wecontrol120.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * As a SQLiteOpenHelper subclass, the database file is opened lazily on the first
 * getReadableDatabase or getWritableDatabase call, and that first open is when onCreate or
 * onUpgrade runs. All methods share that one helper-managed connection and none of them closes it
 * except closeDatabase. Raising DATABASE_VERSION makes onUpgrade run with the version stored in
 * the file, so any schema change needs both an edited CREATE statement and a matching onUpgrade
 * branch, or existing installs keep the old columns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 6;
    // Database Name
    private static final String DATABASE_NAME = "ntx_we120";

    /**
     * The fully qualified class name serves as the log tag; every raw query in this class logs its
     * SQL text under it before running.
     */
    private static final String TAG = DatabaseHelper.class.getName();

    /**
     * Passes null as the cursor factory, so SQLite's default cursors are used. SQLiteOpenHelper
     * only records the name and version here; the comparison with the version stored in the file,
     * and the resulting onCreate or onUpgrade call, happen on the first open, not in this
     * constructor.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the database file is new, inside the transaction SQLiteOpenHelper opens
     * around it. Tables are created so that each referenced table (devices_we120, users,
     * analog_input, digital_output, digital_input) exists before the tables whose FOREIGN KEY
     * clauses name it. onUpgrade's rebuild path also ends here after dropping every table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // devices_we120 is the root table: its id autoincrements and is what every device_id
        // column points at. configured, lang and last_exp_id_request default to 0 and color to
        // '#90caf9', but those defaults only take effect when an insert leaves the column out.
        db.execSQL(CREATE_TABLE_DEVICE);

        // create tables
        db.execSQL(CREATE_TABLE_USER);
        // analog_input keeps two alarm sets side by side, suffixed _a and _b; their h_l columns
        // default to 'H' and their delay, output, mode and enable columns to 0. status and both
        // thresholds are REAL, while min and max are INTEGER.
        db.execSQL(CREATE_TABLE_AI);
        // digital_output stores its state in a TEXT column named status, which the model reads
        // back as a String.
        db.execSQL(CREATE_TABLE_DO);
        // digital_input has the same _a/_b alarm columns as analog_input minus thresholds and
        // outputs, plus a digital_output_id that references digital_output, which is why it is
        // created after that table.
        db.execSQL(CREATE_TABLE_DI);
        // rings links one user to one digital output with a mode; both references are declared
        // with ON UPDATE and ON DELETE CASCADE.
        db.execSQL(CREATE_TABLE_RING);

        // expansions rows carry type, address and a hex TEXT column defaulting to '00' that the
        // model exposes as config.
        db.execSQL(CREATE_TABLE_EXPANSION);
        // command's command column is declared TEXT, so integer values written by insertCommand
        // are stored as text under SQLite type affinity and converted back by getInt on read.
        db.execSQL(CREATE_TABLE_COMMAND);

        // The three user_* tables are link tables: an autoincrement id plus a user id and one
        // input or output id, with no uniqueness constraint on the pair.
        db.execSQL(CREATE_TABLE_USER_AI);
        db.execSQL(CREATE_TABLE_USER_DI);
        db.execSQL(CREATE_TABLE_USER_DO);

        // alarm_ai and alarm_di hold per-input alarm rows identified by an input id plus a text
        // discriminator (a_b or h_l) rather than by a composite primary key, so nothing in the
        // schema stops two rows for the same pair.
        db.execSQL(CREATE_TABLE_ALARM_AI);
        db.execSQL(CREATE_TABLE_ALARM_DI);

        // thermostat declares therm_status as TEXT while a float is written there and read back
        // with getFloat; SQLite type affinity performs both conversions.
        db.execSQL(CREATE_TABLE_THERM);

        // port.port is TEXT while the model and getPort use an int; getPort explains how the
        // comparison still matches.
        db.execSQL(CREATE_TABLE_PORT);

        // messages_out and multipart_messages both reference devices_we120 through device_id;
        // multipart rows additionally carry part and total integers.
        db.execSQL(CREATE_TABLE_MESSAGES_OUT);
        db.execSQL(CREATE_TABLE_MULTIPART_MESSAGES);
    }

    /**
     * Called when the stored version is lower than DATABASE_VERSION. Versions 3, 4 and 5 are
     * migrated in place by adding the columns introduced since; any other old version loses all
     * data because every table is dropped and recreated. Example: a version 4 file gets
     * last_exp_id_request on devices_we120 and loop_period on users, and every existing row takes
     * the DEFAULT 0 of the new columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each branch replays the statements of every newer version, because the branches are
        // exclusive and do not fall through: 5 adds one column, 4 adds two, 3 adds three.
        if(oldVersion==5){
            // ADD COLUMN with DEFAULT 0 fills all existing users rows with 0, the same default
            // CREATE_TABLE_USER declares, so migrated and fresh databases hold identical values
            // for untouched rows.
            db.execSQL("ALTER TABLE  users ADD COLUMN loop_period INTEGER DEFAULT 0");
        }else if(oldVersion == 4) {
            // Adds the column insertDevice and the device getters read as last_exp_id_request;
            // without it every device getter would look up a missing column.
            db.execSQL("ALTER TABLE  devices_we120 ADD COLUMN last_exp_id_request INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE  users ADD COLUMN loop_period INTEGER DEFAULT 0");

        }else if(oldVersion == 3) {
            // Existing expansion rows receive '00', the same default CREATE_TABLE_EXPANSION
            // declares.
            db.execSQL("ALTER TABLE  expansions ADD COLUMN hex TEXT DEFAULT '00'");
            db.execSQL("ALTER TABLE  devices_we120 ADD COLUMN last_exp_id_request INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE  users ADD COLUMN loop_period INTEGER DEFAULT 0");
        }else {

            // Tables are dropped from those that reference others toward those they reference,
            // ending with devices_we120; IF EXISTS lets this run even when an older schema lacked
            // some of them.
            db.execSQL("DROP TABLE IF EXISTS multipart_messages");
            db.execSQL("DROP TABLE IF EXISTS messages_out");
            db.execSQL("DROP TABLE IF EXISTS port");
            db.execSQL("DROP TABLE IF EXISTS thermostat");
            db.execSQL("DROP TABLE IF EXISTS alarm_di");
            db.execSQL("DROP TABLE IF EXISTS alarm_ai");
            db.execSQL("DROP TABLE IF EXISTS user_do");
            db.execSQL("DROP TABLE IF EXISTS user_di");
            db.execSQL("DROP TABLE IF EXISTS user_ai");
            db.execSQL("DROP TABLE IF EXISTS command");
            db.execSQL("DROP TABLE IF EXISTS expansions");
            db.execSQL("DROP TABLE IF EXISTS rings");
            db.execSQL("DROP TABLE IF EXISTS digital_input");
            db.execSQL("DROP TABLE IF EXISTS digital_output");
            db.execSQL("DROP TABLE IF EXISTS analog_input");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS devices_we120");

            // Rebuilds the current schema on the emptied database, so this path and a fresh
            // install end with identical, empty tables.
            onCreate(db);
        }
    }

    // ------------------------ "Devices" table methods ----------------//

    /**
     * Creating a Device
     */
    public long insertDevice(Device device) {

        // Every column except id is written explicitly, so the table DEFAULTs never apply to rows
        // inserted here. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // name and phoneNumber are trimmed unconditionally and must therefore not be null.
        // Trimming is what makes exact lookups possible: a number entered as " 123 " is stored as
        // "123", so getDeviceByPhone must also be given the trimmed form.
        values.put("name", device.name.trim()); // Device Name
        values.put("phone_number", device.phoneNumber.trim()); // Device phone number
        // The null check comes before equals, so a null version is stored as an empty string
        // instead of throwing; text is trimmed only when present.
        if(device.version!=null && !device.version.equals(""))
            values.put("version", device.version.trim()); // Version
        else
            values.put("version", ""); // Version
        values.put("alarms", device.alarms); // NOTIFICA ALLARMI
        values.put("reset_alarms", device.resetAlarms); // RESET ALLARMI
        values.put("reset_alarm_time", device.resetAlarmTime);// RESET ALLARMI
        values.put("confirm", device.confirm); // CONFERMA RECEZIONE
        values.put("enable_all", device.enableAll); // ABLITONO TUTTI GLI
        // UTENTI
        values.put("boot_status", device.bootStatus); // NOTIFICA DI BOOT
        // Same handling as version: null or empty becomes empty text, anything else is trimmed
        // before storing.
        if(device.serviceCenter!=null && !device.serviceCenter.equals(""))
            values.put("service_center", device.serviceCenter.trim());
        else
            values.put("service_center", "");
        values.put("only_modem", device.onlyModem);
        values.put("signal", device.signal);
        values.put("user_type", device.userType);
        values.put("image", device.image);
        values.put("configured", device.configured);
        values.put("password", device.password);
        values.put("admin", device.admin);
        values.put("last_update", device.lastUpdate);
        values.put("color", device.color);
        values.put("lang", device.language);
        values.put("remote_name", device.remoteName);
        // The model field selectedExpansionId is persisted under the column last_exp_id_request,
        // and all three device getters read it back into the same field.
        values.put("last_exp_id_request", device.selectedExpansionId);

        // Inserting Row
        long id = db.insert("devices_we120", null, values);

        // The AUTOINCREMENT id returned here is the key other tables store in their device_id
        // columns.
        return id;
    }

    /**
     * get Device
     */
    public Device getDeviceById(long device_id) {

        // The id is concatenated into the SQL as a number; since it is a long, its text is only
        // digits with an optional minus sign.
        String selectQuery = "SELECT  * FROM devices_we120 WHERE id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // No selection arguments are passed because the value is already part of the SQL text.
        Cursor c = db.rawQuery(selectQuery, null);

        // Moves to the first row if there is one; with no rows moveToFirst returns false and the
        // getCount check below skips the copy.
        if (c != null)
            c.moveToFirst();

        // Created before the check so a missing id still yields a non-null Device whose fields
        // keep whatever the Device constructor sets.
        Device device = new Device();
        if (c.getCount() > 0) {
            // Columns are fetched by name through getColumnIndex, so the physical column order in
            // the CREATE statement or after ALTER TABLE does not matter; renaming a column
            // requires changing the name in every getter.
            device.id = c.getInt(c.getColumnIndex("id"));
            device.name = c.getString(c.getColumnIndex("name"));
            device.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            device.version = c.getString(c.getColumnIndex("version"));
            device.alarms = c.getInt(c.getColumnIndex("alarms"));
            device.resetAlarms = c.getInt(c.getColumnIndex("reset_alarms"));
            device.resetAlarmTime = c.getInt(c.getColumnIndex("reset_alarm_time"));
            device.confirm = c.getInt(c.getColumnIndex("confirm"));
            device.enableAll = c.getInt(c.getColumnIndex("enable_all"));
            device.bootStatus = c.getInt(c.getColumnIndex("boot_status"));
            device.serviceCenter = c.getString(c.getColumnIndex("service_center"));
            device.onlyModem = c.getInt(c.getColumnIndex("only_modem"));
            device.signal = c.getInt(c.getColumnIndex("signal"));
            device.userType = c.getInt(c.getColumnIndex("user_type"));
            device.image = c.getString(c.getColumnIndex("image"));
            device.configured = c.getInt(c.getColumnIndex("configured"));
            device.password = c.getString(c.getColumnIndex("password"));
            device.admin = c.getInt(c.getColumnIndex("admin"));
            device.lastUpdate = c.getString(c.getColumnIndex("last_update"));
            device.color = c.getString(c.getColumnIndex("color"));
            device.language = c.getInt(c.getColumnIndex("lang"));
            device.remoteName = c.getString(c.getColumnIndex("remote_name"));
            device.selectedExpansionId = c.getInt(c.getColumnIndex("last_exp_id_request"));
        }

        // Only the first row is ever read, but id is the primary key, so at most one row can
        // match.
        c.close();
        return device;
    }

    /**
     * get Device
     */
    public Device getDeviceByPhone(String phone_number) {

        // The phone number goes in as a bound ? argument and is compared for exact text equality
        // under SQLite's default case-sensitive BINARY comparison, with no trimming here.
        String selectQuery = "SELECT  * FROM devices_we120 WHERE phone_number = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null phone_number into the four-letter text "null", which then
        // only matches a row storing that text.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(phone_number) });

        if (c != null)
            c.moveToFirst();

        Device device = new Device();
        // phone_number has no UNIQUE constraint, so if two devices share a number, the row SQLite
        // returns first is the one copied.
        if (c.getCount() > 0) {
            device.id = c.getInt(c.getColumnIndex("id"));
            device.name = c.getString(c.getColumnIndex("name"));
            device.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            device.version = c.getString(c.getColumnIndex("version"));
            device.alarms = c.getInt(c.getColumnIndex("alarms"));
            device.resetAlarms = c.getInt(c.getColumnIndex("reset_alarms"));
            device.resetAlarmTime = c.getInt(c.getColumnIndex("reset_alarm_time"));
            device.confirm = c.getInt(c.getColumnIndex("confirm"));
            device.enableAll = c.getInt(c.getColumnIndex("enable_all"));
            device.bootStatus = c.getInt(c.getColumnIndex("boot_status"));
            device.serviceCenter = c.getString(c.getColumnIndex("service_center"));
            device.onlyModem = c.getInt(c.getColumnIndex("only_modem"));
            device.signal = c.getInt(c.getColumnIndex("signal"));
            device.userType = c.getInt(c.getColumnIndex("user_type"));
            device.image = c.getString(c.getColumnIndex("image"));
            device.configured = c.getInt(c.getColumnIndex("configured"));
            device.password = c.getString(c.getColumnIndex("password"));
            device.admin = c.getInt(c.getColumnIndex("admin"));
            device.lastUpdate = c.getString(c.getColumnIndex("last_update"));
            device.color = c.getString(c.getColumnIndex("color"));
            device.language = c.getInt(c.getColumnIndex("lang"));
            device.remoteName = c.getString(c.getColumnIndex("remote_name"));
            device.selectedExpansionId = c.getInt(c.getColumnIndex("last_exp_id_request"));
        }

        // The cursor is closed before returning whether or not a row was found.
        c.close();
        return device;
    }

    /**
     * getting all Devices
     */
    public List<Device> getAllDevices() {
        // Returns every device row; the query has no ORDER BY, so the order is whatever SQLite
        // yields and callers should not depend on it.
        List<Device> devices = new ArrayList<Device>();
        String selectQuery = "SELECT  * FROM devices_we120";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            // The do/while after moveToFirst reads the first row before advancing, so a one-row
            // table still produces one Device; an empty table skips the loop and returns an empty
            // list.
            do {
                // A new Device per row keeps list entries independent of one another.
                Device device = new Device();
                if (c.getCount() > 0) {
                    device.id = c.getInt(c.getColumnIndex("id"));
                    device.name = c.getString(c.getColumnIndex("name"));
                    device.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
                    device.version = c.getString(c.getColumnIndex("version"));
                    device.alarms = c.getInt(c.getColumnIndex("alarms"));
                    device.resetAlarms = c.getInt(c.getColumnIndex("reset_alarms"));
                    device.resetAlarmTime = c.getInt(c.getColumnIndex("reset_alarm_time"));
                    device.confirm = c.getInt(c.getColumnIndex("confirm"));
                    device.enableAll = c.getInt(c.getColumnIndex("enable_all"));
                    device.bootStatus = c.getInt(c.getColumnIndex("boot_status"));
                    device.serviceCenter = c.getString(c.getColumnIndex("service_center"));
                    device.onlyModem = c.getInt(c.getColumnIndex("only_modem"));
                    device.signal = c.getInt(c.getColumnIndex("signal"));
                    device.userType = c.getInt(c.getColumnIndex("user_type"));
                    device.image = c.getString(c.getColumnIndex("image"));
                    device.configured = c.getInt(c.getColumnIndex("configured"));
                    device.password = c.getString(c.getColumnIndex("password"));
                    device.admin = c.getInt(c.getColumnIndex("admin"));
                    device.lastUpdate = c.getString(c.getColumnIndex("last_update"));
                    device.color = c.getString(c.getColumnIndex("color"));
                    device.language = c.getInt(c.getColumnIndex("lang"));
                    device.remoteName = c.getString(c.getColumnIndex("remote_name"));
                    device.selectedExpansionId = c.getInt(c.getColumnIndex("last_exp_id_request"));
                }

                // adding to device list
                devices.add(device);
            } while (c.moveToNext());
        }

        // Closed after the loop; the returned list no longer depends on the cursor.
        c.close();
        return devices;
    }

    /**
     * Updating a device
     */
    public int updateDevice(Device d) {

        // Rewrites every column of the row whose id equals d.id, so the caller must pass a fully
        // populated Device; a partly filled one overwrites stored columns with whatever its fields
        // hold. name, phoneNumber and version are trimmed and must be non-null here, while
        // serviceCenter is stored as given. Returns the number of rows changed, 0 if no row has
        // that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", d.name.trim());
        values.put("phone_number", d.phoneNumber.trim());
        values.put("version", d.version.trim());
        values.put("alarms", d.alarms);
        values.put("reset_alarms", d.resetAlarms);
        values.put("reset_alarm_time", d.resetAlarmTime);
        values.put("confirm", d.confirm);
        values.put("enable_all", d.enableAll);
        values.put("boot_status", d.bootStatus);
        values.put("service_center", d.serviceCenter);
        values.put("only_modem", d.onlyModem);
        values.put("signal", d.signal);
        values.put("user_type", d.userType);
        values.put("image", d.image);
        values.put("configured", d.configured);
        values.put("password", d.password);
        values.put("admin", d.admin);
        values.put("last_update", d.lastUpdate);
        values.put("color", d.color);
        values.put("lang", d.language);
        values.put("remote_name", d.remoteName);
        values.put("last_exp_id_request", d.selectedExpansionId);

        // updating row
        return db.update("devices_we120", values, "id = ?",
                new String[] { String.valueOf(d.id) });
    }

    /**
     * Deleting a device
     */
    public void deleteDevice(long dev_id) {
        // Removes the device's analog inputs, digital inputs and digital outputs by device_id
        // before the device row itself, so no I/O row is left pointing at the removed id. Users,
        // expansions, ports and message rows are not deleted here; deleteUsersByDevice and
        // deleteExpansionsByDevice clear the first two separately.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("analog_input", "device_id = ?",
                new String[] { String.valueOf(dev_id) });

        // Digital inputs are removed before the digital outputs they can reference through
        // digital_output_id.
        db.delete("digital_input", "device_id = ?",
                new String[] { String.valueOf(dev_id) });

        db.delete("digital_output", "device_id = ?",
                new String[] { String.valueOf(dev_id) });

        // The device row goes last; nothing is returned, so callers cannot tell whether the id
        // existed.
        db.delete("devices_we120", "id = ?",
                new String[] { String.valueOf(dev_id) });

    }

    // table create statement
    private static final String CREATE_TABLE_DEVICE = "CREATE TABLE "
            + "devices_we120(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,phone_number TEXT,password TEXT,"
            + "version TEXT,alarms INTEGER,reset_alarms INTEGER,reset_alarm_time INTEGER,confirm INTEGER,"
            + "enable_all INTEGER,boot_status INTEGER,service_center TEXT,only_modem INTEGER,signal INTEGER,"
            + "user_type INTEGER,image TEXT,configured INTEGER DEFAULT 0"
            + ", admin INTEGER"
            + ", last_update TEXT"
            + ", color TEXT DEFAULT '#90caf9'"
            + ",  lang INTEGER DEFAULT 0"
            + ", remote_name TEXT DEFAULT ''"
            + ",last_exp_id_request INTEGER DEFAULT 0"
            + ")";

    // ------------------------ "Users" table methods ----------------//


    /**
     * Creating a user
     */
    public long insertUser(User user) {

        // A users row belongs to a device through device_id and holds level, alarms, loop,
        // loop_period, ring and the two do_squillo columns, which default to 0 in the schema.
        // Phone number and name are stored exactly as given, without the trimming insertDevice
        // applies, so getUserByPhone must be called with the same text.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("device_id", user.deviceId);
        values.put("phone_number", user.phoneNumber); // User phone number
        values.put("name", user.name); // User name
        values.put("level", user.level);
        values.put("alarms", user.alarms);
        values.put("loop", user.loop);
        values.put("loop_period", user.loopPeriod);
        values.put("ring", user.ring);
        // The model's digitalOutputId and digitalOutputMode are stored under the column names
        // do_squillo and do_squillo_mode.
        values.put("do_squillo", user.digitalOutputId);
        values.put("do_squillo_mode", user.digitalOutputMode);

        // Inserting Row
        long id = db.insert("users", null, values);

        // Returns -1 on failure, otherwise the id that rings, command and the user_* link tables
        // store in user_id.
        return id;
    }

    /**
     * get user
     */
    public User getUserByPhone(Long device_id, String phone) {

        // The phone number is bound through ?, while device_id is concatenated; a null Long
        // becomes the text null, giving device_id = null, which is never true in SQL, so no row
        // matches and an empty User comes back.
        String selectQuery = "SELECT  * FROM users WHERE phone_number = ?"
                + " AND device_id = " + device_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // Only one bind argument is supplied because only the phone number uses a placeholder.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(phone) });

        if (c != null)
            c.moveToFirst();

        // Logs the match count at debug level; 0 means the User below stays as constructed.
        Log.d(TAG, c.getCount()+"");
        // Returned even when nothing matches, with fields as the User constructor leaves them.
        User user = new User();
        // If the same phone is stored twice for one device, the first row SQLite returns wins; the
        // schema does not prevent such duplicates.
        if (c.getCount() > 0) {
            user.id = c.getInt(c.getColumnIndex("id"));
            user.deviceId = c.getInt(c.getColumnIndex("device_id"));
            user.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            user.name = c.getString(c.getColumnIndex("name"));
            user.alarms = c.getInt(c.getColumnIndex("alarms"));
            user.loop = c.getInt(c.getColumnIndex("loop"));
            user.loopPeriod = c.getInt(c.getColumnIndex("loop_period"));
            user.level = c.getInt(c.getColumnIndex("level"));
            user.ring = c.getInt(c.getColumnIndex("ring"));
            user.digitalOutputId = c.getInt(c.getColumnIndex("do_squillo"));
            user.digitalOutputMode = c.getInt(c.getColumnIndex("do_squillo_mode"));
        }

        c.close();
        return user;
    }

    /**
     * get user
     */
    public User getUserById(long user_id) {

        // Looks up by primary key, so at most one row; the numeric id is written straight into the
        // SQL text.
        String selectQuery = "SELECT  * FROM users WHERE id = " + user_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        Log.d(TAG, c.getCount()+"");
        User user = new User();
        // Same by-name column mapping as getUserByPhone, so adding a users column means updating
        // this method, getUserByPhone and getUsersByDevice together.
        if (c.getCount() > 0) {
            user.id = c.getInt(c.getColumnIndex("id"));
            user.deviceId = c.getInt(c.getColumnIndex("device_id"));
            user.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            user.name = c.getString(c.getColumnIndex("name"));
            user.level = c.getInt(c.getColumnIndex("level"));
            user.alarms = c.getInt(c.getColumnIndex("alarms"));
            user.loop = c.getInt(c.getColumnIndex("loop"));
            user.loopPeriod = c.getInt(c.getColumnIndex("loop_period"));
            user.ring = c.getInt(c.getColumnIndex("ring"));
            user.digitalOutputId = c.getInt(c.getColumnIndex("do_squillo"));
            user.digitalOutputMode = c.getInt(c.getColumnIndex("do_squillo_mode"));
        }

        c.close();
        return user;
    }

    /**
     * getting all users under single Device
     */
    public List<User> getUsersByDevice(long device_id) {
        // Every user of one device in unspecified order; an unknown device id yields an empty list
        // rather than null.
        List<User> users = new ArrayList<User>();
        String selectQuery = "SELECT  * FROM users WHERE device_id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            // moveToFirst already fails on an empty result, so the loop body runs exactly once per
            // row, starting with the first.
            do {
                User user = new User();
                user.id = c.getInt(c.getColumnIndex("id"));
                user.deviceId = c.getInt(c.getColumnIndex("device_id"));
                user.phoneNumber = c.getString(c.getColumnIndex("phone_number"));
                user.name = c.getString(c.getColumnIndex("name"));
                user.alarms = c.getInt(c.getColumnIndex("alarms"));
                user.loop = c.getInt(c.getColumnIndex("loop"));
                user.loopPeriod = c.getInt(c.getColumnIndex("loop_period"));
                user.level = c.getInt(c.getColumnIndex("level"));
                user.ring = c.getInt(c.getColumnIndex("ring"));
                user.digitalOutputId = c.getInt(c.getColumnIndex("do_squillo"));
                user.digitalOutputMode = c.getInt(c.getColumnIndex("do_squillo_mode"));

                // adding to user list
                users.add(user);
            } while (c.moveToNext());
        }

        // Cursor closed before the list is handed back.
        c.close();
        return users;
    }

    /**
     * Updating a user
     */
    public int updateUser(User u) {

        // Writes every column including device_id, so a User with a different deviceId is moved to
        // that device; the row is chosen by u.id. Returns rows changed, 0 for an unknown id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("device_id", u.deviceId);
        values.put("phone_number", u.phoneNumber);
        values.put("name", u.name);
        values.put("level", u.level);
        values.put("alarms", u.alarms);
        values.put("loop", u.loop);
        values.put("loop_period", u.loopPeriod);
        values.put("ring", u.ring);
        values.put("do_squillo", u.digitalOutputId);
        values.put("do_squillo_mode", u.digitalOutputMode);

        // updating row
        return db.update("users", values, "id = ?",
                new String[] { String.valueOf(u.id) });
    }

    /**
     * Deletes the single users row with this id. user_ai, user_di, user_do, rings and command
     * declare ON DELETE CASCADE to users.id in their schemas; the deleteUser* link methods remove
     * user_ai, user_di and user_do rows explicitly.
     */
    public void deleteUser(long u_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("users", "id = ?",
                new String[] { String.valueOf(u_id) });
    }

    /**
     * Takes an int device id where the getters take long; every user of that device is removed in
     * one statement.
     */
    public void deleteUsersByDevice(int dev_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("users", "device_id = ?",
                new String[] { String.valueOf(dev_id) });
    }


    // table create statement
    private static final String CREATE_TABLE_USER = "CREATE TABLE "
            + "users(id INTEGER PRIMARY KEY AUTOINCREMENT,device_id"
            + " INTEGER,phone_number TEXT,name"
            + " TEXT,level INTEGER,alarms"
            + " INTEGER,loop INTEGER,loop_period INTEGER DEFAULT 0,"
            + "ring INTEGER,"
            + "do_squillo"
            + " INTEGER DEFAULT 0,"
            + "do_squillo_mode INTEGER DEFAULT 0"
            + ",FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "Analog Input" table methods ----//


    /**
     * Inserting a AnalogInput
     */
    public long insertAnalogInput(AnalogInput ai) {

        // Writes every analog input column, both alarm sets included. Because each column is named
        // explicitly, any field holding null is stored as SQL NULL, so schema DEFAULTs such as 'H'
        // for h_l_a apply only to columns an insert leaves out. Returns the new id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", ai.number);
        values.put("name", ai.name);
        values.put("min", ai.min);
        values.put("max", ai.max);
        values.put("decimals", ai.decimals);
        // The unit is stored in the um column and read back from it by every analog getter.
        values.put("um", ai.unit);
        // status is a REAL column; getters read it with getFloat.
        values.put("status", ai.status);
        values.put("device_id", ai.deviceId);
        // threshold_a is REAL, unlike min and max, which are INTEGER and read with getInt.
        values.put("threshold_a", ai.thresholdA);
        values.put("h_l_a", ai.hlA);
        values.put("delay_a", ai.delayA);
        values.put("do_a", ai.digitalOutputA);
        values.put("do_mode_a", ai.doModeA);
        values.put("message_a", ai.messageA);

        // The B alarm uses the same six fields as the A alarm, each with a _b suffix.
        values.put("threshold_b", ai.thresholdB);
        values.put("h_l_b", ai.hlB);
        values.put("delay_b", ai.delayB);
        values.put("do_b", ai.digitalOutputB);
        values.put("do_mode_b", ai.doModeB);
        values.put("message_b", ai.messageB);
        // enable_a and enable_b are integer flags that default to 0 in the schema.
        values.put("enable_a", ai.alarmAEnabled);
        values.put("enable_b", ai.alarmBEnabled);

        // inserting row
        long id = db.insert("analog_input", null, values);


        return id;
    }



    /**
     * get AnalogInput
     */
    public AnalogInput getAnalogInputById(long ai_id) {

        // Primary-key lookup with the numeric id concatenated into the SQL; at most one row.
        String selectQuery = "SELECT  * FROM analog_input WHERE id = " +ai_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Always returned; without a match its fields stay at the AnalogInput constructor's
        // values.
        AnalogInput analogInput = new AnalogInput();
        if (c.getCount() > 0) {
            analogInput.id = c.getInt(c.getColumnIndex("id"));
            analogInput.number = c.getInt(c.getColumnIndex("number"));
            analogInput.name = c.getString(c.getColumnIndex("name"));
            analogInput.min = c.getInt(c.getColumnIndex("min"));
            analogInput.max = c.getInt(c.getColumnIndex("max"));
            analogInput.decimals = c.getInt(c.getColumnIndex("decimals"));
            analogInput.unit = c.getString(c.getColumnIndex("um"));
            // getFloat reads the REAL value narrowed to float.
            analogInput.status = c.getFloat(c.getColumnIndex("status"));
            analogInput.deviceId = c.getInt(c.getColumnIndex("device_id"));
            // Thresholds are floats, so fractional values written by insertAnalogInput survive the
            // round trip up to float precision.
            analogInput.thresholdA = c.getFloat(c.getColumnIndex("threshold_a"));
            analogInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            analogInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            analogInput.digitalOutputA = c.getInt(c.getColumnIndex("do_a"));
            analogInput.doModeA = c.getInt(c.getColumnIndex("do_mode_a"));
            analogInput.messageA = c.getString(c.getColumnIndex("message_a"));

            analogInput.thresholdB = c.getFloat(c.getColumnIndex("threshold_b"));
            analogInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            analogInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            analogInput.digitalOutputB = c.getInt(c.getColumnIndex("do_b"));
            analogInput.doModeB = c.getInt(c.getColumnIndex("do_mode_b"));
            analogInput.messageB = c.getString(c.getColumnIndex("message_b"));
            analogInput.alarmAEnabled = c.getInt(c.getColumnIndex("enable_a"));
            analogInput.alarmBEnabled = c.getInt(c.getColumnIndex("enable_b"));
        }

        // Cursor closed on every path that reaches here.
        c.close();
        return analogInput;
    }

    /**
     * get AnalogInput
     */
    public AnalogInput getAnalogInputByNumber(long device_id, int ai_number) {

        // Both filters are numbers concatenated into the SQL. number is not declared UNIQUE, so
        // for a device with two inputs sharing a number the first row returned is used.
        String selectQuery = "SELECT  * FROM analog_input WHERE device_id = " + device_id
                + " AND number = " +ai_number ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null result even when the device has no input with that number.
        AnalogInput analogInput = new AnalogInput();
        if (c.getCount() > 0) {
            analogInput.id = c.getInt(c.getColumnIndex("id"));
            analogInput.number = c.getInt(c.getColumnIndex("number"));
            analogInput.name = c.getString(c.getColumnIndex("name"));
            analogInput.min = c.getInt(c.getColumnIndex("min"));
            analogInput.max = c.getInt(c.getColumnIndex("max"));
            analogInput.decimals = c.getInt(c.getColumnIndex("decimals"));
            analogInput.unit = c.getString(c.getColumnIndex("um"));
            analogInput.status = c.getFloat(c.getColumnIndex("status"));
            analogInput.deviceId = c.getInt(c.getColumnIndex("device_id"));
            analogInput.thresholdA = c.getFloat(c.getColumnIndex("threshold_a"));
            analogInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            analogInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            analogInput.digitalOutputA = c.getInt(c.getColumnIndex("do_a"));
            analogInput.doModeA = c.getInt(c.getColumnIndex("do_mode_a"));
            analogInput.messageA = c.getString(c.getColumnIndex("message_a"));

            analogInput.thresholdB = c.getFloat(c.getColumnIndex("threshold_b"));
            analogInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            analogInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            analogInput.digitalOutputB = c.getInt(c.getColumnIndex("do_b"));
            analogInput.doModeB = c.getInt(c.getColumnIndex("do_mode_b"));
            analogInput.messageB = c.getString(c.getColumnIndex("message_b"));
            analogInput.alarmAEnabled = c.getInt(c.getColumnIndex("enable_a"));
            analogInput.alarmBEnabled = c.getInt(c.getColumnIndex("enable_b"));
        }

        c.close();
        return analogInput;
    }

    /**
     * get AnalogInput
     */
    public AnalogInput getAnalogInputByName(long device_id, String _name) {

        // device_id is concatenated and the name is bound; the name must match exactly and
        // case-sensitively under SQLite's default comparison.
        String selectQuery = "SELECT  * FROM analog_input WHERE device_id = " + device_id
                + " AND name = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null name into the text "null".
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(_name) });

        if (c != null)
            c.moveToFirst();

        AnalogInput analogInput = new AnalogInput();
        if (c.getCount() > 0) {
            analogInput.id = c.getInt(c.getColumnIndex("id"));
            analogInput.number = c.getInt(c.getColumnIndex("number"));
            analogInput.name = c.getString(c.getColumnIndex("name"));
            analogInput.min = c.getInt(c.getColumnIndex("min"));
            analogInput.max = c.getInt(c.getColumnIndex("max"));
            analogInput.decimals = c.getInt(c.getColumnIndex("decimals"));
            analogInput.unit = c.getString(c.getColumnIndex("um"));
            analogInput.status = c.getFloat(c.getColumnIndex("status"));
            analogInput.deviceId = c.getInt(c.getColumnIndex("device_id"));
            analogInput.thresholdA = c.getFloat(c.getColumnIndex("threshold_a"));
            analogInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            analogInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            analogInput.digitalOutputA = c.getInt(c.getColumnIndex("do_a"));
            analogInput.doModeA = c.getInt(c.getColumnIndex("do_mode_a"));
            analogInput.messageA = c.getString(c.getColumnIndex("message_a"));

            analogInput.thresholdB = c.getFloat(c.getColumnIndex("threshold_b"));
            analogInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            analogInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            analogInput.digitalOutputB = c.getInt(c.getColumnIndex("do_b"));
            analogInput.doModeB = c.getInt(c.getColumnIndex("do_mode_b"));
            analogInput.messageB = c.getString(c.getColumnIndex("message_b"));
            analogInput.alarmAEnabled = c.getInt(c.getColumnIndex("enable_a"));
            analogInput.alarmBEnabled = c.getInt(c.getColumnIndex("enable_b"));
        }

        c.close();
        return analogInput;
    }

    /**
     * getting all AnalogInputs under single Device
     */

    public List<AnalogInput> getAnalogInputsByDevice(long device_id) {
        // Rows are sorted by number ascending; rows with equal numbers come back in unspecified
        // order.
        List<AnalogInput> analog_inputs = new ArrayList<AnalogInput>();
        String selectQuery = "SELECT  * FROM analog_input WHERE device_id = " + device_id + " ORDER BY number";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            // One AnalogInput per row, filled with the same column mapping as the single-row
            // getters.
            do {
                AnalogInput analogInput = new AnalogInput();
                analogInput.id = c.getInt(c.getColumnIndex("id"));
                analogInput.number = c.getInt(c.getColumnIndex("number"));
                analogInput.name = c.getString(c.getColumnIndex("name"));
                analogInput.min = c.getInt(c.getColumnIndex("min"));
                analogInput.max = c.getInt(c.getColumnIndex("max"));
                analogInput.decimals = c.getInt(c.getColumnIndex("decimals"));
                analogInput.unit = c.getString(c.getColumnIndex("um"));
                analogInput.status = c.getFloat(c.getColumnIndex("status"));
                analogInput.deviceId = c.getInt(c.getColumnIndex("device_id"));
                analogInput.thresholdA = c.getFloat(c.getColumnIndex("threshold_a"));
                analogInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
                analogInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
                analogInput.digitalOutputA = c.getInt(c.getColumnIndex("do_a"));
                analogInput.doModeA = c.getInt(c.getColumnIndex("do_mode_a"));
                analogInput.messageA = c.getString(c.getColumnIndex("message_a"));

                analogInput.thresholdB = c.getFloat(c.getColumnIndex("threshold_b"));
                analogInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
                analogInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
                analogInput.digitalOutputB = c.getInt(c.getColumnIndex("do_b"));
                analogInput.doModeB = c.getInt(c.getColumnIndex("do_mode_b"));
                analogInput.messageB = c.getString(c.getColumnIndex("message_b"));
                analogInput.alarmAEnabled = c.getInt(c.getColumnIndex("enable_a"));
                analogInput.alarmBEnabled = c.getInt(c.getColumnIndex("enable_b"));
                // adding to list
                analog_inputs.add(analogInput);
            } while (c.moveToNext());
        }

        c.close();
        return analog_inputs;
    }

    /**
     * Updating AnalogInput
     */
    public int updateAnalogInput(AnalogInput ai) {

        // Full overwrite of the row with id ai.id, both alarm sets included;
        // updateAnalogInputAlarmA and updateAnalogInputAlarmB each leave the other set untouched
        // instead. Returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", ai.number);
        values.put("name", ai.name);
        values.put("min", ai.min);
        values.put("max", ai.max);
        values.put("decimals", ai.decimals);
        values.put("um", ai.unit);
        values.put("status", ai.status);
        values.put("device_id", ai.deviceId);
        // Logs the A threshold about to be written, at error level under a fixed tag separate from
        // TAG.
        Log.e("===write===",""+ai.thresholdA);
        values.put("threshold_a", ai.thresholdA);
        values.put("h_l_a", ai.hlA);
        values.put("delay_a", ai.delayA);
        values.put("do_a", ai.digitalOutputA);
        values.put("do_mode_a", ai.doModeA);
        values.put("message_a", ai.messageA);

        values.put("threshold_b", ai.thresholdB);
        values.put("h_l_b", ai.hlB);
        values.put("delay_b", ai.delayB);
        values.put("do_b", ai.digitalOutputB);
        values.put("do_mode_b", ai.doModeB);
        values.put("message_b", ai.messageB);
        values.put("enable_a", ai.alarmAEnabled);
        values.put("enable_b", ai.alarmBEnabled);
        // updating row
        return db.update("analog_input", values, "id = ?",
                new String[] { String.valueOf(ai.id) });
    }

    /**
     * Updating AnalogInput threshold_a
     */
    public int updateAnalogInputAlarmA(AnalogInput ai) {

        // Writes the shared columns (number, name, range, decimals, unit, status, device) and only
        // the A alarm columns; no _b column is in the values, so this update leaves the B alarm as
        // stored. Example: an object whose thresholdB is stale in memory does not overwrite the
        // stored threshold_b here.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", ai.number);
        values.put("name", ai.name);
        values.put("min", ai.min);
        values.put("max", ai.max);
        values.put("decimals", ai.decimals);
        values.put("um", ai.unit);
        values.put("status", ai.status);
        values.put("device_id", ai.deviceId);
        values.put("threshold_a", ai.thresholdA);
        values.put("h_l_a", ai.hlA);
        values.put("delay_a", ai.delayA);
        values.put("do_a", ai.digitalOutputA);
        values.put("do_mode_a", ai.doModeA);
        values.put("message_a", ai.messageA);
        values.put("enable_a", ai.alarmAEnabled);

        // updating row
        return db.update("analog_input", values, "id = ?",
                new String[] { String.valueOf(ai.id) });
    }

    /**
     * Updating AnalogInput threshold_b
     */
    public int updateAnalogInputAlarmB(AnalogInput ai) {

        // Mirror of updateAnalogInputAlarmA for the B side: shared columns plus the _b columns,
        // leaving every _a column as stored.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", ai.number);
        values.put("name", ai.name);
        values.put("min", ai.min);
        values.put("max", ai.max);
        values.put("decimals", ai.decimals);
        values.put("um", ai.unit);
        values.put("status", ai.status);
        values.put("device_id", ai.deviceId);

        values.put("threshold_b", ai.thresholdB);
        values.put("h_l_b", ai.hlB);
        values.put("delay_b", ai.delayB);
        values.put("do_b", ai.digitalOutputB);
        values.put("do_mode_b", ai.doModeB);
        values.put("message_b", ai.messageB);
        values.put("enable_b", ai.alarmBEnabled);
        // updating row
        return db.update("analog_input", values, "id = ?",
                new String[] { String.valueOf(ai.id) });
    }

    /**
     * Deleting a AnalogInput
     */
    public void deleteAnalogInput(long ai_id) {
        // Removes one analog input by id; thermostat, alarm_ai and user_ai rows declare ON DELETE
        // CASCADE to analog_input in their schemas.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("analog_input", "id = ?",
                new String[] { String.valueOf(ai_id) });

    }

    /**
     * Deleting a AnalogInput by device ID
     */
    public void deleteAnalogInputsByDevice(int dev_id) {
        // Removes every analog input of a device in one statement; the id is bound as text and
        // compared against the INTEGER column.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("analog_input", "device_id = ?",
                new String[] { String.valueOf(dev_id) });
    }

    /**
     * Deleting a AnalogInputs NUMBER >
     */
    public void deleteAnalogInputsByNumber(int number, int dev_id) {
        // Prunes a device's analog inputs: rows numbered above number, and rows numbered 0, are
        // deleted. Example: number = 4 keeps inputs 1 to 4 and deletes 0, 5, 6 and so on; negative
        // numbers are kept because they match neither condition.
        SQLiteDatabase db = this.getWritableDatabase();
        // The arguments are bound as strings, but number has INTEGER affinity, so SQLite applies
        // numeric affinity to the text and compares numerically; as plain text, '10' > '4' would
        // be false.
        db.delete("analog_input", "( number > ? OR number = 0 ) AND device_id = ?",
                new String[] { String.valueOf(number), String.valueOf(dev_id) });
    }

    /**
     * get AnalogInputs max number
     */
    public int getMaxAnalogInputNumber(long device_id) {

        // An aggregate without GROUP BY always returns exactly one row, even for a device with no
        // inputs, in which case MAX yields NULL.
        String selectQuery = "SELECT  MAX(number) FROM analog_input WHERE device_id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Either way an empty device gives 0: the one row holds NULL, and Android's CursorWindow
        // reads a NULL field as 0 through getInt.
        int max_number;
        if (c!= null  && c.moveToFirst() && c.getCount() > 0) {
            // Without an alias the result column is named by its expression text, hence the lookup
            // by "MAX(number)"; adding AS to the query requires changing this name to match.
            max_number = c.getInt(c.getColumnIndex("MAX(number)"));
        }else{
            max_number = 0;
        }

        c.close();
        return max_number;
    }

    // table create statement
    private static final String CREATE_TABLE_AI = "CREATE TABLE "
            + "analog_input (id INTEGER PRIMARY KEY AUTOINCREMENT ,number"
            + " INTEGER,name TEXT,min INTEGER,max"
            + " INTEGER,decimals INTEGER,um"
            + " TEXT,status REAL,device_id"
            + " INTEGER,threshold_a REAL,"
            + "h_l_a TEXT DEFAULT 'H',"
            + "delay_a INTEGER DEFAULT 0,"
            + "do_a INTEGER DEFAULT 0,"
            + "do_mode_a INTEGER DEFAULT 0,"
            + "message_a TEXT,"
            + "threshold_b REAL,"
            + "h_l_b TEXT DEFAULT 'H',"
            + "delay_b INTEGER DEFAULT 0,"
            + "do_b INTEGER DEFAULT 0,"
            + "do_mode_b INTEGER DEFAULT 0,"
            + "message_b TEXT,"
            + "enable_a INTEGER DEFAULT 0"
            + ",enable_b INTEGER DEFAULT 0"
            + ",FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";


    // --------------------------------------------------//
    // ------ "Digital Output" table methods ----//


    /**
     * Creating a DigitalOutput
     */
    public long insertDigitalOutput(DigitalOutput digital_output) {

        // Inserts one digital output; status is written from the model's state field into a TEXT
        // column.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", digital_output.number);
        values.put("name", digital_output.name);
        values.put("mode", digital_output.mode);
        values.put("label_0", digital_output.label0);
        values.put("label_1", digital_output.label1);
        values.put("delay", digital_output.delay);
        values.put("pulse", digital_output.pulse);
        values.put("status", digital_output.state);
        // device_id ties the output to its device; rings, user_do, alarm_ai and digital_input rows
        // can reference the id returned below.
        values.put("device_id", digital_output.deviceId);


        // Inserting Row
        long id = db.insert("digital_output", null, values);

        return id;
    }

    /**
     * get single digital_output
     */
    public DigitalOutput getDigitalOutputById(long digital_output_id) {

        // Primary-key lookup with the id concatenated.
        String selectQuery = "SELECT  * FROM digital_output WHERE id = " +digital_output_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Returned even without a match, with constructor values.
        DigitalOutput digitalOutput = new DigitalOutput();
        if (c.getCount() > 0) {
            digitalOutput.id = c.getInt(c.getColumnIndex("id"));
            digitalOutput.number = c.getInt(c.getColumnIndex("number"));
            digitalOutput.name = c.getString(c.getColumnIndex("name"));
            digitalOutput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalOutput.label0 = c.getString(c.getColumnIndex("label_0"));
            digitalOutput.label1 = c.getString(c.getColumnIndex("label_1"));
            digitalOutput.delay = c.getInt(c.getColumnIndex("delay"));
            digitalOutput.pulse = c.getInt(c.getColumnIndex("pulse"));
            // Read back as a String, matching the TEXT column and the value insert and update
            // write.
            digitalOutput.state = c.getString(c.getColumnIndex("status"));
            digitalOutput.deviceId = c.getInt(c.getColumnIndex("device_id"));

        }

        c.close();
        return digitalOutput;
    }

    /**
     * get single digital_output
     */
    public DigitalOutput getDigitalOutputByNumber(long device_id, int number) {

        // device_id and number are concatenated as numbers; number is not unique, so the first
        // matching row wins.
        String selectQuery = "SELECT  * FROM digital_output WHERE device_id = " + device_id
                + " AND number = " +number;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        DigitalOutput digitalOutput = new DigitalOutput();
        if (c.getCount() > 0) {
            digitalOutput.id = c.getInt(c.getColumnIndex("id"));
            digitalOutput.number = c.getInt(c.getColumnIndex("number"));
            digitalOutput.name = c.getString(c.getColumnIndex("name"));
            digitalOutput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalOutput.label0 = c.getString(c.getColumnIndex("label_0"));
            digitalOutput.label1 = c.getString(c.getColumnIndex("label_1"));
            digitalOutput.delay = c.getInt(c.getColumnIndex("delay"));
            digitalOutput.pulse = c.getInt(c.getColumnIndex("pulse"));
            digitalOutput.state = c.getString(c.getColumnIndex("status"));
            digitalOutput.deviceId = c.getInt(c.getColumnIndex("device_id"));

        }

        c.close();
        return digitalOutput;
    }

    /**
     * get single digital_output
     */
    public DigitalOutput getDigitalOutputByName(long device_id, String _name) {

        // The name is bound and compared exactly and case-sensitively; a null name becomes the
        // text "null".
        String selectQuery = "SELECT  * FROM digital_output WHERE device_id = " + device_id
                + " AND name = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(_name) });

        if (c != null)
            c.moveToFirst();

        DigitalOutput digitalOutput = new DigitalOutput();
        if (c.getCount() > 0) {
            digitalOutput.id = c.getInt(c.getColumnIndex("id"));
            digitalOutput.number = c.getInt(c.getColumnIndex("number"));
            digitalOutput.name = c.getString(c.getColumnIndex("name"));
            digitalOutput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalOutput.label0 = c.getString(c.getColumnIndex("label_0"));
            digitalOutput.label1 = c.getString(c.getColumnIndex("label_1"));
            digitalOutput.delay = c.getInt(c.getColumnIndex("delay"));
            digitalOutput.pulse = c.getInt(c.getColumnIndex("pulse"));
            digitalOutput.state = c.getString(c.getColumnIndex("status"));
            digitalOutput.deviceId = c.getInt(c.getColumnIndex("device_id"));

        }

        c.close();
        return digitalOutput;
    }

    /**
     * getting all digital_output under single Device
     */

    public List<DigitalOutput> getDigitalOutputsByDevice(long device_id) {
        // Ordered by number ascending; an unknown device yields an empty list.
        List<DigitalOutput> digital_outputs = new ArrayList<DigitalOutput>();
        String selectQuery = "SELECT * FROM digital_output WHERE device_id = " + device_id + " ORDER BY number";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                DigitalOutput digitalOutput = new DigitalOutput();
                digitalOutput.id = c.getInt(c.getColumnIndex("id"));
                digitalOutput.number = c.getInt(c.getColumnIndex("number"));
                digitalOutput.name = c.getString(c.getColumnIndex("name"));
                digitalOutput.mode = c.getInt(c.getColumnIndex("mode"));
                digitalOutput.label0 = c.getString(c.getColumnIndex("label_0"));
                digitalOutput.label1 = c.getString(c.getColumnIndex("label_1"));
                digitalOutput.delay = c.getInt(c.getColumnIndex("delay"));
                digitalOutput.pulse = c.getInt(c.getColumnIndex("pulse"));
                digitalOutput.state = c.getString(c.getColumnIndex("status"));
                digitalOutput.deviceId = c.getInt(c.getColumnIndex("device_id"));

                // adding to list
                digital_outputs.add(digitalOutput);
            } while (c.moveToNext());
        }

        c.close();
        return digital_outputs;
    }

    /**
     * Updating DigitalOutput
     */
    public int updateDigitalOutput(DigitalOutput digital_output) {

        // Full overwrite keyed by digital_output.id, device_id included; returns rows changed, 0
        // if the id is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", digital_output.number);
        values.put("name", digital_output.name);
        values.put("mode", digital_output.mode);
        values.put("label_0", digital_output.label0);
        values.put("label_1", digital_output.label1);
        values.put("delay", digital_output.delay);
        values.put("pulse", digital_output.pulse);
        values.put("device_id", digital_output.deviceId);
        values.put("status", digital_output.state);

        // updating row
        return db.update("digital_output", values, "id = ?",
                new String[] { String.valueOf(digital_output.id) });
    }

    /**
     * Deleting a DigitalOutput
     */
    public void deleteDigitalOutput(long digital_output_id) {
        // digital_input, rings, user_do and alarm_ai declare ON DELETE CASCADE to
        // digital_output.id; deleteRingsByOutput removes rings for an output explicitly.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_output", "id = ?",
                new String[] { String.valueOf(digital_output_id) });

    }

    /**
     * Deleting a DigitalOutput by device Id
     */
    public void deleteDigitalOutputsByDevice(int dev_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_output", "device_id = ?",
                new String[] { String.valueOf(dev_id) });
    }

    /**
     * Deleting the DigitalOutputs of a device above a number (and number 0)
     */
    public void deleteDigitalOutputsByNumber(int number, int dev_id) {
        // Same pruning rule as deleteAnalogInputsByNumber: keeps numbers 1 to number for the
        // device and drops 0 and anything higher, compared numerically despite the string
        // arguments.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_output", "( number > ? OR number =  0 ) AND device_id = ?",
                new String[] { String.valueOf(number), String.valueOf(dev_id) });
    }

    /**
     * get DigitalOutputs max number
     */
    public int getMaxDigitalOutputNumber(long device_id) {

        // Same single-row MAX query as for analog inputs, so a device without outputs yields 0.
        String selectQuery = "SELECT  MAX(number) FROM digital_output WHERE device_id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        int max_number;
        if (c!= null  && c.moveToFirst() && c.getCount() > 0) {
            max_number = c.getInt(c.getColumnIndex("MAX(number)"));
        }else{
            max_number = 0;
        }

        c.close();
        return max_number;
    }

    // table create statement
    private static final String CREATE_TABLE_DO = "CREATE TABLE "
            + "digital_output (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "number INTEGER,name TEXT,mode"
            + " INTEGER,label_0 TEXT,label_1"
            + " TEXT,delay INTEGER,pulse"
            + " INTEGER,status"
            + " TEXT,device_id INTEGER" + ","
            + "FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";


    // --------------------------------------------------//
    // ------ "Digital Input" table methods ----//


    /**
     * Creating a DigitalInput
     */
    public long insertDigitalInput(DigitalInput digital_input) {

        // Stores a digital input with both alarm sets and the digital output id it refers to.
        // Every column is named, so null fields become SQL NULL rather than schema defaults.
        // Returns the new id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", digital_input.number);
        values.put("name", digital_input.name);
        values.put("mode", digital_input.mode);
        // offLabel is stored in label_0 and onLabel in label_1, the same column names
        // digital_output uses for its two labels; every digital input getter reads them back the
        // same way round.
        values.put("label_0", digital_input.offLabel);
        values.put("label_1", digital_input.onLabel);
        // status is INTEGER here, unlike digital_output where it is TEXT.
        values.put("status", digital_input.status);
        values.put("start", digital_input.start);
        values.put("stop", digital_input.stop);
        values.put("send_frequency", digital_input.sendFrequency);
        // References digital_output.id; the schema cascades updates and deletes from that output.
        values.put("digital_output_id", digital_input.digitalOutputId);
        values.put("device_id", digital_input.deviceId);
        // Each alarm side has h_l, delay and message columns here; there are no threshold or
        // output columns as in analog_input.
        values.put("h_l_a", digital_input.hlA);
        values.put("delay_a", digital_input.delayA);
        values.put("message_a", digital_input.messageA);

        values.put("h_l_b", digital_input.hlB);
        values.put("delay_b", digital_input.delayB);
        values.put("message_b", digital_input.messageB);
        values.put("enable_a", digital_input.enableA);
        values.put("enable_b", digital_input.enableB);

        // Inserting Row
        long id = db.insert("digital_input", null, values);

        return id;
    }

    /**
     * get single digital_input
     */
    public DigitalInput getDigitalInputById(long digital_input_id) {

        // Primary-key lookup with the id concatenated.
        String selectQuery = "SELECT  * FROM digital_input WHERE id = " +digital_input_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null result, as in the other single-row getters.
        DigitalInput digitalInput = new DigitalInput();
        if (c.getCount() > 0) {
            digitalInput.id = c.getInt(c.getColumnIndex("id"));
            digitalInput.number = c.getInt(c.getColumnIndex("number"));
            digitalInput.name = c.getString(c.getColumnIndex("name"));
            digitalInput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalInput.offLabel = c.getString(c.getColumnIndex("label_0"));
            digitalInput.onLabel = c.getString(c.getColumnIndex("label_1"));

            digitalInput.start = c.getInt(c.getColumnIndex("start"));
            digitalInput.stop = c.getInt(c.getColumnIndex("stop"));
            digitalInput.sendFrequency = c.getInt(c.getColumnIndex("send_frequency"));
            digitalInput.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            digitalInput.deviceId = c.getInt(c.getColumnIndex("device_id"));

            digitalInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            digitalInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            digitalInput.messageA = c.getString(c.getColumnIndex("message_a"));

            digitalInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            digitalInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            digitalInput.messageB = c.getString(c.getColumnIndex("message_b"));
            digitalInput.enableA = c.getInt(c.getColumnIndex("enable_a"));
            digitalInput.enableB = c.getInt(c.getColumnIndex("enable_b"));
            // status is read last; the order of reads is irrelevant because each column is fetched
            // by name.
            digitalInput.status = c.getInt(c.getColumnIndex("status"));
        }

        c.close();
        return digitalInput;
    }

    /**
     * get single digital_input
     */
    public DigitalInput getDigitalInputByNumber(long device_id, int number) {

        // device_id and number concatenated; the first matching row wins when numbers repeat.
        String selectQuery = "SELECT  * FROM digital_input WHERE device_id = " + device_id
                + " AND number = " + number;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        DigitalInput digitalInput = new DigitalInput();
        if (c.getCount() > 0) {
            digitalInput.id = c.getInt(c.getColumnIndex("id"));
            digitalInput.number = c.getInt(c.getColumnIndex("number"));
            digitalInput.name = c.getString(c.getColumnIndex("name"));
            digitalInput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalInput.offLabel = c.getString(c.getColumnIndex("label_0"));
            digitalInput.onLabel = c.getString(c.getColumnIndex("label_1"));

            digitalInput.start = c.getInt(c.getColumnIndex("start"));
            digitalInput.stop = c.getInt(c.getColumnIndex("stop"));
            digitalInput.sendFrequency = c.getInt(c.getColumnIndex("send_frequency"));
            digitalInput.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            digitalInput.deviceId = c.getInt(c.getColumnIndex("device_id"));

            digitalInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            digitalInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            digitalInput.messageA = c.getString(c.getColumnIndex("message_a"));

            digitalInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            digitalInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            digitalInput.messageB = c.getString(c.getColumnIndex("message_b"));
            digitalInput.enableA = c.getInt(c.getColumnIndex("enable_a"));
            digitalInput.enableB = c.getInt(c.getColumnIndex("enable_b"));
            digitalInput.status = c.getInt(c.getColumnIndex("status"));
        }

        c.close();
        return digitalInput;
    }

    /**
     * get single digital_input
     */
    public DigitalInput getDigitalInputByName(long device_id, String _name) {

        // The name is bound; exact, case-sensitive match, with null turned into the text "null".
        String selectQuery = "SELECT  * FROM digital_input WHERE device_id = " + device_id
                + " AND name = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(_name) });

        if (c != null)
            c.moveToFirst();

        DigitalInput digitalInput = new DigitalInput();
        if (c.getCount() > 0) {
            digitalInput.id = c.getInt(c.getColumnIndex("id"));
            digitalInput.number = c.getInt(c.getColumnIndex("number"));
            digitalInput.name = c.getString(c.getColumnIndex("name"));
            digitalInput.mode = c.getInt(c.getColumnIndex("mode"));
            digitalInput.offLabel = c.getString(c.getColumnIndex("label_0"));
            digitalInput.onLabel = c.getString(c.getColumnIndex("label_1"));

            digitalInput.start = c.getInt(c.getColumnIndex("start"));
            digitalInput.stop = c.getInt(c.getColumnIndex("stop"));
            digitalInput.sendFrequency = c.getInt(c.getColumnIndex("send_frequency"));
            digitalInput.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            digitalInput.deviceId = c.getInt(c.getColumnIndex("device_id"));

            digitalInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
            digitalInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
            digitalInput.messageA = c.getString(c.getColumnIndex("message_a"));

            digitalInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
            digitalInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
            digitalInput.messageB = c.getString(c.getColumnIndex("message_b"));
            digitalInput.enableA = c.getInt(c.getColumnIndex("enable_a"));
            digitalInput.enableB = c.getInt(c.getColumnIndex("enable_b"));
            digitalInput.status = c.getInt(c.getColumnIndex("status"));
        }

        c.close();
        return digitalInput;
    }

    /**
     * get max digital_input number
     */
    public int getMaxDigitalInputNumber(long device_id) {

        // Same MAX pattern as the other inputs; a device without digital inputs yields 0.
        String selectQuery = "SELECT  MAX(number) FROM digital_input WHERE device_id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        int max_number;
        if (c!= null  && c.moveToFirst() && c.getCount() > 0) {
            max_number = c.getInt(c.getColumnIndex("MAX(number)"));
        }else{
            max_number = 0;
        }

        c.close();
        return max_number;
    }

    /**
     * getting all digital_inputs under single Device
     */

    public List<DigitalInput> getDigitalInputsByDevice(long device_id) {
        // Ordered by number ascending, rows with equal numbers in unspecified order.
        List<DigitalInput> digital_inputs = new ArrayList<DigitalInput>();
        String selectQuery = "SELECT  * FROM digital_input WHERE device_id = " + device_id + " ORDER BY number";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                DigitalInput digitalInput = new DigitalInput();
                digitalInput.id = c.getInt(c.getColumnIndex("id"));
                digitalInput.number = c.getInt(c.getColumnIndex("number"));
                digitalInput.name = c.getString(c.getColumnIndex("name"));
                digitalInput.mode = c.getInt(c.getColumnIndex("mode"));
                digitalInput.offLabel = c.getString(c.getColumnIndex("label_0"));
                digitalInput.onLabel = c.getString(c.getColumnIndex("label_1"));
                digitalInput.start = c.getInt(c.getColumnIndex("start"));
                digitalInput.stop = c.getInt(c.getColumnIndex("stop"));
                digitalInput.sendFrequency = c.getInt(c.getColumnIndex("send_frequency"));
                digitalInput.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
                digitalInput.deviceId = c.getInt(c.getColumnIndex("device_id"));

                digitalInput.hlA = c.getString(c.getColumnIndex("h_l_a"));
                digitalInput.delayA = c.getInt(c.getColumnIndex("delay_a"));
                digitalInput.messageA = c.getString(c.getColumnIndex("message_a"));

                digitalInput.hlB = c.getString(c.getColumnIndex("h_l_b"));
                digitalInput.delayB = c.getInt(c.getColumnIndex("delay_b"));
                digitalInput.messageB = c.getString(c.getColumnIndex("message_b"));
                digitalInput.enableA = c.getInt(c.getColumnIndex("enable_a"));
                digitalInput.enableB = c.getInt(c.getColumnIndex("enable_b"));
                digitalInput.status = c.getInt(c.getColumnIndex("status"));
                // adding to list
                digital_inputs.add(digitalInput);
            } while (c.moveToNext());
        }

        c.close();
        return digital_inputs;
    }

    /**
     * Updating DigitalInput
     */
    public int updateDigitalInput(DigitalInput digital_input) {

        // Full overwrite by id, including device_id and digital_output_id, so a partly filled
        // object overwrites stored columns. Returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("number", digital_input.number);
        values.put("name", digital_input.name);
        values.put("mode", digital_input.mode);
        // Keeps the same label mapping as insertDigitalInput: offLabel to label_0, onLabel to
        // label_1.
        values.put("label_0", digital_input.offLabel);
        values.put("label_1", digital_input.onLabel);
        values.put("status", digital_input.status);
        values.put("start", digital_input.start);
        values.put("stop", digital_input.stop);
        values.put("send_frequency", digital_input.sendFrequency);
        values.put("digital_output_id", digital_input.digitalOutputId);
        values.put("device_id", digital_input.deviceId);

        values.put("h_l_a", digital_input.hlA);
        values.put("delay_a", digital_input.delayA);
        values.put("message_a", digital_input.messageA);

        values.put("h_l_b", digital_input.hlB);
        values.put("delay_b", digital_input.delayB);
        values.put("message_b", digital_input.messageB);
        values.put("enable_a", digital_input.enableA);
        values.put("enable_b", digital_input.enableB);
        // updating row
        return db.update("digital_input", values, "id = ?",
                new String[] { String.valueOf(digital_input.id) });
    }

    /**
     * Deleting a DigitalInput
     */
    public void deleteDigitalInput(long digital_input_id) {
        // command, user_di, alarm_di and thermostat declare ON DELETE CASCADE to digital_input.id
        // in their schemas.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_input", "id = ?",
                new String[] { String.valueOf(digital_input_id) });

    }

    /**
     * Deleting digital inputs by device ID
     */
    public void deleteDigitalInputsByDevice(int dev_id) {
        // Removes every digital input of the device in one statement.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_input", "device_id = ?",
                new String[] { String.valueOf(dev_id) });
    }


    /**
     * Deleting the digital inputs of a device above a number (and number 0)
     */
    public void deleteDigitalInputsByNumber(int number, int dev_id) {
        // Keeps numbers 1 to number for the device and deletes number 0 and everything above, with
        // numeric comparison as in deleteAnalogInputsByNumber.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("digital_input", "( number > ? OR number = 0 ) AND device_id = ?",
                new String[] { String.valueOf(number), String.valueOf(dev_id) });
    }

    // table create statement
    private static final String CREATE_TABLE_DI = "CREATE TABLE "
            + "digital_input (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "number INTEGER,"
            + "name TEXT,mode INTEGER,"
            + "label_0 TEXT,label_1"
            + " TEXT,status INTEGER,"
            + "start INTEGER,stop"
            + " INTEGER,send_frequency"
            + " INTEGER,digital_output_id INTEGER,device_id INTEGER" + ","
            + "h_l_a TEXT DEFAULT 'H',"
            + "delay_a INTEGER DEFAULT 0,"
            + "message_a TEXT,"
            + "h_l_b TEXT DEFAULT 'H',"
            + "delay_b INTEGER DEFAULT 0,"
            + "message_b TEXT,"
            + "enable_a INTEGER DEFAULT 0,"
            + "enable_b INTEGER DEFAULT 0,"

            + "FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_output_id) REFERENCES digital_output(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "Ring" table methods ----//


    /**
     * Creating a Ring
     */
    public long insertRing(Ring ring) {

        // One rings row links a user to a digital output with a mode; nothing here checks for an
        // existing ring of the same user.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", ring.userId);
        values.put("digital_output_id", ring.digitalOutputId);
        values.put("mode", ring.mode);

        // Inserting Row
        long id = db.insert("rings", null, values);

        return id;
    }

    /**
     * get single ring
     */
    public Ring getRing(long user_id) {

        // Looks up by user_id, not by the ring's own id; user_id is not unique, so for a user with
        // several rings only the first row SQLite returns is used.
        String selectQuery = "SELECT  * FROM rings WHERE user_id = " +user_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null even when the user has no ring.
        Ring ring = new Ring();
        if (c.getCount() > 0) {
            ring.id = c.getInt(c.getColumnIndex("id"));
            ring.userId = c.getInt(c.getColumnIndex("user_id"));
            ring.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            ring.mode = c.getInt(c.getColumnIndex("mode"));
        }

        c.close();
        return ring;
    }

    /**
     * Updating Ring
     */
    public int updateRing(Ring ring) {

        // The row is chosen by ring.id, so that field must hold the id from getRing or insertRing;
        // user_id and digital_output_id are rewritten too. Returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", ring.userId);
        values.put("digital_output_id", ring.digitalOutputId);
        values.put("mode", ring.mode);

        // updating row
        return db.update("rings", values, "id = ?",
                new String[] { String.valueOf(ring.id) });
    }

    /**
     * Deleting the rings of a digital output
     */
    public void deleteRingsByOutput(long digital_output_id) {
        // Removes every ring that points at one digital output, whichever user it belongs to.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("rings", "digital_output_id = ?",
                new String[]{String.valueOf(digital_output_id)});

    }

    // table create statement
    private static final String CREATE_TABLE_RING = "CREATE TABLE "
            + "rings (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "user_id INTEGER,digital_output_id INTEGER,mode"
            + " INTEGER"+ "," + "FOREIGN KEY(user_id) REFERENCES users(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_output_id) REFERENCES digital_output(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "Expansion" table methods ----//


    /**
     * Creating a Expansion
     */
    public long insertExpansion(Expansion expansion) {

        // Stores type, address, device and the config text in the hex column. The column's '00'
        // default only reaches rows that existed when the upgrade from version 3 added it, since
        // this insert always names hex.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", expansion.type);
        values.put("address", expansion.address);
        values.put("device_id", expansion.deviceId);
        values.put("hex", expansion.config);

        // Inserting Row
        long id = db.insert("expansions", null, values);

        return id;
    }

    /**
     * get single expansion
     */
    public Expansion getExpansionById(long exp_id) {

        // Primary-key lookup with the id concatenated.
        String selectQuery = "SELECT  * FROM expansions WHERE id = " +exp_id ;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        Expansion expansion = new Expansion();
        if (c.getCount() > 0) {
            expansion.id = c.getInt(c.getColumnIndex("id"));
            expansion.type = c.getInt(c.getColumnIndex("type"));
            expansion.address = c.getInt(c.getColumnIndex("address"));
            expansion.deviceId = c.getInt(c.getColumnIndex("device_id"));
            // The stored hex text is exposed on the model as config.
            expansion.config = c.getString(c.getColumnIndex("hex"));
        }

        c.close();
        return expansion;
    }

    /**
     * get single expansion
     */
    public Expansion getExpansionByTypeAddress(long device_id, int type, int address) {

        // All three filters are concatenated as numbers; the first row matching device, type and
        // address is returned, or an empty Expansion if none matches.
        String selectQuery = "SELECT  * FROM expansions WHERE type = " +type
                + " AND device_id = " + device_id
                + " AND address = " + address;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);


        if (c != null)
            c.moveToFirst();

        Expansion expansion = new Expansion();
        if (c.getCount() > 0) {
            expansion.id = c.getInt(c.getColumnIndex("id"));
            expansion.type = c.getInt(c.getColumnIndex("type"));
            expansion.address = c.getInt(c.getColumnIndex("address"));
            expansion.deviceId = c.getInt(c.getColumnIndex("device_id"));
            expansion.config = c.getString(c.getColumnIndex("hex"));
        }

        c.close();
        return expansion;
    }

    /**
     * Get All Expansions address By Device
     */
    public List<Integer> getExpansionAddressesByDevice(long dev_id) {

        // Reuses getExpansionsByDevice, so addresses keep that method's row order and duplicates
        // are kept; a device without expansions yields an empty list.
        List<Expansion> list = getExpansionsByDevice(dev_id);
        List<Integer> all_exp_addresses = new ArrayList<Integer>();
        // Each int address is autoboxed into the Integer list.
        for(int i=0; i<list.size(); i++)
            all_exp_addresses.add(list.get(i).address);

        return all_exp_addresses;
    }

    /**
     * getting all Expansion under single Device
     */
    public List<Expansion> getExpansionsByDevice(long device_id) {
        // No ORDER BY, so the order is SQLite's; an unknown device gives an empty list.
        List<Expansion> expansions = new ArrayList<Expansion>();
        String selectQuery = "SELECT  * FROM expansions WHERE device_id = " + device_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                Expansion expansion = new Expansion();
                expansion.id = c.getInt(c.getColumnIndex("id"));
                expansion.type = c.getInt(c.getColumnIndex("type"));
                expansion.address = c.getInt(c.getColumnIndex("address"));
                expansion.deviceId = c.getInt(c.getColumnIndex("device_id"));
                expansion.config = c.getString(c.getColumnIndex("hex"));
                // adding to list
                expansions.add(expansion);
            } while (c.moveToNext());
        }

        c.close();
        return expansions;
    }

    /**
     * Updating Expansion Hex
     */
    public int updateExpansionHex(Expansion expansion) {

        // Updates only the hex column of the row with expansion.id; type, address and device stay
        // as stored. Returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("hex", expansion.config);

        // updating row
        return db.update("expansions", values, "id = ?",
                new String[] { String.valueOf(expansion.id) });
    }

    /**
     * Deleting a Expansion by device ID
     */
    public void deleteExpansionsByDevice(int dev_id) {
        // Removes every expansion of the device; deleteDevice does not, so this is called
        // separately.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("expansions", "device_id = ?",
                new String[] { String.valueOf(dev_id) });
    }


    // table create statement
    private static final String CREATE_TABLE_EXPANSION = "CREATE TABLE "
            + "expansions (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "type INTEGER,address INTEGER,device_id"
            + " INTEGER,hex TEXT DEFAULT '00'" + ",FOREIGN KEY(device_id"
            + ") REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "COMMAND" table methods ----//


    /**
     * Creating a Command
     */
    public long insertCommand(Command command) {

        // Links a digital input and a user with an h_l text and a command value. Returns the new
        // id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("digital_input_id", command.digitalInputId);
        values.put("user_id", command.userId);
        values.put("h_l", command.hl);
        // The command column is TEXT, so an integer value is stored as its decimal text.
        values.put("command", command.command);

        // Inserting Row
        long id = db.insert("command", null, values);

        return id;
    }

    /**
     * get single command
     */
    public Command getCommand(long device_id, int user_id, int digital_input_id) {

        // The filter combines user and input, both concatenated as numbers.
        String selectQuery = "SELECT  * FROM command WHERE user_id = " +user_id
                + " AND digital_input_id = " +digital_input_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Returned non-null; without a match its fields stay at the Command constructor's values.
        Command command = new Command();
        if (c.getCount() > 0) {
            command.id = c.getInt(c.getColumnIndex("id"));
            command.digitalInputId = c.getInt(c.getColumnIndex("digital_input_id"));
            command.userId = c.getInt(c.getColumnIndex("user_id"));
            command.hl = c.getString(c.getColumnIndex("h_l"));
            // getInt turns the text stored in the TEXT column back into a number.
            command.command = c.getInt(c.getColumnIndex("command"));
        }

        c.close();
        return command;
    }

    /**
     * Updating Command
     */
    public int updateCommand(Command command) {

        // The row is chosen by command.id; every column, including both foreign ids, is rewritten.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("digital_input_id", command.digitalInputId);
        values.put("user_id", command.userId);
        values.put("h_l", command.hl);
        values.put("command", command.command);

        // updating row
        return db.update("command", values, "id = ?",
                new String[] { String.valueOf(command.id) });
    }

    // table create statement
    private static final String CREATE_TABLE_COMMAND = "CREATE TABLE "
            + "command (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "digital_input_id INTEGER,user_id INTEGER,h_l"
            + " TEXT,command TEXT" +","
            + "FOREIGN KEY(user_id) REFERENCES users(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_input_id) REFERENCES digital_input(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "USER_AI-DO-DI" tables methods ----//


    /**
     * Creating a UserDigitalOutput
     */
    public long insertUserDigitalOutput(DigitalOutputLink digitalOutputLink) {

        // Adds one user-to-output link; nothing checks for an identical existing pair, so calling
        // twice creates two rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", digitalOutputLink.userId);
        values.put("digital_output_id", digitalOutputLink.digitalOutputId);

        // Inserting Row
        long id = db.insert("user_do", null, values);

        return id;
    }

    /**
     * get digital outputs for a user
     */
    public List<Integer> getDigitalOutputIdsForUser(long user_id) {
        // Returns only the output ids linked to the user, not DigitalOutput objects; each can be
        // resolved with getDigitalOutputById. Order is unspecified, and a pair stored twice
        // appears twice.
        List<Integer> dos = new ArrayList<Integer>();
        String selectQuery = "SELECT  * FROM user_do WHERE user_id = " + user_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                // adding to list
                dos.add(c.getInt(c.getColumnIndex("digital_output_id")));
            } while (c.moveToNext());
        }

        c.close();
        return dos;
    }

    /**
     * Deleting a UserDigitalOutput
     */
    public void deleteUserDigitalOutputs(long user_id) {
        // Removes all output links of the user at once; replacing a user's set therefore means
        // deleting first and then inserting each link.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("user_do", "user_id = ?",
                new String[] { String.valueOf(user_id) });
    }

    // table create statement
    private static final String CREATE_TABLE_USER_DO = "CREATE TABLE "
            + "user_do (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "user_id INTEGER,"
            + "digital_output_id INTEGER,"
            + "FOREIGN KEY(user_id) REFERENCES users(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_output_id) REFERENCES digital_output(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    /**
     * Creating a UserAnalogInput
     */
    public long insertUserAnalogInput(AnalogInputLink analogInputLink) {

        // Same link pattern as insertUserDigitalOutput, for analog inputs; duplicates are not
        // prevented.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", analogInputLink.userId);
        values.put("analog_input_id", analogInputLink.analogInputId);

        // Inserting Row
        long id = db.insert("user_ai", null, values);

        return id;
    }

    /**
     * get Analog inputs for a user
     */
    public List<Integer> getAnalogInputIdsForUser(long user_id) {
        // Returns the linked analog input ids in unspecified order, or an empty list.
        List<Integer> ais = new ArrayList<Integer>();
        String selectQuery = "SELECT  * FROM user_ai WHERE user_id = " + user_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                // adding to list
                ais.add(c.getInt(c.getColumnIndex("analog_input_id")));
            } while (c.moveToNext());
        }

        c.close();
        return ais;
    }

    /**
     * Deleting a UserAnalogInput
     */
    public void deleteUserAnalogInputs(long user_id) {
        // Removes every analog input link of the user.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("user_ai", "user_id = ?",
                new String[] { String.valueOf(user_id) });
    }

    // table create statement
    private static final String CREATE_TABLE_USER_AI = "CREATE TABLE "
            + "user_ai (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "user_id INTEGER,"
            + "analog_input_id INTEGER,"
            + "FOREIGN KEY(user_id) REFERENCES users(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(analog_input_id) REFERENCES analog_input(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    /**
     * Creating a UserDigitalInput
     */
    public long insertUserDigitalInput(DigitalInputLink digitalInputLink) {

        // Same link pattern for digital inputs; duplicates are not prevented.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", digitalInputLink.userId);
        values.put("digital_input_id", digitalInputLink.digitalInputId);

        // Inserting Row
        long id = db.insert("user_di", null, values);

        return id;
    }

    /**
     * get Digital inputs for a user
     */
    public List<Integer> getDigitalInputIdsForUser(long user_id) {
        // Returns the linked digital input ids in unspecified order, or an empty list.
        List<Integer> dis = new ArrayList<Integer>();
        String selectQuery = "SELECT  * FROM user_di WHERE user_id = " + user_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                // adding to list
                dis.add(c.getInt(c.getColumnIndex("digital_input_id")));
            } while (c.moveToNext());
        }

        c.close();
        return dis;
    }

    /**
     * Deleting a UserDigitalInput
     */
    public void deleteUserDigitalInputs(long user_id) {
        // Removes every digital input link of the user.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("user_di", "user_id = ?",
                new String[] { String.valueOf(user_id) });
    }

    // table create statement
    private static final String CREATE_TABLE_USER_DI = "CREATE TABLE "
            + "user_di (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "user_id INTEGER,"
            + "digital_input_id INTEGER,"
            + "FOREIGN KEY(user_id) REFERENCES users(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_input_id) REFERENCES digital_input(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "ALARM_AI" table methods ----//


    /**
     * Creating a ALARM_AI
     */
    public long insertAlarmAi(AlarmAi alarmAi) {

        // Stores one analog alarm; a_b tells which of the input's two alarms the row is, and
        // getAlarmAi finds it by that text plus analog_input_id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("analog_input_id", alarmAi.analogInputId);
        values.put("a_b", alarmAi.ab);
        // threshold is INTEGER here and read with getInt, whereas analog_input's threshold_a and
        // threshold_b are REAL.
        values.put("threshold", alarmAi.threshold);
        values.put("h_l", alarmAi.hl);
        values.put("delay", alarmAi.delay);
        values.put("digital_output_id", alarmAi.digitalOutputId);
        values.put("mode", alarmAi.mode);
        values.put("message", alarmAi.message);

        // Inserting Row
        long id = db.insert("alarm_ai", null, values);

        return id;
    }

    /**
     * get single ALARM_AI
     */
    public AlarmAi getAlarmAi(long analog_input_id, String a_b) {

        // analog_input_id is concatenated and a_b bound; the pair is not unique, so the first
        // matching row is used.
        String selectQuery = "SELECT  * FROM alarm_ai WHERE analog_input_id = " + analog_input_id
                + " AND a_b = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(a_b) });

        if (c != null)
            c.moveToFirst();

        // Non-null even when the input has no alarm with that a_b.
        AlarmAi alarmAi = new AlarmAi();
        if (c.getCount() > 0) {
            alarmAi.id = c.getInt(c.getColumnIndex("id"));
            alarmAi.analogInputId = c.getInt(c.getColumnIndex("analog_input_id"));
            alarmAi.ab = c.getString(c.getColumnIndex("a_b"));
            alarmAi.threshold = c.getInt(c.getColumnIndex("threshold"));
            alarmAi.hl = c.getString(c.getColumnIndex("h_l"));
            alarmAi.delay = c.getInt(c.getColumnIndex("delay"));
            alarmAi.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            alarmAi.mode = c.getInt(c.getColumnIndex("mode"));
            alarmAi.message = c.getString(c.getColumnIndex("message"));
        }

        c.close();
        return alarmAi;
    }

    /**
     * Updating ALARM_AI
     */
    public int updateAlarmAi(AlarmAi alarmAi) {

        // Full overwrite keyed by alarmAi.id; returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("analog_input_id", alarmAi.analogInputId);
        values.put("a_b", alarmAi.ab);
        values.put("threshold", alarmAi.threshold);
        values.put("h_l", alarmAi.hl);
        values.put("delay", alarmAi.delay);
        values.put("digital_output_id", alarmAi.digitalOutputId);
        values.put("mode", alarmAi.mode);
        values.put("message", alarmAi.message);

        // updating row
        return db.update("alarm_ai", values, "id = ?",
                new String[] { String.valueOf(alarmAi.id) });
    }

    // table create statement
    private static final String CREATE_TABLE_ALARM_AI = "CREATE TABLE "
            + "alarm_ai (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "analog_input_id INTEGER,"
            + "a_b TEXT,"
            + "threshold INTEGER,"
            + "h_l TEXT,"
            + "delay INTEGER,"
            + "digital_output_id INTEGER,"
            + "mode INTEGER,"
            + "message TEXT,"
            + "FOREIGN KEY(analog_input_id) REFERENCES analog_input(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_output_id) REFERENCES digital_output(id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    // --------------------------------------------------//
    // ------ "ALARM_DI" table methods ----//


    /**
     * Creating a ALARM_DI
     */
    public long insertAlarmDi(Alarm alarm) {

        // Stores one digital-input alarm with both an h_l and an a_b text; getAlarmDi finds rows
        // by h_l, not by a_b.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("digital_input_id", alarm.digitalInputId);
        values.put("h_l", alarm.hl);
        values.put("delay", alarm.delay);
        values.put("message", alarm.message);
        values.put("a_b", alarm.ab);

        // Inserting Row
        long id = db.insert("alarm_di", null, values);

        return id;
    }

    /**
     * get single ALARM_DI
     */
    public Alarm getAlarmDi(long digital_input_id, String h_l) {

        // Selects by digital_input_id and the bound h_l text; a_b plays no part in the lookup, and
        // the first matching row is used.
        String selectQuery = "SELECT  * FROM alarm_di WHERE digital_input_id = " + digital_input_id
                + " AND h_l = ?";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(h_l) });

        if (c != null)
            c.moveToFirst();

        // Non-null result with constructor values when nothing matches.
        Alarm alarm = new Alarm();
        if (c.getCount() > 0) {
            alarm.id = c.getInt(c.getColumnIndex("id"));
            alarm.digitalInputId = c.getInt(c.getColumnIndex("digital_input_id"));
            alarm.hl = c.getString(c.getColumnIndex("h_l"));
            alarm.delay = c.getInt(c.getColumnIndex("delay"));
            alarm.message = c.getString(c.getColumnIndex("message"));
            alarm.ab = c.getString(c.getColumnIndex("a_b"));
        }

        c.close();
        return alarm;
    }

    /**
     * Updating Alarm
     */
    public int updateAlarmDi(Alarm alarm) {

        // Full overwrite keyed by alarm.id; returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("digital_input_id", alarm.digitalInputId);
        values.put("h_l", alarm.hl);
        values.put("delay", alarm.delay);
        values.put("message", alarm.message);
        values.put("a_b", alarm.ab);

        // updating row
        return db.update("alarm_di", values, "id = ?",
                new String[] { String.valueOf(alarm.id) });
    }

    // table create statement
    private static final String CREATE_TABLE_ALARM_DI = "CREATE TABLE "
            + "alarm_di (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "digital_input_id INTEGER,"
            + "a_b TEXT,"
            + " h_l TEXT,"
            + "delay INTEGER,"
            + "message TEXT,"
            + " FOREIGN KEY(digital_input_id) REFERENCES digital_input(id) ON UPDATE CASCADE ON DELETE CASCADE" +")";


    // --------------------------------------------------//
    // ------ "Thermostat" table methods ----//


    /**
     * Creating a Thermostat
     */
    public long insertThermostat(Thermostat thermostat) {

        // A thermostat row ties an analog input, a digital input and a digital output together
        // with a threshold, a min/max range and a name. Returns the new id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("analog_input_id", thermostat.analogInputId);
        values.put("digital_input_id", thermostat.digitalInputId);
        values.put("messterm", thermostat.messterm);
        // temperature goes into therm_status, a TEXT column, so the float is stored as text.
        values.put("therm_status", thermostat.temperature);
        values.put("min", thermostat.min);
        values.put("max", thermostat.max);
        values.put("threshold", thermostat.threshold);
        values.put("digital_output_id", thermostat.digitalOutputId);
        values.put("name", thermostat.name);
        values.put("thermostat", thermostat.thermostat);

        // Inserting Row
        long id = db.insert("thermostat", null, values);

        return id;
    }

    /**
     * get single Thermostat
     */
    public Thermostat getThermostatByAnalogInput(long ai_id) {

        // First thermostat of the analog input; the schema does not limit an analog input to one
        // thermostat.
        String selectQuery = "SELECT  * FROM thermostat WHERE analog_input_id = " + ai_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null even without a thermostat for that input.
        Thermostat thermostat = new Thermostat();
        if (c.getCount() > 0) {
            thermostat.id = c.getInt(c.getColumnIndex("id"));
            thermostat.analogInputId = c.getInt(c.getColumnIndex("analog_input_id"));
            thermostat.digitalInputId = c.getInt(c.getColumnIndex("digital_input_id"));
            thermostat.messterm = c.getString(c.getColumnIndex("messterm"));
            // getFloat converts the stored text back to a float.
            thermostat.temperature = c.getFloat(c.getColumnIndex("therm_status"));
            thermostat.min = c.getInt(c.getColumnIndex("min"));
            thermostat.max = c.getInt(c.getColumnIndex("max"));
            thermostat.threshold = c.getInt(c.getColumnIndex("threshold"));
            thermostat.digitalOutputId = c.getInt(c.getColumnIndex("digital_output_id"));
            thermostat.name = c.getString(c.getColumnIndex("name"));
            thermostat.thermostat = c.getInt(c.getColumnIndex("thermostat"));
        }

        c.close();
        return thermostat;
    }

    /**
     * Updating Thermostat
     */
    public int updateThermostat(Thermostat thermostat) {

        // Full overwrite keyed by thermostat.id; returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("analog_input_id", thermostat.analogInputId);
        values.put("digital_input_id", thermostat.digitalInputId);
        values.put("messterm", thermostat.messterm);
        values.put("therm_status", thermostat.temperature);
        values.put("min", thermostat.min);
        values.put("max", thermostat.max);
        values.put("threshold", thermostat.threshold);
        values.put("digital_output_id", thermostat.digitalOutputId);
        values.put("name", thermostat.name);
        values.put("thermostat", thermostat.thermostat);

        // updating row
        return db.update("thermostat", values, "id = ?",
                new String[] { String.valueOf(thermostat.id) });
    }

    /**
     * Deleting a Thermostat
     */
    public void deleteThermostat(long thermostat_id) {
        // Removes one thermostat by id; its inputs and output are untouched.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("thermostat", "id = ?",
                new String[] { String.valueOf(thermostat_id) });
    }

    // table create statement
    private static final String CREATE_TABLE_THERM = "CREATE TABLE "
            + "thermostat (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "analog_input_id INTEGER,"
            + "digital_input_id INTEGER,"
            + "messterm TEXT,"
            + "therm_status TEXT,"
            + "min INTEGER,"
            + "max INTEGER,"
            + "digital_output_id INTEGER,"
            + "threshold INTEGER,"
            + "name TEXT,"
            + "thermostat INTEGER,"
            + "FOREIGN KEY(analog_input_id) REFERENCES analog_input(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ",FOREIGN KEY(digital_input_id) REFERENCES digital_input(id) ON UPDATE CASCADE ON DELETE CASCADE"+
            ")";


    // --------------------------------------------------//
    // ------ "Port" table methods ----//


    /**
     * Creating a Port
     */
    public long insertPort(Port port) {

        // Stores the serial settings of one port of a device. Returns the new id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // port is an int in the model but the column is TEXT, so the number is stored as its text.
        values.put("port", port.port);
        values.put("baudrate", port.baudrate);
        values.put("data_bit", port.dataBit);
        values.put("stop_bit", port.stopBit);
        values.put("parity", port.parity);
        values.put("device_id", port.deviceId);

        // Inserting Row
        long id = db.insert("port", null, values);

        return id;
    }

    /**
     * Updating Port
     */
    public int updatePort(Port port) {

        // Full overwrite keyed by port.id, device_id included; returns rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("port", port.port);
        values.put("baudrate", port.baudrate);
        values.put("data_bit", port.dataBit);
        values.put("stop_bit", port.stopBit);
        values.put("parity", port.parity);
        values.put("device_id", port.deviceId);

        // updating row
        return db.update("port", values, "id = ?",
                new String[] { String.valueOf(port.id) });
    }

    /**
     * get single Port
     */
    public Port getPort(long device_id, int port) {

        // The int port is concatenated as a bare number; because the column has TEXT affinity,
        // SQLite converts the number to text before comparing, so a port saved as 2 (stored as
        // '2') matches port = 2.
        String selectQuery = "SELECT  * FROM port WHERE device_id = "+ device_id + " AND port = " + port;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null result; without a match its fields keep the Port constructor's values.
        Port p = new Port();
        if (c.getCount() > 0) {
            p.id = c.getInt(c.getColumnIndex("id"));
            // getInt parses the stored text back to a number.
            p.port = c.getInt(c.getColumnIndex("port"));
            p.baudrate = c.getInt(c.getColumnIndex("baudrate"));
            p.dataBit = c.getInt(c.getColumnIndex("data_bit"));
            p.stopBit = c.getInt(c.getColumnIndex("stop_bit"));
            p.parity = c.getInt(c.getColumnIndex("parity"));
            p.deviceId = c.getInt(c.getColumnIndex("device_id"));
        }

        c.close();
        return p;
    }

    // table create statement
    private static final String CREATE_TABLE_PORT = "CREATE TABLE "
            + "port (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " port TEXT,"
            + " baudrate INTEGER,"
            + " data_bit INTEGER,"
            + " stop_bit INTEGER,"
            + " parity INTEGER,"
            + " device_id INTEGER,"
            + " FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ")";

    // --------------------------------------------------//
    // ------ "MESSAGES OUT" table methods ----//


    /**
     * Creating a Messages Out
     */
    public long insertMessageOut(MessageOut msg_out) {

        // Stores one outgoing message: key, device, date text and body. date is kept as plain
        // text, such as the string getCurrentDateTime returns. Returns the new id or -1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // key has no uniqueness constraint, so several rows may share it.
        values.put("key", msg_out.key);
        values.put("device_id", msg_out.deviceId);
        values.put("date", msg_out.date);
        values.put("text", msg_out.text);

        // Inserting Row
        long id = db.insert("messages_out", null, values);

        return id;
    }

    /**
     * get single message_out
     */
    public MessageOut getMessageOutById(long message_out_id) {

        // Primary-key lookup with the id concatenated.
        String selectQuery = "SELECT  * FROM messages_out WHERE id = " + message_out_id;

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null)
            c.moveToFirst();

        // Non-null result, with constructor values when the id is unknown.
        MessageOut messageOut = new MessageOut();
        if (c.getCount() > 0) {
            messageOut.id = c.getInt(c.getColumnIndex("id"));
            messageOut.key = c.getString(c.getColumnIndex("key"));
            messageOut.deviceId = c.getInt(c.getColumnIndex("device_id"));
            messageOut.text = c.getString(c.getColumnIndex("text"));
            messageOut.date = c.getString(c.getColumnIndex("date"));

        }

        c.close();
        return messageOut;
    }

    /**
     * getting all Messages under single Device
     */
    public List<MessageOut> getMessagesOutByDevice(long device_id) {
        // Newest first: ORDER BY id DESC follows insertion order because AUTOINCREMENT ids only
        // grow and are not reused after deletions.
        List<MessageOut> messages_out = new ArrayList<MessageOut>();
        String selectQuery = "SELECT  * FROM messages_out WHERE device_id = " + device_id + " ORDER BY id DESC";

        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                MessageOut messageOut = new MessageOut();
                messageOut.id = c.getInt(c.getColumnIndex("id"));
                messageOut.key = c.getString(c.getColumnIndex("key"));
                messageOut.deviceId = c.getInt(c.getColumnIndex("device_id"));
                messageOut.text = c.getString(c.getColumnIndex("text"));
                messageOut.date = c.getString(c.getColumnIndex("date"));

                // adding to the list
                messages_out.add(messageOut);
            } while (c.moveToNext());
        }

        c.close();
        return messages_out;
    }


    // table create statement
    private static final String CREATE_TABLE_MESSAGES_OUT = "CREATE TABLE "
            + "messages_out (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "key TEXT,"
            + "device_id INTEGER,"
            + "date TEXT,"
            + "text TEXT,"
            + "FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ")";


    // --------------------------------------------------//
    // ------ "MESSAGES IN (Multipart)" table methods ----//


    /**
     * Creating a Multipart Message
     */
    public long insertMultipartMessage(MultipartMessage msg_in) {

        // Stores one part of a multipart message; part and total are stored as given, and rows of
        // one message are grouped only by sharing the same key.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("key", msg_in.key);
        values.put("device_id", msg_in.deviceId);
        values.put("date", msg_in.date);
        values.put("text", msg_in.text);
        values.put("part", msg_in.part);
        values.put("total", msg_in.total);

        // Inserting Row
        long id = db.insert("multipart_messages", null, values);

        return id;
    }

    /**
     * getting all Multipart messages under single key
     */
    public List<MultipartMessage> getMultipartMessages(String key) {
        // Returns all parts with this key across all devices, sorted by part ascending, so list
        // order follows part numbers rather than insertion order.
        List<MultipartMessage> messages = new ArrayList<MultipartMessage>();
        String selectQuery = "SELECT  * FROM multipart_messages WHERE key = ? ORDER BY part ASC";
        Log.e(TAG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null key into the text "null".
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(key) });

        // looping through all rows and adding to list
        if (c.moveToFirst() && c.getCount() > 0) {
            do {
                MultipartMessage multipartMessage = new MultipartMessage();
                multipartMessage.id = c.getInt(c.getColumnIndex("id"));
                multipartMessage.key = c.getString(c.getColumnIndex("key"));
                multipartMessage.deviceId = c.getInt(c.getColumnIndex("device_id"));
                multipartMessage.text = c.getString(c.getColumnIndex("text"));
                multipartMessage.date = c.getString(c.getColumnIndex("date"));
                // part and total are read per row, so rows of one key can hold different totals
                // until updateMultipartTotal aligns them.
                multipartMessage.part = c.getInt(c.getColumnIndex("part"));
                multipartMessage.total = c.getInt(c.getColumnIndex("total"));

                // adding to the list
                messages.add(multipartMessage);
            } while (c.moveToNext());
        }

        c.close();
        return messages;
    }

    /**
     * delete multipart messages
     */
    public void deleteMultipartMessages(String key) {
        // Removes every part with this key in one statement.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("multipart_messages", "key = ?",
                new String[]{String.valueOf(key)});
    }

    /**
     * Updating Multipart total
     */
    public int updateMultipartTotal(String key, int total) {

        // Sets total on every row sharing the key, not on a single part, and returns how many rows
        // were updated, 0 for an unknown key. The key is passed straight as a bind argument, and
        // Android rejects a null string bind value, so it must not be null.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("total", total);

        // updating row
        return db.update("multipart_messages", values, "key = ?",
                new String[]{key});
    }


    // table create statement
    private static final String CREATE_TABLE_MULTIPART_MESSAGES = "CREATE TABLE "
            + "multipart_messages (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "key TEXT,"
            + "device_id INTEGER,"
            + "date TEXT,"
            + "part INTEGER,"
            + "total INTEGER,"
            + "text TEXT,"
            + "FOREIGN KEY(device_id) REFERENCES devices_we120(id) ON UPDATE CASCADE ON DELETE CASCADE" +
            ")";

    // --- Other methods ---//

    // get current date time
    public String getCurrentDateTime(){

        // Day/month/year with a 24-hour clock, in the default locale and the device's default time
        // zone; the day comes first, so comparing two results as text does not order them
        // chronologically.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        // new Date() is the current instant; creating the formatter per call means no
        // SimpleDateFormat instance is shared between callers.
        Date date = new Date();
        return dateFormat.format(date);
    }

    // closing database
    public void closeDatabase() {
        // getReadableDatabase opens the database if it is not already open, so this call may open
        // it only to close it; any later accessor reopens it through the helper.
        SQLiteDatabase db = this.getReadableDatabase();
        // The isOpen check keeps close from running on a handle that is already closed.
        if (db != null && db.isOpen())
            db.close();
    }

}
