/*
 * Serializes the finance tables into text lines and rebuilds the database from such lines.
 * exportRecords reads types, categories, books, contracts and settings from
 * FinanceManager.contractDb and turns each row into one line: the table name, then its fields
 * joined by fieldSeparator, ended by lineTerminator. importBackupLines takes such lines, empties
 * and recreates the tables, splits each line back into fields and hands them to dbHandler. It
 * first exports the current rows and, if the import throws, calls itself once more with those
 * rows, using the importCanceled flag and the stored currentSetting to tell that restore pass
 * apart.
 */
package de.norsaza.financemanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

public class BackupManager {
	
	/**
	 * Differs from the record terminator by one bar, so searching for ";|;" never matches inside
	 * ";||;" and the last field of a line ends cleanly.
	 */
	private final String fieldSeparator = ";|;";
	private final String recordTerminator = ";||;";
	/**
	 * Export ends every line with this; import strips it, or the bare terminator, from the last
	 * field.
	 */
	private final String lineTerminator = ";||;\n";
	private final int bookFieldCount = 7;
	private final int typeFieldCount = 3;
	private final int categoryFieldCount = 3;
	private final int contractFieldCount = 29;
	private final int settingsFieldCount = 8;
	private final TableNames tables;
	private Context context;
	/**
	 * True only while the restore pass runs; it keeps that pass from exporting again or recursing,
	 * and is set back to false before the canceled message is returned.
	 */
	private boolean importCanceled = false;
	/**
	 * Read on the first pass and reused by the restore pass, when the tables have already been
	 * emptied.
	 */
	private String currentSetting;
	
	protected BackupManager(Context context) {
		this.context = context;
		// The table names come from the FinanceManager.tables instance present when this manager
		// is built.
		tables = FinanceManager.tables;
	}

	/**
	 * Returns the bare terminator, without the newline that lineTerminator adds.
	 */
	protected String getRecordEnd() {
		return recordTerminator;
	}
	
	/**
	 * Keeps multi-line contract notes on one backup line; unescapeNewlines reverses it on import.
	 */
	private String escapeNewlines( String escape ) {
		// change '\n' to "<BR>":
		return escape.replace( "\n", "<BR>" );
	}
	
	private String unescapeNewlines( String escape ) {
		// change "<BR>" to '\n':
		return escape.replace( "<BR>", "\n" );
	}
	
	private String getColumnString( Cursor cursor, String columnName ) {
		return cursor.getString( cursor.getColumnIndex( columnName ) );
	}
	
	/**
	 * Locale.ENGLISH makes the decimal mark a point whatever the device locale: 12.5 becomes
	 * "12.50" and 3.456 becomes "3.46".
	 */
	private String getFormattedAmount( Cursor cursor, String amountColumnName ) {
		return String.format( Locale.ENGLISH, "%.2f"
				, cursor.getDouble( cursor.getColumnIndex( amountColumnName ) ) );
	}

	/**
	 * Builds one line per row in the order types, categories, books, contracts, settings, so when
	 * the lines are read back in order, the category and type descriptions named by book lines are
	 * imported before them. Each cursor is moved to its first row and walked until isAfterLast, so
	 * an empty table adds no lines.
	 */
	protected ArrayList<String> exportRecords() {
		SQLiteDatabase db = FinanceManager.contractDb;
		
		ArrayList<String> records = new ArrayList<String>();
		
		Cursor typeCursor = db.rawQuery("select * from " + tables.type
				+ " order by _id ASC", null);
		typeCursor.moveToFirst();
		while (!typeCursor.isAfterLast()) {
			// Type line: table name, factor, description.
			String typeLine = tables.type + fieldSeparator
					+ getColumnString( typeCursor, "factor" )
					+ fieldSeparator
					+ getColumnString( typeCursor, "description" )
					+ lineTerminator;
			records.add(typeLine);
			typeCursor.moveToNext();
		}
		typeCursor.close();
		
		Cursor categoryCursor = db.rawQuery("select * from " + tables.category
				+ " order by description ASC", null);
		categoryCursor.moveToFirst();
		while (!categoryCursor.isAfterLast()) {
			String categoryLine = tables.category + fieldSeparator
					+ getColumnString( categoryCursor, "description" )
					+ fieldSeparator
					+ getColumnString( categoryCursor, "inactive" )
					+ lineTerminator;
			records.add(categoryLine);
			categoryCursor.moveToNext();
		}
		categoryCursor.close();
		
		Cursor bookCursor = db.rawQuery("select * from " + tables.book
				+ " order by date ASC", null);
		bookCursor.moveToFirst();
		while (!bookCursor.isAfterLast()) {
			// Date, amount and description first; the category and type columns are then replaced
			// by descriptions fetched from dbHandler, which import uses to look the rows up again
			// after the tables are rebuilt.
			String bookLine = getColumnString( bookCursor, "date" ) + fieldSeparator
					+ getFormattedAmount( bookCursor, "amount" ) + fieldSeparator
					+ getColumnString( bookCursor, "description" ) + fieldSeparator;
			String categoryString = getColumnString( bookCursor, "category" );
			// A missing category (null, the text "null" or empty) gives an empty field: only the
			// separator is appended.
			if ( categoryString == null || categoryString.equals( "null" )
					|| categoryString.isEmpty() ) {
				bookLine = bookLine + fieldSeparator;
			}
			else {
				bookLine = bookLine + FinanceManager.dbHandler
						.getDescFromCategory( categoryString ) + fieldSeparator;
			}
			String typeString = getColumnString( bookCursor, "type" );
			if ( typeString == null || typeString.equals( "null" )
					|| typeString.isEmpty() ) {
				// A missing type is written as factor 1 with the spinner_type_einnahme text, so
				// the book line still has all its fields.
				bookLine = bookLine + "1" + fieldSeparator
						+ context.getString( R.string.spinner_type_einnahme );
			}
			else {
				bookLine = bookLine + FinanceManager.dbHandler
						.getFactorFromType( typeString ) + fieldSeparator
						+ FinanceManager.dbHandler.getDescFromType( typeString );
			}
			// The table name goes in front last, giving table, date, amount, description,
			// category, factor, type description.
			bookLine = tables.book + fieldSeparator + bookLine + lineTerminator;
			records.add(bookLine);
			bookCursor.moveToNext();
		}
		bookCursor.close();
		
		Cursor contractCursor = db.rawQuery("select * from " + tables.contract
				+ " order by _id ASC", null);
		contractCursor.moveToFirst();
		while (!contractCursor.isAfterLast()) {
			// 28 columns in fixed order; importBackupLines reads them back by position, so adding
			// or moving one here needs the same change to the import indexes and to
			// contractFieldCount. Only notes passes through escapeNewlines.
			String contractLine = getColumnString( contractCursor, "dateStart" ) + fieldSeparator
					+ getColumnString( contractCursor, "dateEnd" ) + fieldSeparator
					+ getColumnString( contractCursor, "description1" ) + fieldSeparator
					+ getColumnString( contractCursor, "description2" ) + fieldSeparator
					+ escapeNewlines( getColumnString( contractCursor, "notes" ) ) + fieldSeparator
					+ getFormattedAmount( contractCursor, "amount" ) + fieldSeparator
					+ getColumnString( contractCursor, "nextRuntimeNum" ) + fieldSeparator
					+ getColumnString( contractCursor, "nextRuntimeSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineNum" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateWeekday" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateDay" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateMonth" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateAlertON" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateAlertNum" ) + fieldSeparator
					+ getColumnString( contractCursor, "dueDateAlertSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineAlertON" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineAlertNum" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineAlertSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "repeatDeadlineAlertON" ) + fieldSeparator
					+ getColumnString( contractCursor, "repeatDeadlineAlertNum" ) + fieldSeparator
					+ getColumnString( contractCursor, "repeatDeadlineAlertSel" ) + fieldSeparator
					+ getColumnString( contractCursor, "terminated" ) + fieldSeparator
					+ getColumnString( contractCursor, "extended" ) + fieldSeparator
					+ getColumnString( contractCursor, "nextDueDateAlertDate" ) + fieldSeparator
					+ getColumnString( contractCursor, "nextDeadlineAlertDate" ) + fieldSeparator
					+ getColumnString( contractCursor, "deadlineDate" );
			contractLine = tables.contract + fieldSeparator + contractLine + lineTerminator;
			records.add(contractLine);
			contractCursor.moveToNext();
		}
		contractCursor.close();
		
		// No ORDER BY here; every settings row is written with seven fields after the table name.
		Cursor settingsCursor = db.rawQuery("select * from " + tables.settings, null);
		settingsCursor.moveToFirst();
		while (!settingsCursor.isAfterLast()) {
			String settingsLine = getColumnString( settingsCursor, "lines" ) + fieldSeparator
					+ getColumnString( settingsCursor, "date" ) + fieldSeparator
					+ getColumnString( settingsCursor, "vibrate" ) + fieldSeparator
					+ getColumnString( settingsCursor, "ringtone" ) + fieldSeparator
					+ getColumnString( settingsCursor, "currency" ) + fieldSeparator
					+ getColumnString( settingsCursor, "time" ) + fieldSeparator
					+ getColumnString( settingsCursor, "ledcolor" );
			settingsLine = tables.settings + fieldSeparator + settingsLine + lineTerminator;
			records.add(settingsLine);
			settingsCursor.moveToNext();
		}
		settingsCursor.close();

		return records;
	}
	
	/*
	 * Imports the given backup lines and returns a message describing the result.
	 * The current records are exported before the import; if the import fails,
	 * they are imported again and the import is reported as canceled.
	 */
	protected String importBackupLines(ArrayList<String> recordsToImport) {
		
		// Messages gathered while storing lines; appended to the success message.
		String importErrors = "";
		ArrayList<String> currentRecords = null;
		// Read before the database is cleared, and kept for the restore pass, so
		// importSettingsValues can still be given the setting in use now.
		if (importCanceled == false)
			currentSetting = FinanceManager.dbHandler.getCurrentSettingValue();
		
		// A null list returns before anything is exported or deleted, leaving the database as it
		// was.
		if (recordsToImport == null) {
			return context.getString(R.string.backup_error_reading_file);
		}
		// Recursion may call for backup dataset only:
		else if (importCanceled == false) {
			// Snapshot of the current rows in backup format; in the restore pass this stays null
			// because no new snapshot is taken.
			currentRecords = exportRecords();
		}
		// The restore pass empties the tables too, dropping what the failed pass had written.
		FinanceManager.dataManager.deleteDatabase( currentRecords, "", "", false );
		// Recreates the tables emptied just above.
		FinanceManager.tables.createTables( FinanceManager.contractDb );
		
		String table, field;
		String[] dataset = null;
		int i, separatorIndex, fieldStart;
		try {
			for (String backupLine : recordsToImport) {
				table = "";
				// The text before the first separator is the table name and picks the array size.
				// A line without a separator, or with an unknown name, leaves dataset null and is
				// skipped with no error message.
				separatorIndex = backupLine.indexOf(fieldSeparator, 0);
				if ( separatorIndex >= 0 ) {
					table = backupLine.substring(0, separatorIndex);
					if (table.equals(tables.type))
						dataset = new String[typeFieldCount];
					else if (table.equals(tables.category))
						dataset = new String[categoryFieldCount];
					else if (table.equals(tables.book))
						dataset = new String[bookFieldCount];
					else if (table.equals(tables.contract))
						dataset = new String[contractFieldCount];
					else if (table.equals(tables.settings))
						dataset = new String[settingsFieldCount];
					else
						dataset = null;
				}
				else
					dataset = null;
				
				if ( dataset != null ) {
					// first field:
					dataset[0] = table;
					// substrings in between:
					fieldStart = separatorIndex + fieldSeparator.length();
		            // Splits on fieldSeparator. A line with more fields than
		            // the array holds throws here, which triggers the restore. Missing fields stay
		            // null.
		            for ( i = 1; backupLine.indexOf(fieldSeparator, fieldStart) != -1; i++) {
	                    separatorIndex = backupLine.indexOf(fieldSeparator, fieldStart);
	                    field = backupLine.substring(fieldStart, separatorIndex);
	                    dataset[i] = field;
	                    fieldStart = separatorIndex + fieldSeparator.length();
	                }
		            // add last dataset field omitting the record terminator and its newline:
		            field = backupLine.substring(fieldStart).replace( lineTerminator, "" ).replace( recordTerminator, "" );
		            // For "X;|;a;|;b;||;\n" the loop stores "a" in dataset[1] and exits with i at
		            // 2, so "b;||;\n" is trimmed to "b" and stored in dataset[2].
		            dataset[i] = field;
					
					boolean assigned = true;
					// Dispatches on the array length chosen from the table name; type and category
					// share length 3, so that case checks the name again.
					switch ( dataset.length ) {
					case typeFieldCount:
						assigned = false;
						if (dataset[0].equals(tables.type)) {
							assigned = true;
							// addType takes the description first, then the factor.
							FinanceManager.dbHandler.addType( dataset[2], dataset[1] );
						}
						if (dataset[0].equals(tables.category)) {
							assigned = true;
							// inactive may be missing:
							if ( dataset[2] == null || dataset[2].equals( "null" ) ) {
								// A category without an inactive value imports as active; only "1"
								// marks it inactive.
								dataset[2] = "0";
							}
							FinanceManager.dbHandler.addCategory( dataset[1], dataset[2].equals( "1" ) );
						}
						break;
					case bookFieldCount:
						assigned = false;
						if (dataset[0].equals(tables.book)) {
							assigned = true;
							// Category and type are found by the descriptions written on export,
							// so those rows must already be imported. addBook then gets date,
							// category, type, amount and description in that order.
							String categoryID = FinanceManager.dbHandler.getIDFromCategory( dataset[4] );
							String typeID = FinanceManager.dbHandler.getIDFromType( dataset[6] );
							categoryID = FinanceManager.dbHandler.getCategoryFromID( categoryID );
							FinanceManager.dbHandler.addBook( dataset[1], categoryID, typeID, dataset[2], dataset[3] );
						}
						break;
					case contractFieldCount:	
						assigned = false;
						if (dataset[0].equals(tables.contract)) {
							assigned = true;
							// Fields go by position; each ...ON flag and the terminated and
							// extended fields become true only for "1". A null notes or flag
							// field, as a short line leaves, throws here through unescapeNewlines
							// or equals and starts the restore.
							FinanceManager.dbHandler.importContractData( dataset[1], dataset[2], dataset[3], dataset[4], unescapeNewlines( dataset[5] ), dataset[6], dataset[7], dataset[8], dataset[9], dataset[10], dataset[11], dataset[12], dataset[13], dataset[14], dataset[15].equals( "1" ), dataset[16], dataset[17], dataset[18].equals( "1" ), dataset[19], dataset[20], dataset[21].equals( "1" ), dataset[22], dataset[23], dataset[24].equals( "1" ), dataset[25].equals( "1" ) );
						}
						break;
					case settingsFieldCount:
						assigned = false;
						if (dataset[0].equals(tables.settings)) {
							assigned = true;
							// A non-numeric lines value makes parseInt throw, which starts the
							// restore; currentSetting is the value read before the tables were
							// emptied.
							FinanceManager.dbHandler.importSettingsValues( Integer.parseInt( dataset[1] ), dataset[2], dataset[3].equals( "1" ), Uri.parse( dataset[4] ), dataset[5], dataset[6], dataset[7], currentSetting );
						}
						break;
					default: assigned = false; importErrors = importErrors
							+ context.getString(R.string.backup_error_wrong_field_num); break;
					}
					if ( !assigned )
						importErrors = importErrors
								+ context.getString(R.string.backup_error_dataset_not_assigned);
				}
			}
		} catch (Exception e) {
			// import failed - restore the records exported before the import:
			if (importCanceled == false) {
				// Only the first pass recurses: the flag makes the nested call skip the export
				// and, if it throws too, fall through to the canceled message, so there is at most
				// one restore.
				importCanceled = true;
				return importBackupLines(currentRecords);
			}
		}
		// the restore of the previous records has finished or failed:
		if (importCanceled == true) {
			// Reached by the restore pass whether it finished or threw; resetting the flag lets
			// the next import start as a first pass, and this message is what the outer call
			// returns.
			importCanceled = false;
			return context.getString(R.string.backup_error_import_canceled);
		}
		// Runs only after a complete first pass; when importErrors is empty the message ends with
		// a bare newline.
		FinanceManager.dbHandler.updateTypeCounter();
		return context.getString(R.string.backup_info_file_imported) + "\n" + importErrors;
	}

}
