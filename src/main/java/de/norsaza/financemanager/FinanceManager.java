/*
 * Sets up the shared state when the activity is created: the table names, the opened database with
 * its tables, and the handlers that work on them.
 */
package de.norsaza.financemanager;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * The start: opens the app's database and holds what the other classes share.
 */
public class FinanceManager extends Activity {
	
	protected static TableNames tables;
	protected static SQLiteDatabase contractDb;
	protected static DbHandler dbHandler;
	protected static DataManager dataManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tables = new TableNames();
		contractDb = openOrCreateDatabase( "financemanager.db", MODE_PRIVATE, null );
		tables.createTables( contractDb );
		// DbHandler copies tables and contractDb when it is built, so this must follow them.
		dbHandler = new DbHandler();
		dataManager = new DataManager();
	}

}
