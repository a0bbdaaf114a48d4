/*
 * Holds the five table names as fields and creates each table on an opened database. Creating can
 * be repeated, because every statement skips tables that already exist.
 */
package de.norsaza.financemanager;

import android.database.sqlite.SQLiteDatabase;

/**
 * The app's table names, which a backup writes as each record's first field, and their columns.
 */
public class TableNames {
	
	protected final String type = "type";
	protected final String category = "category";
	protected final String book = "book";
	protected final String contract = "contract";
	protected final String settings = "settings";
	
	/**
	 * Creates the tables that don't exist yet. A booking's category and type hold the _id of
	 * their rows.
	 */
	protected void createTables(SQLiteDatabase db) {
		db.execSQL( "create table if not exists " + type
				+ " (_id integer primary key, factor integer, description text)" );
		db.execSQL( "create table if not exists " + category
				+ " (_id integer primary key, description text, inactive integer)" );
		// The column order here differs from DbHandler's bookColumns, which works because inserts
		// name their columns. category and type are text columns, so the ids are stored as text.
		db.execSQL( "create table if not exists " + book + " (_id integer primary key, date text"
				+ ", amount real, description text, category text, type text)" );
		// The columns from nextRuntimeNum on declare no type, so their values keep the storage
		// class they were bound with.
		db.execSQL( "create table if not exists " + contract + " (_id integer primary key"
				+ ", dateStart text, dateEnd text, description1 text, description2 text, notes text"
				+ ", amount real, nextRuntimeNum, nextRuntimeSel, deadlineNum, deadlineSel"
				+ ", dueDateSel, dueDateWeekday, dueDateDay, dueDateMonth, dueDateAlertON"
				+ ", dueDateAlertNum, dueDateAlertSel, deadlineAlertON, deadlineAlertNum"
				+ ", deadlineAlertSel, repeatDeadlineAlertON, repeatDeadlineAlertNum"
				+ ", repeatDeadlineAlertSel, terminated, extended, nextDueDateAlertDate text"
				+ ", nextDeadlineAlertDate text, deadlineDate text)" );
		// No _id key is declared, so nothing limits this table to one row.
		db.execSQL( "create table if not exists " + settings + " (lines integer, date text"
				+ ", vibrate integer, ringtone text, currency text, time text, ledcolor text"
				+ ", currentSetting text)" );
	}

}
