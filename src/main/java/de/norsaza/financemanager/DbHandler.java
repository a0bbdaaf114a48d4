/*
 * Maps the add, import and lookup calls onto the database that FinanceManager opened. Every write
 * goes through insert, which pairs each column with the value in the same position. Every lookup
 * goes through queryString and returns one text value. Lookups translate between a description and
 * its _id, so bookings can store ids. The constructor copies the database and table names from
 * FinanceManager's static fields, so those must be set first.
 */
package de.norsaza.financemanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Reads and writes the rows of the app's tables. A booking stores the _id of its category and
 * of its type.
 */
public class DbHandler {
	
	/**
	 * The order must match the order of the values that addBook passes, because insert pairs
	 * columns and values by position.
	 */
	private final String[] bookColumns = { "date", "category", "type", "amount", "description" };
	/**
	 * The order matches importContractData's parameters. The table's nextDueDateAlertDate,
	 * nextDeadlineAlertDate and deadlineDate columns are not listed, so imported rows leave them
	 * null.
	 */
	private final String[] contractColumns = { "dateStart", "dateEnd", "description1"
			, "description2", "notes", "amount", "nextRuntimeNum", "nextRuntimeSel", "deadlineNum"
			, "deadlineSel", "dueDateSel", "dueDateWeekday", "dueDateDay", "dueDateMonth"
			, "dueDateAlertON", "dueDateAlertNum", "dueDateAlertSel", "deadlineAlertON"
			, "deadlineAlertNum", "deadlineAlertSel", "repeatDeadlineAlertON"
			, "repeatDeadlineAlertNum", "repeatDeadlineAlertSel", "terminated", "extended" };
	private final String[] settingsColumns = { "lines", "date", "vibrate", "ringtone", "currency"
			, "time", "ledcolor", "currentSetting" };
	private final SQLiteDatabase db;
	private final TableNames tables;
	/**
	 * Holds the row count of the type table as of the last updateTypeCounter call; addType does
	 * not change it.
	 */
	protected int typeCounter;
	
	protected DbHandler() {
		db = FinanceManager.contractDb;
		tables = FinanceManager.tables;
	}
	
	/** Inserts a row; booleans are stored as 1 or 0. */
	private void insert( String table, String[] columns, Object... values ) {
		ContentValues row = new ContentValues();
		// The loop runs over columns, so values needs at least as many entries; any extra values
		// are ignored.
		for (int i = 0; i < columns.length; i++) {
			row.putObject( columns[i], values[i] );
		}
		db.insert( table, null, row );
	}
	
	/** The first column of the first row, or null where there is none; a null argument matches no row. */
	private String queryString( String sql, String argument ) {
		Cursor cursor = db.rawQuery( sql, argument == null ? null : new String[] { argument } );
		// getString also returns null for a NULL column value, so a null result can mean either no
		// row or an empty field.
		String result = cursor.moveToFirst() ? cursor.getString( 0 ) : null;
		cursor.close();
		return result;
	}
	
	protected void addType( String description, String factor ) {
		insert( tables.type, new String[] { "description", "factor" }, description, factor );
	}
	
	protected void addCategory( String description, boolean inactive ) {
		insert( tables.category, new String[] { "description", "inactive" }, description, inactive );
	}
	
	protected void addBook( String date, String category, String type, String amount
			, String description ) {
		insert( tables.book, bookColumns, date, category, type, amount, description );
	}
	
	protected void importContractData( String dateStart, String dateEnd, String description1
			, String description2, String notes, String amount, String nextRuntimeNum
			, String nextRuntimeSel, String deadlineNum, String deadlineSel, String dueDateSel
			, String dueDateWeekday, String dueDateDay, String dueDateMonth
			, boolean dueDateAlertON, String dueDateAlertNum, String dueDateAlertSel
			, boolean deadlineAlertON, String deadlineAlertNum, String deadlineAlertSel
			, boolean repeatDeadlineAlertON, String repeatDeadlineAlertNum
			, String repeatDeadlineAlertSel, boolean terminated, boolean extended ) {
		insert( tables.contract, contractColumns, dateStart, dateEnd, description1, description2
				, notes, amount, nextRuntimeNum, nextRuntimeSel, deadlineNum, deadlineSel
				, dueDateSel, dueDateWeekday, dueDateDay, dueDateMonth, dueDateAlertON
				, dueDateAlertNum, dueDateAlertSel, deadlineAlertON, deadlineAlertNum
				, deadlineAlertSel, repeatDeadlineAlertON, repeatDeadlineAlertNum
				, repeatDeadlineAlertSel, terminated, extended );
	}
	
	protected void importSettingsValues( int lines, String date, boolean vibrate, Uri ringtone
			, String currency, String time, String ledcolor, String currentSetting ) {
		insert( tables.settings, settingsColumns, lines, date, vibrate, ringtone.toString()
				, currency, time, ledcolor, currentSetting );
	}
	
	/** The settings value that a backup does not carry. */
	protected String getCurrentSettingValue() {
		// With no where clause this reads the first row the query yields, and returns null when
		// the settings table is empty.
		return queryString( "select currentSetting from " + tables.settings, null );
	}
	
	protected String getDescFromCategory( String category ) {
		// The _id column has integer affinity, so a text id such as "2" is converted before the
		// comparison and still matches.
		return queryString( "select description from " + tables.category + " where _id = ?"
				, category );
	}
	
	protected String getIDFromCategory( String description ) {
		return queryString( "select _id from " + tables.category + " where description = ?"
				, description );
	}
	
	/** The value a booking stores for the category with this id. */
	protected String getCategoryFromID( String id ) {
		// Returns the id unchanged when a category row has it, so 2 gives 2, and returns null when
		// no row does.
		return queryString( "select _id from " + tables.category + " where _id = ?", id );
	}
	
	protected String getFactorFromType( String type ) {
		return queryString( "select factor from " + tables.type + " where _id = ?", type );
	}
	
	protected String getDescFromType( String type ) {
		return queryString( "select description from " + tables.type + " where _id = ?", type );
	}
	
	protected String getIDFromType( String description ) {
		return queryString( "select _id from " + tables.type + " where description = ?"
				, description );
	}
	
	protected void updateTypeCounter() {
		// queryNumEntries returns a long, which is narrowed to int here.
		typeCounter = (int) DatabaseUtils.queryNumEntries( db, tables.type );
	}

}
