/*
 * Starts FinanceManager and expects a BackupManager export of the new database to produce no
 * lines.
 */
package de.norsaza.financemanager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinanceManagerTest {

	@Test
	public void startLeavesAnEmptyWorkingDatabase() {
		// setup runs onCreate, which opens the database and creates its tables.
		FinanceManager app = Robolectric.buildActivity( FinanceManager.class ).setup().get();
		assertEquals( new ArrayList<String>(), new BackupManager( app ).exportRecords() );
	}

}
