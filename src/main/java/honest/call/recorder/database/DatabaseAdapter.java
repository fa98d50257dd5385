/*
 * Wraps one SQLite database holding reminders, timers, quotes, expenses and calendar tables.
 * Callers construct the adapter with a context, call open() before any query and close() when
 * done; every method works on the writable handle that open() stores in mDb. The nested helper
 * builds every table on first open and, when the stored version is lower than DATABASE_VERSION,
 * drops them all and builds them again, so rows do not survive a version change. Rows whose
 * sync_status is update_pending are read back by the two fetch methods.
 */
package honest.call.recorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import honest.call.recorder.UserDataMngr;

import java.util.Random;

public class DatabaseAdapter {

	private SQLiteDatabase mDb;
	private static Context mCtx;
	/**
	 * Shared by every instance; supplies the 1-99 prefix of reminder row ids.
	 */
	private static Random l_obj_random = new Random();
	private DatabaseHelper mDbHelper;

	public DatabaseAdapter(Context ctx) {
		// mCtx is static, so each new adapter replaces the context used by every instance,
		// including the one used in fetchPendingReminders.
		this.mCtx = ctx;
	}

	/**
	 * Creates a fresh helper on each call; getWritableDatabase runs onCreate or onUpgrade when
	 * needed, so schema errors surface here. Must run before any other method, since they all use
	 * mDb.
	 */
	public DatabaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and its database; calling it before open() throws because mDbHelper is
	 * still null.
	 */
	public void close() {
		mDbHelper.close();
	}

	public long createReminder(String tolist,String title,String body,String reminderDateTime,String remDate,String remTime,
			String isSound,String createdDateTime,String type,String userid,String deviceid,String bdkey,String snooze,String tab) 
	{
		int min=1;
		// Strips colons, dashes and spaces so only digits should remain; any other character makes
		// Long.parseLong below throw NumberFormatException.
		String str_rowid = reminderDateTime.replaceAll(":", "");
		str_rowid = str_rowid.replaceAll("-", "");
		str_rowid = str_rowid.replaceAll(" ", "");
		// Row id is a random 1-99 prefix followed by the reminder date/time digits
		int randomPrefix = min + l_obj_random.nextInt(99);
		// nextInt(99) gives 0-98, so the prefix is 1-99; for example, prefix 7 and digits
		// 0102030405 give 70102030405. Too many digits overflow long and also throw. Two reminders
		// for the same time can draw the same prefix, in which case insert returns -1 instead of a
		// row id.
		long rowId = Long.parseLong(randomPrefix + str_rowid);
		// Create a new row of values to insert.
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", rowId);
		initialValues.put("to_list", tolist);
		initialValues.put("title", title);
		initialValues.put("body", body);
		initialValues.put("reminder_date_time", reminderDateTime);
		initialValues.put("reminder_date", remDate);
		initialValues.put("reminder_time", remTime);
		initialValues.put("sound", isSound);
		initialValues.put("created_date_time", createdDateTime);
		initialValues.put("type", type);
		initialValues.put("userid", userid);
		initialValues.put("deviceid", deviceid);
		initialValues.put("bdkey", bdkey);
		initialValues.put("snooze", snooze);
		// New reminders start with status 5, the same value updateReminder sets when sound is
		// "true".
		initialValues.put("status", "5");
		initialValues.put("tab", tab);
		// Returns the new row id, which equals rowId because _id is the integer primary key, or -1
		// on failure.
		return mDb.insert("tbl_sms_reminder", null, initialValues);
	}

	public long createTimer(String module_name,String _name,int _day,int _month,int _year,int _hour,int _minuite,int pending_id,String _extra,int _id,String device_id,String user_id) 
	{
		ContentValues inValues = new ContentValues();
		inValues.put("module_name", module_name);
		inValues.put("_name", _name);
		inValues.put("_day", _day);
		inValues.put("_month", _month);
		inValues.put("_year", _year);
		inValues.put("_hour", _hour);
		inValues.put("_minuite", _minuite);
		inValues.put("pending_id", pending_id);
		inValues.put("_extra", _extra);
		// _id here is a caller-chosen number stored apart from the autoincrement key tim_id;
		// deleteTimer matches on it together with the module name.
		inValues.put("_id", _id);
		inValues.put("deviceid", device_id);
		inValues.put("userid", user_id);
		return mDb.insert("timer", null, inValues);
	}

	public int deleteReminder(long rowId) {
		// Returns the number of rows removed, 0 when no reminder has that id.
		return mDb.delete("tbl_sms_reminder", "_id=?", new String[] { String.valueOf(rowId) });
	}
	/**
	 * Matching both columns keeps equal _id values in different modules apart.
	 */
	public int deleteTimer(int rowId,String module) {
		return mDb.delete("timer", "_id=? and module_name=?",
				new String[] { String.valueOf(rowId),module });
	}
	

	public void updateSyncStatus(String mRowId,String sync_status) {
		// mRowId must be numeric; parsing it first also means only digits are spliced into the SQL
		// below.
		Long  row_id = Long.parseLong(mRowId);
		try
		{
			mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[] { sync_status });
		}catch (SQLiteException e) {
			// The sync_status column may be missing; add it and retry
			mDb.execSQL("ALTER TABLE tbl_sms_reminder ADD sync_status TEXT");
			// If the first failure had another cause, the ALTER itself throws and the exception
			// reaches the caller.
			mDb.execSQL("update tbl_sms_reminder set sync_status=? where _id="+row_id, new Object[] { sync_status });
				}
	}
	

	public Cursor getAllTimerWithModuleName(String module) {
		// Column order is fixed and callers can read by index, with tim_id at 0 and userid at 12.
		return mDb.query("timer", new String[] { "tim_id","module_name","_name",
				"_day","_month","_year","_hour","_minuite","pending_id",
				"_extra","_id","deviceid","userid"}, "module_name=?",
				new String[] { module }, null, null, null);
	}

	public boolean updateReminder(long RowId,String tolist,String title,String body,String reminderDateTime,String remDate,String remTime,
			String sound,String createdDateTime,String type,String userid,String deviceid,String snooze,String tab) {
		ContentValues args = new ContentValues();
		args.put("to_list", tolist);
		args.put("title", title);
		args.put("body", body);
		args.put("reminder_date_time", reminderDateTime);
		args.put("reminder_date", remDate);
		args.put("reminder_time", remTime);
		args.put("sound", sound);
		args.put("created_date_time", createdDateTime);
		args.put("type", type);
		args.put("userid", userid);
		args.put("deviceid", deviceid);
		args.put("snooze", snooze);
		args.put("tab", tab);
		// sound must not be null. Status becomes 5 for "true" and 7 for anything else.
		if(sound.equals("true"))
		{
			args.put("status", "5");
		}else
		{
			args.put("status", "7");
		}
		// True when at least one row with that id changed.
		return mDb.update("tbl_sms_reminder", args, "_id=" + RowId, null) > 0;
	}

	public Cursor getQuoteByRowid(int rowid) {
		// Gives an empty cursor when the id does not exist.
		return this.mDb.rawQuery("select * from tbl_quote where quote_id =?",
				new String[] { rowid+"" });
	}

	public Cursor getQuotesCount() {
		// Returns one row whose total_count column holds the number of quotes, 0 for an empty
		// table.
		return this.mDb.rawQuery("select count(*) as total_count from tbl_quote",null);
	}

	public void storeQuotesDB(String quote_text) {
		// quote_id is assigned by autoincrement.
		this.mDb.execSQL("insert into tbl_quote (quote_text) values (?);", new Object[] { quote_text });
	}
	public Cursor fetchPendingReminders() {
		// sync_status exists only after updateSyncStatus has added it; before that this query
		// throws SQLiteException, which is not caught here.
		Cursor cursor =  mDb.rawQuery("select * from tbl_sms_reminder where sync_status =?",new String[]{"update_pending"});

		UserDataMngr userData = new UserDataMngr(mCtx);
		cursor.moveToFirst();
		// moveToFirst returns false on an empty result, so nothing is stored and an empty cursor
		// is returned.
		if (cursor.moveToFirst())
		{
			do {
				// Indices follow the column order of onCreate: 0 _id, 1 to_list, 2 title, 3 body,
				// 4 reminder_date_time, 7 sound, 8 created_date_time, 9 type, 10 userid, 15 tab;
				// 16 is sync_status, appended by the ALTER in updateSyncStatus.
				userData.storeReminders(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(9), cursor.getString(4),
						cursor.getString(8), cursor.getString(10), cursor.getString(7), cursor.getString(16), cursor.getString(15));

			} while (cursor.moveToNext());
		}

		return cursor;
	}


	public Cursor fetchPendingExpenses() {
		Cursor cursor;
		try {
			cursor = mDb
				.rawQuery("select * from expense where sync_status =?",
						new String[] { "update_pending" });
		} catch (SQLiteException e) {
			// onCreate makes the expense table without sync_status; add it and retry, as
			// updateSyncStatus does for reminders
			mDb.execSQL("ALTER TABLE expense ADD sync_status TEXT");
			cursor = mDb.rawQuery("select * from expense where sync_status =?", new String[] { "update_pending" });
		}

		new UserDataMngr(mCtx);
		cursor.moveToFirst();
		if (cursor.moveToFirst())
		{
			do {
			} while (cursor.moveToNext());
		}

		// As in fetchPendingReminders, the cursor is returned past its last row and the caller
		// closes it.
		return cursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "db_appforever";
		/**
		 * Raising this value makes the next open() call onUpgrade, which deletes all stored rows.
		 */
		private static final int DATABASE_VERSION = 3;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME,null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is autoincrement, yet createReminder always supplies its own value; sync_status
			// is not created here and is added later by ALTER TABLE.
			db.execSQL("create table tbl_sms_reminder (_id integer primary key autoincrement, to_list text not null, title text not null, body text not null , " +
					"reminder_date_time text not null ," +
					"reminder_date text not null ," +
					"reminder_time text not null ," +
					"sound text not null ," +
					"created_date_time text not null ," +
					"type text not null ," +
					"userid text not null ," +
					"bdkey text not null," +
					"deviceid text not null," +
					"snooze text not null," +
					"status text not null," +
					"tab text not null);");
			db.execSQL("create table tbl_birthday (_id integer primary key autoincrement, _birthdate text not null, name text not null , email text not null ,friends_contact text not null ,friends_id text not null,status text not null,display_date text not null,image text not null);");
			db.execSQL("create table timer (tim_id integer primary key autoincrement, module_name text not null, _name text not null ," +
					"_day integer not null ," +
					"_month integer not null," +
					"_year integer not null," +
					"_hour integer not null," +
					"_minuite integer not null," +
					"pending_id integer not null," +
					"_extra text not null," +
					"_id integer not null," +
					"deviceid text not null," +
					"userid text not null);");
			db.execSQL("create table survey (survey_id integer primary key autoincrement, survey_serial_id text not null, survey_name text not null, survey_version text not null ," +
					"installation_id text not null ," +
					"question_id text not null," +
					"question_desc text not null," +
					"isdependent text not null," +
					"answer_size text not null," +
					"answer_type text not null," +
					"option1 text not null," +
					"option2 text not null," +
					"option3 text not null," +
					"option4 text not null," +
					"answer text not null," +
					"deviceid text not null," +
					"userid text not null);");

			db.execSQL("create table tbl_quote (quote_id integer primary key autoincrement, quote_text text not null);");
			
			db.execSQL("create table tbl_reminders_sent (reminder_id integer not null, sent_date date not null);");

			db.execSQL("CREATE TABLE Auspicious" +
					"(_id INTEGER PRIMARY KEY, "+
					"AuspiciousDate TEXT not null," +
					"Year INTEGER not null," +
					"Month INTEGER not null," +
					"AuspiciousType TEXT not null," +
					"AuspiciousCode TEXT not null," +
					"Deleted INTEGER not null);");

			db.execSQL("CREATE TABLE Festive" +
					"(_id INTEGER PRIMARY KEY, "+
					"calDate TEXT not null," +
					"year TEXT not null," +
					"month TEXT null," +
					"type TEXT not null," +
					"code TEXT not null," +
					"festive TEXT not null," +
					"holiday TEXT null," +
					"deleted TEXT not null);");

			db.execSQL("CREATE TABLE TamizNatkal" +
					"(_id INTEGER PRIMARY KEY autoincrement, "+
					"calDate TEXT not null," +
					"tamizMonth TEXT not null," +
					"chandraMasam TEXT null," +
					"tamizDay TEXT not null," +
					"tithi TEXT null," +
					"tithiTime TEXT null," +
					"tithi2 TEXT not null," +
					"tithi2Time TEXT null," +
					"paksha TEXT null," +
					"nakshatra TEXT null," +
					"nakshatraTime TEXT null," +
					"nakshatra2 TEXT null," +
					"nakshatra2Time TEXT null," +
					"karna TEXT null," +
					"yoga TEXT null," +
					"chandra TEXT null);");

			// expense has no primary key and no sync_status column; fetchPendingExpenses adds the
			// latter on demand.
			db.execSQL("create table expense (expense_id integer , created_date text not null, _amount integer not null ," +
					" payment_mode text not null ," +
					"_category text not null ," +
					"_note text not null," +
					"expense_date text not null," +
					"paid_to text not null," +					
					"_day text not null,"+
					"_month text not null,"+
					"_year text not null,"+					
					"deviceid text not null," +
					"userid text not null);");
			// Any failure while creating the birthday date index is ignored, and the tables stay
			// usable without it.
			try
			{
				db.execSQL("CREATE INDEX bd_dob_index ON tbl_birthday (_birthdate)");
			}catch (Throwable e) {

			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


			// Drops every table created in onCreate, then rebuilds them, so upgrading discards all
			// data, including columns added later by ALTER TABLE. Any exception is swallowed here,
			// so open() still returns normally.
			try {

				db.execSQL("DROP TABLE IF EXISTS tbl_sms_reminder");
				db.execSQL("DROP TABLE IF EXISTS tbl_birthday");
				db.execSQL("DROP TABLE IF EXISTS timer");
				db.execSQL("DROP TABLE IF EXISTS survey");
				db.execSQL("DROP TABLE IF EXISTS tbl_quote");
				db.execSQL("DROP TABLE IF EXISTS tbl_reminders_sent");
				db.execSQL("DROP TABLE IF EXISTS Auspicious");
				db.execSQL("DROP TABLE IF EXISTS Festive");
				db.execSQL("DROP TABLE IF EXISTS TamizNatkal");
				db.execSQL("DROP TABLE IF EXISTS expense");
				onCreate(db);

			} catch (Exception e) {

            }
		}
	}

}
