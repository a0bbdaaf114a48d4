/*
 * Checks BackupManager's export and import on a database seeded through DbHandler. Each test
 * starts FinanceManager, whose onCreate sets the shared database and handlers. It then seeds
 * types, categories, bookings, a contract and a settings row. A successful import is expected to
 * replace every table with the backup and keep currentSetting. A failed import is expected to
 * leave the data untouched.
 */
package de.norsaza.financemanager;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

	private FinanceManager app;
	private BackupManager backup;
	private DbHandler db;

	@Before
	public void start() {
		app = Robolectric.buildActivity( FinanceManager.class ).setup().get();
		backup = new BackupManager( app );
		db = FinanceManager.dbHandler;
		db.addType( "Gehalt", "1" );
		db.addType( "Miete", "-1" );
		db.addCategory( "Wohnen", false );
		db.addCategory( "Arbeit", true );
		// Bookings store ids, so each id is looked up by its description first.
		db.addBook( "2026-03-01", db.getIDFromCategory( "Wohnen" ), db.getIDFromType( "Miete" ), "-750.5", "März" );
		db.addBook( "2026-01-31", db.getIDFromCategory( "Arbeit" ), db.getIDFromType( "Gehalt" ), "2500", "Januar" );
		// This booking has no category or type. The expected export writes an empty category for
		// it, and factor 1 with type Einnahme.
		db.addBook( "2026-02-15", null, null, "12.5", "Bargeld" );
		db.importContractData( "2026-01-01", "2027-12-31", "Strom", "Stadtwerke", "Zeile 1\nZeile 2", "45", "1", "Jahr", "3", "Monat", "monatlich", "Mo", "15", "Jan", true, "2", "Tag", false, "1", "Woche", true, "3", "Tag", false, true );
		db.importSettingsValues( 10, "dd.MM.yyyy", true, Uri.parse( "content://ringtone/1" ), "EUR", "08:00", "blau", "konto1" );
	}

	private ArrayList<String> lines( String... lines ) {
		return new ArrayList<String>( Arrays.asList( lines ) );
	}

	@Test
	public void exportWritesEveryRowInOrder() {
		// Fields are joined by ;|; and each record ends with ;||; and a newline. Amounts have two
		// decimals, categories are sorted by description and bookings by date. The contract's
		// newline becomes <BR>, its three unset date columns read null, and settings omits
		// currentSetting.
		assertEquals( lines( "type;|;1;|;Gehalt;||;\n", "type;|;-1;|;Miete;||;\n"
				, "category;|;Arbeit;|;1;||;\n", "category;|;Wohnen;|;0;||;\n"
				, "book;|;2026-01-31;|;2500.00;|;Januar;|;Arbeit;|;1;|;Gehalt;||;\n"
				, "book;|;2026-02-15;|;12.50;|;Bargeld;|;;|;1;|;Einnahme;||;\n"
				, "book;|;2026-03-01;|;-750.50;|;März;|;Wohnen;|;-1;|;Miete;||;\n"
				, "contract;|;2026-01-01;|;2027-12-31;|;Strom;|;Stadtwerke;|;Zeile 1<BR>Zeile 2;|;45.00"
				+ ";|;1;|;Jahr;|;3;|;Monat;|;monatlich;|;Mo;|;15;|;Jan;|;1;|;2;|;Tag;|;0;|;1;|;Woche"
				+ ";|;1;|;3;|;Tag;|;0;|;1;|;null;|;null;|;null;||;\n"
				, "settings;|;10;|;dd.MM.yyyy;|;1;|;content://ringtone/1;|;EUR;|;08:00;|;blau;||;\n" )
				, backup.exportRecords() );
	}

	@Test
	public void importRestoresTheExportedData() {
		ArrayList<String> exported = backup.exportRecords();
		// Rows added after the export must be gone once the export is imported.
		db.addType( "Bonus", "1" );
		db.addBook( "2026-04-01", null, db.getIDFromType( "Bonus" ), "100", "April" );
		assertEquals( app.getString( R.string.backup_info_file_imported ) + "\n"
				, backup.importBackupLines( exported ) );
		assertEquals( exported, backup.exportRecords() );
		assertEquals( "konto1", db.getCurrentSettingValue() );
		// The import is expected to recount the two types.
		assertEquals( 2, db.typeCounter );
	}

	@Test
	public void failedOrUnreadableImportKeepsTheData() {
		ArrayList<String> before = backup.exportRecords();
		assertEquals( app.getString( R.string.backup_error_reading_file ), backup.importBackupLines( null ) );
		assertEquals( before, backup.exportRecords() );

		// The non-numeric lines value cancels the whole import, so the type and category lines
		// before it are not kept either.
		assertEquals( app.getString( R.string.backup_error_import_canceled ), backup.importBackupLines(
				lines( "type;|;1;|;Bonus;||;\n", "category;|;Neu;|;0;||;\n"
				, "settings;|;zehn;|;dd.MM.yyyy;|;0;|;x;|;EUR;|;08:00;|;rot;||;\n" ) ) );
		assertEquals( before, backup.exportRecords() );
		assertEquals( "konto1", db.getCurrentSettingValue() );

		// Lines without a known table tag are skipped, and the one valid line replaces everything.
		assertEquals( app.getString( R.string.backup_info_file_imported ) + "\n", backup.importBackupLines(
				lines( "kein Datensatz\n", "konto;|;1;||;\n", "type;|;1;|;Bonus;||;\n" ) ) );
		assertEquals( lines( "type;|;1;|;Bonus;||;\n" ), backup.exportRecords() );
	}

}
