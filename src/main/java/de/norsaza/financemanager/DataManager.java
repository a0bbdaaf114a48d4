/*
 * Clears the type, category, book, contract and settings tables through the shared database, and
 * leaves the tables themselves in place.
 */
package de.norsaza.financemanager;

import java.util.ArrayList;

public class DataManager {
	
	/**
	 * Empties the five tables. The records saved before, and the other arguments, ask for
	 * nothing more in the call that BackupManager makes.
	 */
	protected void deleteDatabase( ArrayList<String> records, String fileName, String path
			, boolean notify ) {
		TableNames tables = FinanceManager.tables;
		for (String table : new String[] { tables.type, tables.category, tables.book
				, tables.contract, tables.settings }) {
			// A null where clause deletes every row.
			FinanceManager.contractDb.delete( table, null, null );
		}
	}

}
