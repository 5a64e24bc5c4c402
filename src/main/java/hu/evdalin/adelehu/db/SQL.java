/*
 * Keeps the program's local SQLite database of fiscal documents with their command and ej text,
 * line items, payments, customers, the rms and receiptfinder send queues, EFT card transactions,
 * per-ap closure totals and a name/value dictionary. Init must run first: it opens
 * db/adele_mid.db, can copy it to a second file, creates or migrates the schema, vacuums, and
 * prepares the statements that the access methods later bind and run. Every method shares one
 * Connection, one plain Statement and those prepared statements, and each public method takes the
 * reentrant access lock, so a locked method can call another locked one such as updateDocument. A
 * document row is filled in steps: insertDocument creates it and stores its command, later calls
 * add values, ej offsets and the finished state, and readers map rows back to objects through
 * makeDocumentGetQuery and getDocument. dbCleanUp removes old and orphaned rows, one phase per
 * call.
 */
package hu.evdalin.adelehu.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import hu.evdalin.adelehu.aee.adeledrv;
import hu.evdalin.adelehu.eft.EFTCardReadMethod;
import hu.evdalin.adelehu.eft.EFTClosingInformation;
import hu.evdalin.adelehu.eft.EFTPrintedReceipt;
import hu.evdalin.adelehu.eft.EFTTransactionAnswer;
import hu.evdalin.adelehu.eft.EFTTransactionType;
import hu.evdalin.adelehu.receiptfinder.BlockType;
import hu.evdalin.adelehu.receiptfinder.UploadData;
import hu.evdalin.adelehu.service.Customer;
import hu.evdalin.adelehu.service.DocumentInfo;
import hu.evdalin.adelehu.service.Item;
import hu.evdalin.adelehu.service.ItemTypes;
import hu.evdalin.adelehu.service.Payment;
import hu.evdalin.adelehu.service.PaymentType;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.NonNull;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@PropertySource("file:./config/chdu.properties")
public class SQL
{
	private static final Logger LOG = LogManager.getLogger(SQL.class);
	/**
	 * Turns the EFT printed-receipt and closing-information objects into JSON text for their
	 * columns and back again.
	 */
	private final ObjectMapper jsonMapper = new ObjectMapper();
	/**
	 * Set to this instance only at the end of a successful Init, so getSql returns null until the
	 * database is open and all statements are prepared.
	 */
	private static SQL sql;

	/**
	 * Days between cleanups; dbCleanUp does nothing unless this is above 0, and the default 0
	 * leaves cleanup off.
	 */
	@Value("${Database.CleanIntervalDays:0}")
	private int db_cleaninterval;

	/**
	 * How long document rows are kept; Init raises negative values and values from 1 to 30 to 31,
	 * and 0 makes dbCleanUp skip the document phase.
	 */
	@Value("${Database.DocumentKeepDays:365}")
	private int db_dockeepdays;

	/**
	 * How long ej text is kept; Init clamps it to the document keep days, and 0 after clamping
	 * makes dbCleanUp skip the ej phase.
	 */
	@Value("${Database.EjKeepDays:365}")
	private int db_ejkeepdays;

	/**
	 * Delete statements run in index order by dbCleanUp; documents go first so the later phases
	 * find the children whose document has gone. The array length decides when a cleanup round
	 * ends.
	 */
	private final DbCleanupPhase[] cleanupphase = new DbCleanupPhase[7];
	/**
	 * Index of the next phase to run; it survives between dbCleanUp calls, and 0 means the next
	 * call first checks whether a cleanup is due.
	 */
	private int cleanup_currphase = 0;

	// fields
	Lock access = new LockWithLogging();
	/**
	 * The single connection, opened in Init and closed in Close. All statements below belong to
	 * it, and every use happens while the access lock is held.
	 */
	Connection conn = null;
	/**
	 * Shared plain statement for built SQL strings; running another query on it closes its
	 * previous ResultSet, so each method reads its rows fully before the next execute.
	 */
	Statement stmt = null;
	/**
	 * Prepared once in Init and reused; parameters are bound per call, so two threads binding the
	 * same statement at once would mix values, which the access lock prevents.
	 */
	PreparedStatement stmt_insertdoc = null;
	PreparedStatement stmt_cmdset = null;
	PreparedStatement stmt_ejset = null;
	PreparedStatement stmt_getdoc = null;
	PreparedStatement stmt_getdocbyinvoicenumber = null;
	PreparedStatement stmt_getlastdoc = null;
	PreparedStatement stmt_getnextautoinc = null;
	PreparedStatement stmt_dicinsertvalue = null;
	PreparedStatement stmt_dicsetvalue = null;
	PreparedStatement stmt_dicgetvalue = null;
	PreparedStatement stmt_insertdocitem = null;
	PreparedStatement stmt_insertcustomer = null;
	PreparedStatement stmt_getcustomer = null;
	PreparedStatement stmt_insertpayment = null;
	PreparedStatement stmt_insertrms = null;
	PreparedStatement stmt_updatermsstatus = null;
	PreparedStatement stmt_getlastdocbytype = null;
	PreparedStatement stmt_insertreceiptfinder = null;
	PreparedStatement stmt_updatereceiptfinder = null;
	PreparedStatement stmt_getlastreceiptfinderdata = null;
	PreparedStatement stmt_insertefttransaction = null;
	PreparedStatement stmt_existsefttransaction = null;

	/**
	 * Statements for the closure table, keyed by ap and fiscal day.
	 */
	PreparedStatement stmt_getAllClosure = null;
	PreparedStatement stmt_insertClosure = null;
	PreparedStatement stmt_getPeriodVatReportByApAndDateBetween = null;
	PreparedStatement stmt_getPeriodVatReportByApAndClosureBetween = null;
	PreparedStatement stmt_getClosureByApAndFiscalday = null;
	PreparedStatement stmt_delClosurseByAp = null;

	// utils
	final static SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Date-only pattern used for the bounds of the date-range queries.
	 */
	private final static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses text such as the "yyyy-MM-dd HH:mm:ss" written by datetimeformat or DATETIME('now');
	 * ISO_LOCAL_TIME also accepts a missing seconds part or a fraction.
	 */
	final static DateTimeFormatter localdatetimeformater = new DateTimeFormatterBuilder()
		.parseCaseInsensitive()
		.append(DateTimeFormatter.ISO_LOCAL_DATE)
		.appendLiteral(' ')
		.append(DateTimeFormatter.ISO_LOCAL_TIME)
		.toFormatter();
	/**
	 * VAT column names in index order; getDocument and setDocumentValues use the same index i for
	 * Vat[i] and vats[i], so the order ties array slots to columns.
	 */
	final static String[] vatfield = new String[] {"value_vata", "value_vatb", "value_vatc", "value_vatd", "value_vate"};

	// doubles single quotes for use inside SQL string literals
	private static String escapeSql(String value) {
		// Doubling makes a quote part of the literal, e.g. it's becomes it''s. A null stays null,
		// and callers that concatenate it then write the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void CreateDbStruct(Statement stmt) throws SQLException {
		// create db objects
		stmt.execute("CREATE TABLE IF NOT EXISTS cmd(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"content TEXT DEFAULT NULL)");

		stmt.execute("CREATE TABLE IF NOT EXISTS ej(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"content TEXT DEFAULT NULL)");

		// created_at defaults to CURRENT_TIMESTAMP, which SQLite writes in UTC; readers convert it
		// with DATETIME(..., 'localtime').
		stmt.execute("CREATE TABLE IF NOT EXISTS document(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"printingid TEXT UNIQUE," +
					"queued INTEGER," +
					"type TEXT," +
					"cmd integer DEFAULT NULL," +
					"created_at TEXT DEFAULT CURRENT_TIMESTAMP," +
					"finished_at TEXT DEFAULT NULL," +
					"documentid TEXT DEFAULT NULL," +
					"fiscalday INTEGER DEFAULT 0," +
					"value_sum REAL DEFAULT NULL," +
					"value_vata REAL DEFAULT NULL," +
					"value_vatb REAL DEFAULT NULL," +
					"value_vatc REAL DEFAULT NULL," +
					"value_vatd REAL DEFAULT NULL," +
					"value_vate REAL DEFAULT NULL," +
					"canceled INTEGER DEFAULT 0," +
					"ejoffs_start INTEGER DEFAULT 0," +
					"ejoffs_end INTEGER DEFAULT 0," +
					"ej integer DEFAULT NULL," +
					"deleted_at TEXT DEFAULT NULL)");
		// Indexes the two lookup keys used by getDocumentByPrintingId and getDocumentByDocumentId.
		stmt.execute("CREATE INDEX IF NOT EXISTS document_printingid ON document(printingid)");
		stmt.execute("CREATE INDEX IF NOT EXISTS document_documentid ON document(documentid)");
		// Holds the last cleanup time; dbCleanUp inserts its first row and afterwards only updates
		// it.
		stmt.execute("CREATE TABLE IF NOT EXISTS maintenance(" +
					"cleanup_at TEXT DEFAULT NULL)");
		// Names are not unique in the schema; setDictionaryValue keeps one row per name by
		// updating an existing row instead of inserting.
		stmt.execute("CREATE TABLE IF NOT EXISTS dictionary(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"name TEXT DEFAULT NULL," +
					"value TEXT DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS dictionary_name ON dictionary(name)");

		// type stores an ItemTypes ordinal, so reordering that enum changes the meaning of stored
		// rows.
		stmt.execute("CREATE TABLE IF NOT EXISTS docitem(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"document INTEGER DEFAULT NULL," +
					"type integer DEFAULT NULL," +
					"name TEXT DEFAULT NULL," +
					"price REAL DEFAULT NULL," +
					"quantity REAL DEFAULT NULL," +
					"value REAL DEFAULT NULL," +
					"quantityunit TEXT DEFAULT NULL," +
					"vatrate integer DEFAULT NULL," +
					"vatsub integer DEFAULT NULL," +
					"articlenumber TEXT DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS docitem_document ON docitem(document)");

		// digest is the SHA-256 hex of the customer fields, computed in getCustomerId, and is how
		// an existing customer is found again.
		stmt.execute("CREATE TABLE IF NOT EXISTS customer(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"customername TEXT DEFAULT NULL," +
					"addresszip TEXT DEFAULT NULL," +
					"addresscity TEXT DEFAULT NULL," +
					"addresspublicplace TEXT DEFAULT NULL," +
					"addresspublicplacetype TEXT DEFAULT NULL," +
					"addresshousenumber TEXT DEFAULT NULL," +
					"taxid TEXT DEFAULT NULL," +
					"digest TEXT DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS customer_digest ON customer(digest)");

		// type stores a PaymentType ordinal, read back by index in getRmsBySid.
		stmt.execute("CREATE TABLE IF NOT EXISTS payment(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"document INTEGER DEFAULT NULL," +
					"type integer DEFAULT NULL," +
					"name TEXT DEFAULT NULL," +
					"othername TEXT DEFAULT NULL," +
					"amount REAL DEFAULT NULL," +
					"paymentrate REAL DEFAULT NULL," +
					"convertedamount REAL DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS payment_document ON payment(document)");

		// status and type store SQLRms enum ordinals; sid is UNIQUE, so inserting the same sid
		// twice fails.
		stmt.execute("CREATE TABLE IF NOT EXISTS rms(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"sid TEXT UNIQUE," +
					"document INTEGER DEFAULT 0," +
					"status integer DEFAULT 1," +
					"type integer DEFAULT 1," +
					"fail_reason TEXT DEFAULT NULL," +
					"sent TEXT DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS rms_sid ON rms(sid)");
		stmt.execute("CREATE INDEX IF NOT EXISTS rms_document ON rms(document)");

		// status stores a SqlReceiptUploaderStatus ordinal; values below 2 count as not yet done,
		// both in the upload query and in the cleanup phases that keep such documents.
		stmt.execute("CREATE TABLE IF NOT EXISTS receiptfinder(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"ap TEXT default NULL," +
					"document INTEGER DEFAULT 0," +
					"status integer DEFAULT 0," +
					"fail_reason TEXT DEFAULT NULL," +
					"lastcom TEXT DEFAULT NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS receiptfinder_id_desc ON receiptfinder(id DESC)");

		// referenceid is UNIQUE; document starts null and is set by insertDocument once the
		// document that used the transaction exists.
		stmt.execute("CREATE TABLE IF NOT EXISTS efttransaction(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "document INTEGER default NULL," +
				"transactiontype TEXT default NULL," +
                "transactionsuccess INTEGER default 0," +
                "responsecode TEXT default NULL," +
                "supplementaryerrorcode TEXT default NULL," +
                "responsetext TEXT default NULL," +
                "terminalid TEXT default NULL," +
                "referenceid TEXT UNIQUE," +
                "cashierid TEXT default NULL," +
                "cardtype TEXT default NULL," +
                "cardnumber TEXT default NULL," +
                "amount REAL default 0," +
                "cardreadmethod TEXT default NULL," +
                "approvalcode TEXT default NULL," +
                "acquirername TEXT default NULL," +
                "transactionnumber TEXT default NULL," +
                "transactiondatetime TEXT default NULL," +
                "printedreceipt TEXT default NULL," +
                "closinginformation TEXT default NULL)");
		stmt.execute("CREATE INDEX IF NOT EXISTS efttransaction_document ON efttransaction(document)");
		stmt.execute("CREATE INDEX IF NOT EXISTS efttransaction_referenceid ON efttransaction(referenceid)");

		// One row per ap and fiscal day with the grand total and the five VAT totals summed by the
		// period reports.
		stmt.execute("CREATE TABLE IF NOT EXISTS closure(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"ap TEXT default NULL," +
					"fiscalday INTEGER DEFAULT 0," +
					"closuredate TEXT," +
					"value_gt REAL DEFAULT NULL," +
					"value_vata REAL DEFAULT NULL," +
					"value_vatb REAL DEFAULT NULL," +
					"value_vatc REAL DEFAULT NULL," +
					"value_vatd REAL DEFAULT NULL," +
					"value_vate REAL DEFAULT NULL)");
		// These two indexes are not UNIQUE, so inserting the same ap and fiscal day again adds a
		// second row.
		stmt.execute("CREATE INDEX IF NOT EXISTS closure_ap_fiscalday ON closure(ap, fiscalday)");
		stmt.execute("CREATE INDEX IF NOT EXISTS closure_ap_closuredate ON closure(ap, closuredate)");

		// sql version managemant
		stmt.execute("PRAGMA user_version");
		ResultSet rs = stmt.getResultSet();
		rs.next();
		int userversion = rs.getInt(1);
		int newversion = userversion;
		LOG.info("SQL user_version = " + userversion);

		// Each step runs when the stored version is below its number, so a database at version 4
		// runs steps 5 to 9 in order and a new one runs all of them.
		if (userversion < 1) {
			LOG.info("SQL user_version differs from required(1)");
			LOG.info("Modifying schema");
			stmt.execute("ALTER TABLE document ADD COLUMN navcode TEXT DEFAULT NULL");
			stmt.execute("ALTER TABLE document ADD COLUMN customer INTEGER DEFAULT NULL");
			stmt.execute("ALTER TABLE document ADD COLUMN platenumber TEXT DEFAULT NULL");
			LOG.info("Modified successfully");

			// one-time delete of old data
			LOG.info("Delete old data");
			// Keeps only cmd rows still needed by unfinished documents and ej rows still
			// referenced by a document.
			stmt.execute("DELETE FROM cmd WHERE NOT EXISTS (SELECT id FROM document WHERE document.cmd=cmd.id AND document.finished_at IS NULL)");
			stmt.execute("DELETE FROM ej WHERE NOT EXISTS (SELECT id FROM document WHERE document.ej=ej.id)");
			newversion = 1;
		}

		// Raises the version only; there is no schema change in this step.
		if (userversion < 2) {
			LOG.info("SQL user_version differs from required(2)");
			LOG.info("Modifying schema");
			LOG.info("Modified successfully");
			newversion = 2;
		}

		if (userversion < 3) {
			LOG.info("SQL user_version differs from required(3)");
			LOG.info("Modifying schema");
			// The ALTERs of one step are grouped in a transaction, so a failing step leaves none
			// of its columns behind and its exception stops Init before user_version is written.
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN opened TEXT DEFAULT NULL");
			stmt.execute("ALTER TABLE document ADD COLUMN closed TEXT DEFAULT NULL");
			stmt.execute("ALTER TABLE document ADD COLUMN takeaway INTEGER DEFAULT 0");
			stmt.execute("ALTER TABLE docitem ADD COLUMN itemcode TEXT DEFAULT NULL");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 3;
		}

		if (userversion < 4) {
			LOG.info("SQL user_version differs from required(4)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN refdoc TEXT DEFAULT NULL");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 4;
		}

		if (userversion < 5) {
			LOG.info("SQL user_version differs from required(5)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN businessday TEXT DEFAULT NULL");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 5;
		}

		if (userversion < 6) {
			LOG.info("SQL user_version differs from required(6)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE docitem ADD COLUMN ntakcategory INTEGER DEFAULT 0");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 6;
		}

		if (userversion < 7) {
			LOG.info("SQL user_version differs from required(7)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN contractor INTEGER DEFAULT 0");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 7;
		}

		if (userversion < 8) {
			LOG.info("SQL user_version differs from required(8)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN canceledindoc INTEGER DEFAULT 0");
			// Rows marked canceled that already have ej offsets are moved to canceledindoc; a row
			// with canceled=1, ejoffs_start=10 and ejoffs_end=90 ends as canceled=0,
			// canceledindoc=1.
			stmt.execute("UPDATE document SET canceled=0, canceledindoc=1 WHERE canceled=1 AND ejoffs_start > 0 AND ejoffs_end > 0");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 8;
		}

		if (userversion < 9) {
			LOG.info("SQL user_version differs from required(8)");
			LOG.info("Modifying schema");
			stmt.execute("BEGIN TRANSACTION");
			stmt.execute("ALTER TABLE document ADD COLUMN issuedate TEXT DEFAULT NULL");
			stmt.execute("COMMIT TRANSACTION");
			LOG.info("Modified successfully");
			newversion = 9;
		}

		// Written once after all steps, so an interrupted migration is retried from the old
		// version at the next start.
		if (newversion > userversion) {
			stmt.execute(String.format("PRAGMA user_version=%d", newversion));
			LOG.info("SQL user_version = " + newversion + " stored");
		}
	}

	/**
	 * Copies every table of the open database into a new SQLite file at dbpath, deleting any file
	 * already there. Only tables are copied, not indexes, and errors are logged without stopping
	 * Init.
	 */
	private void SaveDecrypited(String dbpath) {
		File file = new File(dbpath);
		if (file.exists())
			file.delete();
		LOG.info("Save decrypted db to file: " + dbpath);
		// save decrypted db
		try (Connection dconn = DriverManager.getConnection("jdbc:sqlite:" + dbpath); Statement origstmt = conn.createStatement()) {
			Statement dstmt = dconn.createStatement();
			// The copy is written in one transaction with the journal in memory, so all inserts
			// are committed by a single COMMIT.
			dstmt.execute("PRAGMA journal_mode=MEMORY");
			dstmt.execute("BEGIN TRANSACTION");
			// A table's CREATE statement runs before its rows are read, so empty tables are
			// created in the copy too.
			if (stmt.execute("SELECT name,sql FROM sqlite_schema WHERE type='table'")) {
				ResultSet rstables = stmt.getResultSet();
				while (rstables.next()) {
					// Selects all rows of the table named in the current schema row.
					origstmt.execute(String.format("SELECT * FROM %s", rstables.getString("name")));
					ResultSet rs = origstmt.getResultSet();
					ResultSetMetaData rsmeta = null;
					PreparedStatement prep = null;
					// sqlite_sequence is skipped because SQLite creates it itself when an
					// AUTOINCREMENT table is created; its rows are still inserted below.
					if (rstables.getString("name").compareToIgnoreCase("sqlite_sequence") != 0)
						dstmt.execute(rstables.getString("sql"));
					while (rs.next()) {
						// The INSERT is built from the first row's metadata, e.g. a table with id
						// and content gives INSERT INTO t(id,content) VALUES(?,?); a table with no
						// rows gets no INSERT.
						if (prep == null) {
							String prepstr = String.format("INSERT INTO %s(", rstables.getString("name"));
							String valuestr = " VALUES(";
							rsmeta = rs.getMetaData();
							for (int i = 1; i <= rsmeta.getColumnCount(); i++) {
								prepstr = String.format("%s%s%s", prepstr, rsmeta.getColumnName(i),
										i == rsmeta.getColumnCount() ? ")" : ",");
								valuestr = String.format("%s%s%s", valuestr, "?",
										i == rsmeta.getColumnCount() ? ")" : ",");
							}
							prep = dconn.prepareStatement(prepstr + valuestr);
						}
						if (prep != null && rsmeta != null) {
							// Every value is bound as text; columns declared INTEGER or REAL
							// convert numeric-looking text back through SQLite's type affinity.
							for (int i = 1; i <= rsmeta.getColumnCount(); i++)
								prep.setString(i, rs.getString(i));
							prep.execute();
						}
					}
				}
			}
			dstmt.execute("COMMIT TRANSACTION");
		}
		catch (SQLException e) {
			LOG.error(e);
		}
	}

	String GetPragmaValue(String pragma) {
		try (ResultSet rs = stmt.executeQuery(String.format("PRAGMA %s;", pragma))) {
			if (rs.next())
				return rs.getString(1);
		}
		catch (Exception e) {
		}
		return "";
	}

	// spring lifecircle functions
	@PostConstruct
	public void Init(){
		// Normalizes the keep days in this order: a negative document value becomes 1; ej days
		// that are 0, negative or above a positive document value take the document value; then
		// any positive value under 31 becomes 31. With documents=20 and ej=365, ej becomes 20, and
		// both end as 31.
		if(db_dockeepdays<0)
			db_dockeepdays = 1;
		// With document keep days 0, ej days of 0 or less stay 0, so both cleanup phases are
		// skipped.
		if(db_ejkeepdays==0 || db_ejkeepdays<0 || db_dockeepdays>0 && db_ejkeepdays>db_dockeepdays)
			db_ejkeepdays = db_dockeepdays;
		if(db_dockeepdays>0 && db_dockeepdays<31) {
			LOG.info("Value of Database.DocumentKeepDays is lower then minimum, set it default value");
			db_dockeepdays = 31;
		}
		if(db_ejkeepdays>0 && db_ejkeepdays< 31) {
			LOG.info("Value of Database.EjKeepDays is lower then minimum, set it default value");
			db_ejkeepdays = 31;
		}

		//report config values
		LOG.info("Db clean interval = " + db_cleaninterval);
		LOG.info("Db doc keep days = " + db_dockeepdays);
		LOG.info("Db ej keep days = " + db_ejkeepdays);

		// open/create db
		String dbpath = "db/";
		// The db directory is relative to the working directory and is created if missing.
		new File(dbpath).mkdirs();
		dbpath = dbpath + "adele_mid.db";
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + dbpath);
			stmt = conn.createStatement();
			// MEMORY keeps the rollback journal in RAM instead of a file, and secure_delete=OFF
			// lets deleted content stay in free pages until VACUUM reuses them.
			stmt.execute("PRAGMA journal_mode=MEMORY");
			stmt.execute("PRAGMA secure_delete=OFF");

			String decdbpath;
			// Runs only when the system property hu.evdalin.adelehu.db.decryptedpath holds a
			// non-empty path.
			if (!(decdbpath = System.getProperty("hu.evdalin.adelehu.db.decryptedpath", "")).isEmpty())
				SaveDecrypited(decdbpath);

			// Runs after the optional copy, so the copy holds the file as it was before any
			// migration.
			CreateDbStruct(stmt);
			LOG.info("Compacting database");
			LOG.info("Unused pages before compacting " + GetPragmaValue("freelist_count"));
			// Rebuilds the file to drop free pages; the two freelist_count logs show how many
			// pages were reclaimed.
			stmt.execute("VACUUM");
			LOG.info("Unused pages after compacting " + GetPragmaValue("freelist_count"));

			// prepare statements
			stmt_insertdoc = conn.prepareStatement("INSERT INTO document(printingid, queued, type, canceled, opened, closed, takeaway, refdoc, businessday, contractor, canceledindoc, customer) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// cmd and ej hold large text in their own tables; document rows only hold their ids.
			stmt_cmdset = conn.prepareStatement("INSERT INTO cmd(content) VALUES(?)");
			stmt_ejset = conn.prepareStatement("INSERT INTO ej(content) VALUES(?)");
			// The printingid lookup and the newest-document query share the column list and joins
			// of makeDocumentGetQuery.
			stmt_getdoc = conn.prepareStatement(makeDocumentGetQuery("printingid=?", null));
			// LIKE allows the caller's text to contain % or _ wildcards, e.g. to match the receipt
			// part of a stored receipt#invoice value.
			stmt_getdocbyinvoicenumber = conn.prepareStatement(makeDocumentGetQuery("documentid LIKE ?", null));
			stmt_getlastdoc = conn.prepareStatement(makeDocumentGetQuery(null, "document.id DESC LIMIT 1"));
			// sqlite_sequence holds the last AUTOINCREMENT id per table, used to predict the next
			// id.
			stmt_getnextautoinc = conn.prepareStatement("SELECT seq FROM sqlite_sequence WHERE name=?");
			stmt_dicinsertvalue = conn.prepareStatement("INSERT INTO dictionary(name, value) VALUES(?, ?)");
			stmt_dicsetvalue = conn.prepareStatement("UPDATE dictionary SET value=? WHERE id=?");
			stmt_dicgetvalue = conn.prepareStatement("SELECT id, value FROM dictionary WHERE name=?");
			stmt_insertdocitem = conn.prepareStatement("INSERT INTO docitem(document, type, name, price, quantity, value, quantityunit, vatrate, vatsub, articlenumber, itemcode, ntakcategory) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt_insertcustomer = conn.prepareStatement("INSERT INTO customer(customername, addresszip, addresscity, addresspublicplace, addresspublicplacetype, addresshousenumber, taxid, digest) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
			stmt_getcustomer = conn.prepareStatement("SELECT id, customername, addresszip, addresscity, addresspublicplace, addresspublicplacetype, addresshousenumber, taxid FROM customer WHERE digest=?");
			stmt_insertpayment = conn.prepareStatement("INSERT INTO payment(document, type, name, othername, amount, paymentrate, convertedamount) VALUES(?, ?, ?, ?, ?, ?, ?)");
			stmt_insertrms = conn.prepareStatement("INSERT INTO rms(sid, document, status, type, fail_reason) VALUES(?, ?, ?, ?, ?)");
			stmt_updatermsstatus = conn.prepareStatement("UPDATE rms SET status=?, fail_reason=?, sent=DATETIME('now') WHERE sid=?");
			// Parameter 2 is an exclusive upper id, so this finds the newest document of a type
			// older than a given one.
			stmt_getlastdocbytype = conn.prepareStatement(makeDocumentGetQuery("type=? AND document.id<?", "document.id DESC LIMIT 1"));
			stmt_insertreceiptfinder = conn.prepareStatement("INSERT INTO receiptfinder(ap, document) VALUES(?, ?)");
			// lastcom is written in local time, while rms.sent below uses UTC.
			stmt_updatereceiptfinder = conn.prepareStatement("UPDATE receiptfinder SET status=?, fail_reason=?, lastcom=DATETIME('now', 'localtime') WHERE id=?");

			// Picks the 50 oldest receiptfinder rows with status below 2. The inner joins drop
			// rows whose document or ej text is missing, and the customer join is optional.
			String selrf = "SELECT rf.id, rf.ap, d.issuedate, d.finished_at, d.documentid, d.type, ej.content, " +
					"c.customername, c.addresszip, c.addresscity, c.addresspublicplace, c.addresspublicplacetype, c.addresshousenumber, c.taxid " +
					"FROM receiptfinder rf " +
					"JOIN document d ON rf.document=d.id " +
					"JOIN ej ON d.ej=ej.id " +
					"LEFT JOIN customer c ON d.customer=c.id " +
					"WHERE rf.status < 2 " +
					"ORDER BY rf.id " +
					"LIMIT 50";
			stmt_getlastreceiptfinderdata = conn.prepareStatement(selrf);

			// Column order matters: the setter indexes in insertEFTTransaction follow this list,
			// with transactiontype last at 18.
			stmt_insertefttransaction = conn.prepareStatement("INSERT INTO efttransaction(transactionsuccess, responsecode, supplementaryerrorcode, responsetext, terminalid, referenceid, cashierid, cardtype, cardnumber, amount, cardreadmethod, approvalcode, acquirername, transactionnumber, transactiondatetime, printedreceipt, closinginformation, transactiontype) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt_existsefttransaction = conn.prepareStatement("SELECT 1 FROM efttransaction WHERE referenceid=?");
			stmt_getAllClosure = conn.prepareStatement("SELECT fiscalday FROM closure WHERE ap=?");
			stmt_insertClosure = conn.prepareStatement("INSERT INTO closure(ap, fiscalday, closuredate, value_gt, value_vata, value_vatb, value_vatc, value_vatd, value_vate) " +
					"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Both period reports sum the five VAT columns of matching closure rows, one by
			// calendar date and one by fiscal day range.
			stmt_getPeriodVatReportByApAndDateBetween = conn.prepareStatement("SELECT SUM(value_vata) AS vata, SUM(value_vatb) AS vatb, SUM(value_vatc) AS vatc, SUM(value_vatd) AS vatd, " +
					"SUM(value_vate) AS vate " +
					"FROM closure WHERE ap=? AND DATE(closuredate) BETWEEN ? AND ?");
			stmt_getPeriodVatReportByApAndClosureBetween = conn.prepareStatement("SELECT SUM(value_vata) AS vata, SUM(value_vatb) AS vatb, SUM(value_vatc) AS vatc, SUM(value_vatd) AS vatd, " +
					"SUM(value_vate) AS vate " +
					"FROM closure WHERE ap=? AND fiscalday BETWEEN ? AND ?");
			stmt_getClosureByApAndFiscalday = conn.prepareStatement("SELECT id, ap, fiscalday, closuredate, value_gt, value_vata, value_vatb, value_vatc, value_vatd, value_vate " +
					"FROM closure WHERE ap=? AND fiscalday=?");
			stmt_delClosurseByAp = conn.prepareStatement("DELETE FROM closure WHERE ap=?");

			// prepared statements for db cleanup
			cleanupphase[0] = new DbCleanupPhase("documents", conn.prepareStatement(String.format("DELETE FROM document WHERE " +
					"(DATETIME(created_at) < DATETIME('now', '-%d day') AND " +
					"NOT EXISTS (SELECT document FROM rms WHERE rms.document=document.id AND rms.status<2 UNION SELECT document FROM receiptfinder WHERE receiptfinder.document=document.id AND receiptfinder.status<2))", db_dockeepdays)));
			// Deletes ej text unless a document newer than the ej keep days points to it or a
			// pending receiptfinder entry still needs it. The days are fixed into the SQL when it
			// is prepared, using the normalized values.
			cleanupphase[1]
					= new DbCleanupPhase("ej fragments", conn.prepareStatement(String.format("DELETE FROM ej WHERE " +
					"NOT EXISTS (SELECT id FROM document WHERE document.ej=ej.id AND DATETIME(document.created_at) > DATETIME('now', '-%d day')) AND " +
					"NOT EXISTS (SELECT document FROM receiptfinder INNER JOIN document ON receiptfinder.document=document.id WHERE " +
					"document.ej=ej.id AND " +
					"receiptfinder.status<2" +
					")", db_ejkeepdays)));
			// Phases 2 to 6 remove rows whose document was deleted by phase 0, so they must run
			// after it.
			cleanupphase[2]
					= new DbCleanupPhase("docitems", conn.prepareStatement("DELETE FROM docitem WHERE NOT EXISTS (SELECT id FROM document WHERE document.id=docitem.document)"));
			cleanupphase[3]
					= new DbCleanupPhase("payments", conn.prepareStatement("DELETE FROM payment WHERE NOT EXISTS (SELECT id FROM document WHERE document.id=payment.document)"));
			cleanupphase[4]
					= new DbCleanupPhase("cmds", conn.prepareStatement("DELETE FROM cmd WHERE NOT EXISTS (SELECT id FROM document WHERE document.cmd=cmd.id)"));
			cleanupphase[5]
					= new DbCleanupPhase("rms", conn.prepareStatement("DELETE FROM rms WHERE NOT EXISTS (SELECT id FROM document WHERE rms.document=document.id)"));
			cleanupphase[6] = new DbCleanupPhase("receiptfinder", conn.prepareStatement("DELETE FROM receiptfinder WHERE NOT EXISTS (SELECT id FROM document WHERE receiptfinder.document=document.id)"));

			LOG.info("Database opened successfully");
			// Published only after every statement above is prepared, so a failed open leaves
			// getSql returning null.
			sql = this;
		}
		catch (Exception e){
			LOG.error("Failed to open database", e);
			// Any failure while opening, migrating or preparing ends the process, as later calls
			// would find null statements.
			System.exit(-1);
		}
	}

	@PreDestroy
	public void Close(){
		// Closing the connection also releases the statements created on it.
		LOG.info("db close");
		try {
			conn.close();
		} catch (SQLException e) {
			LOG.error(e);
		}
	}

	/**
	 * Runs at most one cleanup phase per call and returns true while phases remain. The first call
	 * of a round checks maintenance.cleanup_at: if unset it records now and returns false; if the
	 * next due time is ahead it returns false; else it stamps now and runs phase 0. Later calls
	 * run phases 1 to 6, and the call that runs phase 6 returns false and resets the index to 0.
	 */
	public boolean dbCleanUp() {
		boolean result = true;

		if(db_cleaninterval>0){
			access.lock();
			try {
				// check
				if(cleanup_currphase==0){
					Date nextcleanup = null;
					// check date
					if(stmt.execute(String.format("SELECT DATETIME(cleanup_at, '+%d day', 'localtime') AS nextcleanup FROM maintenance LIMIT 0, 1", db_cleaninterval))){
						// The LIMIT 0, 1 query reads only the first maintenance row.
						ResultSet rs = stmt.getResultSet();
						if(rs.next()){
							nextcleanup = rs.getDate("nextcleanup");
						}
					}
					if(nextcleanup==null){
						LOG.info("Maintanance date was not set yet. Set it up to current date. ");
						// The first run only stores the current time, so the first real cleanup
						// happens one interval later.
						stmt.executeUpdate("INSERT INTO maintenance(cleanup_at) VALUES(DATETIME('now'))");
						return false;
					}
					else if(nextcleanup.after(new Date())){
						LOG.info("Database cleanup not needed. Next cleanup: " + nextcleanup.toString());
						return false;
					}
					else{
						LOG.info("Cleanup database");
						// set maintenance time
						stmt.executeUpdate("UPDATE maintenance SET cleanup_at=DATETIME('now')");
						// skip doccument cleanup if Database.DocumentKeepDays not presetn
						if(db_dockeepdays<=0)
							cleanup_currphase++;
					}
				}
				// With ej keep days 0 the ej phase is passed over, e.g. index 1 becomes 2 and the
				// docitems phase runs in this call.
				if(cleanup_currphase==1 && db_ejkeepdays<=0)//skip ej cleanup if Database.EjKeepDays not present
					cleanup_currphase++;

				StopWatch watch = new StopWatch();
				LOG.info("Deleting " + cleanupphase[cleanup_currphase].description);
				watch.start();
				// getUpdateCount after execute gives the number of rows this DELETE removed,
				// reported in the log line below.
				cleanupphase[cleanup_currphase].prepstmt.execute();
				watch.stop();
				LOG.info(String.format("Deletion phase(%d) took %d ms and deleted %d records", cleanup_currphase, watch.getTime(), cleanupphase[cleanup_currphase].prepstmt.getUpdateCount()));
				// Index 7 equals the array length, so the round is over and result false makes the
				// reset below run.
				if(++cleanup_currphase==cleanupphase.length)
					result = false; // finish
			} catch (SQLException e) {
				LOG.error("Failed to cleanup database", e);
				result = false;
			} finally {
				access.unlock();
			}
		}
		else{
			LOG.info("Database cleanup switched off(Database.CleanIntervalDays = 0)");
			result = false;
		}

		// Any false result, whether finished, not due, switched off or failed, restarts the next
		// call from the date check.
		if(!result)
			cleanup_currphase = 0;

		return result;
	}

	/**
	 * Inserts a document row and its command text and returns the new id, 0 on failure or -1 when
	 * the insert hits a constraint. If storing the command fails the new row is deleted again.
	 * When EFT reference ids are given, those efttransaction rows are linked to the new document.
	 */
	public int insertDocument(String printingid, boolean queued, String type, String cmd, boolean canceled, Date opened, Date closed, Boolean takeaway, String refdoc, Date businessdate, Integer contractor, Integer customer, List<String> efttransactionids)
	{
		int result = 0; //0 = failed, >0 success(id), -1 duplicated
		access.lock();
		try {
			stmt_insertdoc.setString(1, printingid);
			stmt_insertdoc.setBoolean(2, queued);
			stmt_insertdoc.setString(3, type);
			// Missing opened or closed times default to the current time in datetimeformat, e.g.
			// "yyyy-MM-dd HH:mm:ss".
			stmt_insertdoc.setString(5, datetimeformat.format(opened==null?new Date():opened));
			stmt_insertdoc.setString(6, datetimeformat.format(closed==null?new Date():closed));
			// takeaway null is stored as 2, so true, false and unknown become 1, 0 and 2;
			// getDocument maps 2 back to null.
			stmt_insertdoc.setInt(7, takeaway==null?2:BooleanUtils.toInteger(takeaway));
			stmt_insertdoc.setString(8, refdoc);
			stmt_insertdoc.setString(9, businessdate==null?null:datetimeformat.format(businessdate));
			stmt_insertdoc.setInt(10, contractor==null?0:contractor);
			stmt_insertdoc.setBoolean(11, canceled);
			// Customer ids of 0 or less, as returned by getCustomerId on failure, are stored as
			// NULL.
			if(customer!=null && customer>0)
				stmt_insertdoc.setInt(12, customer);
			else
				stmt_insertdoc.setNull(12, Types.INTEGER);

			// A printingid that already exists violates the UNIQUE column and lands in the catch
			// with error code 19.
			stmt_insertdoc.executeUpdate();
			result = stmt_insertdoc.getGeneratedKeys().getInt(1);
			// setDocumentContent and updateDocument lock access again; this works because the lock
			// is reentrant and is held by this thread.
			if(!setDocumentContent(result, true, cmd)){
				stmt.execute("DELETE FROM document WHERE id=" + result);
				result = 0;
			}
			else if (efttransactionids != null && !efttransactionids.isEmpty()) {
				// Builds a quoted IN list, e.g. ids A1 and B'2 give "... WHERE referenceid IN
				// ('A1','B''2');"; the last comma is removed before the closing bracket.
				StringBuilder stringBuilder = new StringBuilder("UPDATE efttransaction SET document=" + result + " WHERE referenceid IN (");
				efttransactionids.forEach(s -> stringBuilder.append("'").append(escapeSql(s)).append("',"));
				stringBuilder.deleteCharAt(stringBuilder.length()-1);
				stringBuilder.append(");");
				stmt.execute(stringBuilder.toString());
			}
		}
		catch (SQLException e) {
			// 19 is SQLite's constraint-failure code, turned into the -1 duplicate result; other
			// errors are logged and return 0.
			if(e.getErrorCode()==19)
				result = -1;
			else
				LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	// access functions
	protected boolean updateDocument(int id, String setfield)
	{
		// Runs "UPDATE document SET <setfield> WHERE id=<id>" with setfield used as raw SQL, so
		// callers escape any text they put in it. It returns true whenever no exception occurs,
		// even if no row has that id.
		boolean result = false;
		access.lock();
		try {
			stmt.execute("UPDATE document SET " + setfield + " WHERE id=" + id);
			result = true;
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Stores where the document's ej text lies and its fiscal day; getPendingEJQuery later selects
	 * finished rows whose start is below their end.
	 */
	public boolean setDocumentEjOffset(int id, int startoffs, int endoffs, int fiscalday){
		return updateDocument(id, "ejoffs_start=" + startoffs + ", ejoffs_end=" + endoffs + ", fiscalday=" + fiscalday);
	}

	public boolean setDocumentNavCode(int id, String navcode)
	{
		// A null navcode writes the text null, because escapeSql returns null and the
		// concatenation prints it.
		return updateDocument(id, "navcode='" + escapeSql(navcode) + "'");
	}

	public boolean setDocumentIssueDate(int id, Date issuedate)
	{
		// %tF %<tT formats the Date as "yyyy-MM-dd HH:mm:ss" in the default time zone, the form
		// ParseDateTime and the upload query read back.
		return updateDocument(id, "issuedate='" + String.format("%tF %<tT", issuedate) + "'");
	}

	/**
	 * Inserts content into cmd when cmd is true, else into ej, then points the document's matching
	 * column at the new row. If that update fails, the new row is deleted so no orphan is left.
	 */
	protected boolean setDocumentContent(int id, boolean cmd, String content) {
		boolean result = false;

		access.lock();
		try
		{
			int newid;
			// getGeneratedKeys gives the id SQLite assigned to the row just inserted.
			if(cmd){
				stmt_cmdset.setString(1, content);
				stmt_cmdset.executeUpdate();
				newid = stmt_cmdset.getGeneratedKeys().getInt(1);
			}
			else{
				stmt_ejset.setString(1, content);
				stmt_ejset.executeUpdate();
				newid = stmt_ejset.getGeneratedKeys().getInt(1);
			}
			// Builds "cmd=<newid>" or "ej=<newid>"; any older content row the document pointed to
			// is left for the cleanup phases.
			result = updateDocument(id, (cmd? "cmd=":"ej=") + newid);
			if(!result){
				stmt.execute("DELETE FROM " + (cmd?"cmd":"ej") + " WHERE id=" + newid);
			}
		}
		catch (SQLException e)
		{
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public boolean setDocumentEj(int id, String ej) {
		return setDocumentContent(id, false, ej);
	}

	/**
	 * Marks the document finished at the current UTC time with its document id, optionally the
	 * closed time and the canceled flag, then deletes its command text. Returns true only if both
	 * steps succeed.
	 */
	public boolean setDocumentFinished(int id, String documentid, Date rmsclosed, boolean canceledfromsw)
	{
		boolean result = false;

		// documentid is stored as given, and getDocument later splits it on # into document and
		// invoice ids.
		String setquery =
				rmsclosed==null?"finished_at=DATETIME('now'), documentid='" + escapeSql(documentid) + "'":
				"finished_at=DATETIME('now'), documentid='" + escapeSql(documentid) + "', closed='" + String.format("%tF %<tT", rmsclosed) + "'";
		if(canceledfromsw)
			setquery = setquery + ", canceled=true";

		// The cmd delete runs only after the update succeeded, so a failed finish keeps the
		// command for a retry.
		if(updateDocument(id, setquery))
		{
			access.lock();
			try
			{
				// delete cmd if finished(not more needed)
				stmt.execute(String.format("DELETE FROM cmd WHERE EXISTS (SELECT id FROM document WHERE document.cmd=cmd.id AND document.id=%d)", id));
				// The document keeps its old cmd id; the LEFT JOIN in makeDocumentGetQuery then
				// yields a null cmd for it.
				result = true;
			}
			catch (SQLException e)
			{
				LOG.error(e);
			}
			finally {
				access.unlock();
			}
		}
		return result;
	}

	/**
	 * Maps one row of a makeDocumentGetQuery result to an SQLDocument, or returns null if a column
	 * read fails; it does not move the cursor.
	 */
	protected SQLDocument getDocument(ResultSet rs) {
		SQLDocument doc = new SQLDocument();

		try {
			doc.Id = rs.getInt("id");
			doc.PrintingId = rs.getString("printingid");
			doc.Queued = rs.getBoolean("queued");
			doc.Type = rs.getString("type");
			doc.Cmd = rs.getString("cmd");
			// created_at and finished_at arrive already converted to local time by the query.
			doc.Created_At = rs.getDate("created_at");
			doc.Finished_At = rs.getDate("finished_at");
			doc.DocumentId = rs.getString("documentid");
			// "A1#B7" gives DocumentId A1 and InvoiceId B7; without # the whole value stays
			// DocumentId and InvoiceId is not set.
			if (doc.DocumentId != null) {
				String[] docid = doc.DocumentId.split("#");
				doc.DocumentId = docid[0];
				if (docid.length > 1)
					doc.InvoiceId = docid[1];
			}
			doc.FiscalDay = rs.getInt("fiscalday");
			doc.EjOffs_Start = rs.getInt("ejoffs_start");
			doc.EjOffs_End = rs.getInt("ejoffs_end");
			doc.Ej = rs.getString("ej");
			// value_sum is read with getLong, so only the whole-number part of a stored REAL
			// reaches Rt.
			doc.Rt = rs.getLong("value_sum");
			for (int i = 0; i < 5; i++)
				doc.Vat[i] = rs.getDouble(vatfield[i]);
			doc.Canceled = rs.getBoolean("canceled");
			doc.opened = rs.getDate("opened");
			doc.closed = rs.getDate("closed");
			int takeaway = rs.getInt("takeaway");
			// 2 means unknown and becomes null; 1 becomes true and any other value false.
			doc.takeaway = takeaway == 2 ? null : takeaway == 1;
			doc.businessday = rs.getDate("businessday");
			doc.contractor = rs.getInt("contractor");
			doc.canceledindoc = rs.getBoolean("canceledindoc");
		}
		catch (SQLException e) {
			LOG.error(e);
			doc = null;
		}
		return doc;
	}

	/**
	 * Builds the shared document SELECT with cmd and ej text joined in and soft-deleted rows left
	 * out. A null or empty where clause becomes "1", matching all rows; a null or empty orderlimit
	 * orders by document.id. E.g. (null, "document.id DESC LIMIT 1") returns the newest undeleted
	 * document.
	 */
	protected static String makeDocumentGetQuery(String whereclause, String orderlimit) {
		return "SELECT document.id, printingid, queued, type, cmd.content AS 'cmd', DATETIME(created_at, 'localtime') AS 'created_at', DATETIME(finished_at, 'localtime') AS 'finished_at', " +
			"documentid, fiscalday, ejoffs_start, ejoffs_end, value_sum, value_vata, value_vatb, value_vatc, value_vatd, value_vate, canceled, opened, closed, takeaway, businessday, " +
			"contractor, canceledindoc, ej.content AS 'ej' " +
			"FROM document " +
			"LEFT JOIN cmd on document.cmd = cmd.id " +
			"LEFT JOIN ej on document.ej = ej.id " +
			"WHERE deleted_at IS NULL AND (" + (whereclause==null||whereclause.isEmpty()?"1":whereclause) + ") " +
			"ORDER BY " + (orderlimit==null||orderlimit.isEmpty()?"document.id":" " + orderlimit);
	}

	/**
	 * Runs the document query with a raw where clause and returns all mapped rows: an empty list
	 * when nothing matches, and null if any row fails to map or the query fails.
	 */
	protected ArrayList<SQLDocument> getDocumentList(String whereclause) {
		ArrayList<SQLDocument> result = new ArrayList<>();
		SQLDocument doc;

		access.lock();
		try
		{
			if(stmt.execute(makeDocumentGetQuery(whereclause, null))){
				ResultSet rs = stmt.getResultSet();
				// Setting result to null on the first failed row ends the loop, so a partial list
				// is never returned.
				while (result!=null && rs.next()) {
					if ((doc = getDocument(rs)) != null)
						result.add(doc);
					else
						result = null;
				}
				rs.close();
			}
		}
		catch (SQLException e) {
			LOG.error(e);
			result = null;
		}
		finally {
			access.unlock();
		}

		return result;
	}
	/**
	 * Documents never finished, i.e. still waiting to be printed.
	 */
	public ArrayList<SQLDocument> getPendingDocuments() {
		return getDocumentList("finished_at is NULL");
	}

	/**
	 * Finished documents with a non-empty ej range but no ej text stored yet.
	 */
	public ArrayList<SQLDocument> getPendingEJQuery() {
		return getDocumentList("finished_at IS NOT NULL AND ej IS NULL AND ejoffs_start < ejoffs_end");
	}

	public SQLDocument getDocumentByPrintingId(String printingid) {
		SQLDocument result = null;

		access.lock();
		try
		{
			ResultSet rs;
			// A null or empty printingid returns the newest undeleted document instead of a
			// lookup.
			if(printingid!=null && !printingid.isEmpty()){
				stmt_getdoc.setString(1, printingid);
				if(stmt_getdoc.execute()){
					if((rs = stmt_getdoc.getResultSet()).next())
						result = getDocument(rs);
					rs.close();
				}
			}
			else{
				if(stmt_getlastdoc.execute()){
					if((rs = stmt_getlastdoc.getResultSet()).next())
						result = getDocument(rs);
					rs.close();
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
			result = null;
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public SQLDocument getDocumentByDocumentId(String documentid) {
		SQLDocument result = null;

		access.lock();
		try
		{
			// The value goes to a LIKE comparison, so _ or % in it match any character(s); the
			// first matching row in id order is returned.
			stmt_getdocbyinvoicenumber.setString(1, documentid);
			if(stmt_getdocbyinvoicenumber.execute()){
				ResultSet rs;
				if((rs = stmt_getdocbyinvoicenumber.getResultSet()).next())
					result = getDocument(rs);
				rs.close();
			}
		}
		catch (SQLException e) {
			LOG.error(e);
			result = null;
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public boolean setPendingDocumentsDeleted()
	{
		boolean result = false;

		access.lock();
		try
		{
			// Soft-deletes all unfinished documents; makeDocumentGetQuery filters them out, so
			// they disappear from the pending lists without losing their rows.
			stmt.execute("UPDATE document SET deleted_at=DATETIME('now') WHERE finished_at IS NULL");
			LOG.debug("Pending documents deleted: " + stmt.getUpdateCount());
			result = true;
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Returns the last AUTOINCREMENT id recorded for the table plus 1, e.g. seq 41 gives 42. A
	 * table without a sequence row, or a failed query, gives 1.
	 */
	private int getNextAutoIncrementValue(String tablename) {
		int result = 1;
		access.lock();
		try
		{
			// find last autoinc id of the table
			stmt_getnextautoinc.setString(1, tablename);
			ResultSet rs;
			if(stmt_getnextautoinc.execute()) {
				if((rs = stmt_getnextautoinc.getResultSet()).next())
				{
					result = rs.getInt("seq") + 1;
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public int getNextDocumentAutoIncrementValue() {
		return getNextAutoIncrementValue("document");
	}

	/**
	 * Writes the sum and five VAT values with %f, which gives six decimals; a comma decimal
	 * separator from the locale is replaced, so 12.5 becomes 12.500000 in any locale. vats must
	 * hold at least five values.
	 */
	public boolean setDocumentValues(int id, double rt, double[] vats)
	{
		String field = String.format("value_sum=%s",
				String.format("%f", rt).replace(",", "."));
		for (int i = 0; i < 5; i++)
			field += String.format(", %s=%s",
					vatfield[i],
					String.format("%f", vats[i]).replace(",", "."));
		return updateDocument(id, field);
	}

	/**
	 * All undeleted documents of one fiscal day, finished or not, in id order.
	 */
	public ArrayList<SQLDocument> getDailyDocuments(int fiscalday) {
		return getDocumentList(String.format("fiscalday=%d", fiscalday));
	}

	// dictionary functions
	public boolean setDictionaryValue(String name, String value) {
		// Upserts by name: the first row with that name gets the new value, otherwise a row is
		// inserted. id 0 means not found, since AUTOINCREMENT ids start at 1.
		boolean result = false;
		int id = 0;
		access.lock();
		try {
			ResultSet rs;

			// find name in dictionary
			stmt_dicgetvalue.setString(1, name);
			if (stmt_dicgetvalue.execute())
				if ((rs = stmt_dicgetvalue.getResultSet()) != null && rs.next())
					id = rs.getInt("id");

			// if exists, then set new value
			if (id != 0) {
				stmt_dicsetvalue.setString(1, value);
				stmt_dicsetvalue.setInt(2, id);
				stmt_dicsetvalue.executeUpdate();
			} else // other case insert to table
			{
				stmt_dicinsertvalue.setString(1, name);
				stmt_dicinsertvalue.setString(2, value);
				stmt_dicinsertvalue.executeUpdate();
			}
			result = true;
		} catch (SQLException e) {
			LOG.error(e);
		} finally {
			access.unlock();
		}

		return result;
	}

	/**
	 * Value of the first row with that name, or null when none exists or the query fails.
	 */
	public String getDictionaryValue(String name)
	{
		String result = null;
		access.lock();
		try {
			stmt_dicgetvalue.setString(1, name);
			ResultSet rs;
			if(stmt_dicgetvalue.execute())
				if ((rs = stmt_dicgetvalue.getResultSet()) != null && rs.next())
					result = rs.getString("value");
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Returns names starting with namelike in name order, or all names when it is null or empty. %
	 * and _ inside namelike still act as LIKE wildcards.
	 */
	public ArrayList<String> getDictionaryNames(String namelike) {
		ArrayList<String> result = null;
		access.lock();
		try {
			if(stmt.execute(String.format("SELECT name FROM dictionary%s ORDER BY name",
							namelike!=null && !namelike.isEmpty()?String.format(" WHERE name LIKE '%s%%'",
									escapeSql(namelike)):""))) {
				ResultSet rs = stmt.getResultSet();
				// With no matching names the result stays null instead of an empty list.
				if (rs != null && rs.next()) {
					result = new ArrayList<>();
					do {
						result.add(rs.getString("name"));
					} while (rs.next());
					rs.close();
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public boolean delDictionaryName(String name, boolean startswith)
	{
		boolean result = false;
		access.lock();
		try {
			// With startswith the name is a prefix (LIKE 'name%'), otherwise it must match
			// exactly.
			stmt.execute("DELETE FROM dictionary WHERE name"  + String.format(startswith?" LIKE '%s%%'":"='%s'", escapeSql(name)));
			result = true;
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}

		return result;
	}

	public boolean replaceDictionaryName(String startswith, String replacewith)
	{
		boolean result = false;
		access.lock();
		try {
			// replace() swaps every occurrence of the prefix text, not only the leading one: with
			// prefix a. and replacement x., the name a.b.a.c becomes x.b.x.c.
			stmt.execute(String.format("UPDATE dictionary SET name=replace(name, '%s', '%s') WHERE name LIKE '%s%%'",
					escapeSql(startswith), escapeSql(replacewith), escapeSql(startswith)));
			result = true;
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}

		return result;
	}
	// begin commit rollback
	private void Rollback(){
		// Errors are only logged; the caller goes on as after a normal rollback.
		try {
			conn.rollback();
		} catch (SQLException e) {
			LOG.error(e);
		}
	}

	/**
	 * Used to open a manual transaction and to restore auto-commit afterwards; failures are only
	 * logged.
	 */
	private void setAutoCommit(boolean autoCommit){
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			LOG.error(e);
		}
	}
	// end commit

	public boolean insertDocumentItemsAndPayments(int docid, List<Item> items, List<Payment> payments){
		// Stores all items and payments of a document in one transaction: either every row is
		// committed or, on the first error, all are rolled back and false is returned. Null lists
		// are skipped.
		boolean result = false;
		access.lock();

		try{
			setAutoCommit(false);
			if(items!=null){
				for(Item item: items){
					stmt_insertdocitem.setInt(1, docid);
					// Enums are stored as ordinals, read back with values()[n], so enum order must
					// not change.
					stmt_insertdocitem.setInt(2, item.ItemType.ordinal());
					stmt_insertdocitem.setString(3, item.Name);
					stmt_insertdocitem.setDouble(4, item.Price);
					stmt_insertdocitem.setDouble(5, item.Quantity);
					stmt_insertdocitem.setDouble(6, item.Value);
					stmt_insertdocitem.setString(7, item.QuantityUnit);
					stmt_insertdocitem.setInt(8, item.VatRate);
					stmt_insertdocitem.setInt(9, item.VatSub);
					stmt_insertdocitem.setString(10, item.ArticleNumber);
					stmt_insertdocitem.setString(11, item.ItemCode);
					stmt_insertdocitem.setInt(12, item.NtakCategory);
					stmt_insertdocitem.executeUpdate();
				}
			}

			if(payments!=null){
				for(Payment payment:payments){
					stmt_insertpayment.setInt(1, docid);
					stmt_insertpayment.setInt(2, payment.PaymentType.ordinal());
					stmt_insertpayment.setString(3, payment.PaymentName);
					stmt_insertpayment.setString(4, payment.OtherName);
					stmt_insertpayment.setDouble(5, payment.Amount);
					// A missing rate or converted amount is stored as 0.
					stmt_insertpayment.setDouble(6, payment.PaymentRate == null ? 0 : payment.PaymentRate);
					stmt_insertpayment.setDouble(7, payment.ConvertedAmount == null ? 0 : payment.ConvertedAmount);
					stmt_insertpayment.executeUpdate();
				}
			}
			conn.commit();
			result = true;
		}
		catch(SQLException e){
			Rollback();
			LOG.error(e);
		}
		finally{
			// Auto-commit is restored even after a failure, because the other methods rely on each
			// statement committing by itself.
			setAutoCommit(true);
			access.unlock();
		}
		return result;
	}

	/**
	 * Returns the id of the customer with identical fields, inserting it when new; 0 for a null
	 * customer or on error.
	 */
	public int getCustomerId(Customer customer){
		int result = 0;

		if(customer!=null){
			// Each field is tagged with its position so that shifting text between fields changes
			// the hash; a null field is formatted as the text null.
			String sha256hex = DigestUtils.sha256Hex(String.format("#0:%s#1:%s#2:%s#3:%s#4:%s#5:%s#6:%s", customer.CustomerName,
					customer.AddressZip, customer.AddressCity, customer.AddressPublicPlace,
					customer.AddressPublicPlaceType, customer.AddressHouseNumber, customer.Taxid));
			access.lock();
			try {
				stmt_getcustomer.setString(1, sha256hex);
				if(stmt_getcustomer.execute()) {
					ResultSet rs = stmt_getcustomer.getResultSet();
					if (rs != null && rs.next())
						result = rs.getInt("id");
					else {
						// The new id is predicted from sqlite_sequence before the insert; the lock
						// is held, so no other insert through this class can take that id in
						// between.
						result = getNextAutoIncrementValue("customer");
						stmt_insertcustomer.setString(1, customer.CustomerName);
						stmt_insertcustomer.setString(2, customer.AddressZip);
						stmt_insertcustomer.setString(3, customer.AddressCity);
						stmt_insertcustomer.setString(4, customer.AddressPublicPlace);
						stmt_insertcustomer.setString(5, customer.AddressPublicPlaceType);
						stmt_insertcustomer.setString(6, customer.AddressHouseNumber);
						stmt_insertcustomer.setString(7, customer.Taxid);
						stmt_insertcustomer.setString(8, sha256hex);
						stmt_insertcustomer.execute();
					}
				}
			}
			catch(SQLException e){
				LOG.error(e);
				result = 0;
			}
			finally {
				access.unlock();
			}
		}

		return result;
	}

	public ArrayList<SQLDocumentItemsSummary> getDocItemsMontlyList(int year, int month, int itemtype){
		ArrayList<SQLDocumentItemsSummary> list = null;
		access.lock();
		try {
			// Per-document item sums of one type for finished, undeleted, uncanceled sales
			// documents in a month. The range is [month-01, next month-01), so month 12 of year Y
			// ends at (Y+1)-01-01. The docitem.type condition in WHERE drops documents with no
			// item of that type.
			if(stmt.execute(String.format("SELECT strftime('%%Y-%%m-%%d', document.finished_at) AS finished, document.documentid, document.navcode, SUM(docitem.value) as sumval " +
						"FROM document " +
						"LEFT JOIN docitem ON docitem.document=document.id " +
						"WHERE document.finished_at IS NOT NULL AND document.deleted_at IS NULL AND (document.canceled=0 OR document.canceled is NULL) AND document.canceledindoc=0 AND docitem.type=%d AND document.finished_at >= '%s' AND document.finished_at < '%s' " +
						"AND document.type IN ('Receipt', 'Invoice', 'Refund', 'Void')" +
						"GROUP BY document.id " +
						"ORDER BY document.finished_at", itemtype, String.format("%04d-%02d-01", year, month), month<12?String.format("%04d-%02d-01", year, month+1):String.format("%04d-%02d-01", year+1, 1)))){
				ResultSet rs = stmt.getResultSet();
				if(rs!=null){
					list = new ArrayList<>();
					SQLDocumentItemsSummary item;
					while(rs.next()){
						item = new SQLDocumentItemsSummary();
						item.FinishDate = rs.getString("finished");
						item.DocumentId = rs.getString("documentid");
						item.Value = rs.getDouble("sumval");
						item.NavCode = rs.getString("navcode");
						list.add(item);
					}
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return list;
	}
	/**
	 * Sum of item values of one type for a fiscal day over the same document filters; SUM over no
	 * rows is NULL, and getDouble returns 0 for it.
	 */
	public double getDocItemsSummary(int fiscalday, int itemtype){
		double result = 0;
		access.lock();

		try {
			if(stmt.execute(String.format("SELECT SUM(docitem.value) as sumval " +
					"FROM document " +
					"LEFT JOIN docitem ON docitem.document=document.id " +
					"WHERE document.fiscalday=%d AND document.finished_at IS NOT NULL AND document.deleted_at IS NULL AND (document.canceled=0 or document.canceled IS NULL) " +
					" AND document.canceledindoc=0 AND docitem.type=%d AND document.type IN ('Receipt', 'Invoice', 'Refund', 'Void') ",
					fiscalday, itemtype))){
				ResultSet rs = stmt.getResultSet();
				if(rs!=null && rs.next()){
					result = rs.getDouble("sumval");
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}

		return result;
	}
	/**
	 * Same filters as getDocItemsSummary, split into one entry per VAT rate; the list is empty
	 * when nothing matches and null on error.
	 */
	public ArrayList<SQLDocItemsSummaryByVatRate> getDocItemsSummaryByVatRate(int fiscalday, int itemtype){
		ArrayList<SQLDocItemsSummaryByVatRate> list = null;
		access.lock();

		try {
			if(stmt.execute(String.format("SELECT docitem.vatrate, SUM(docitem.value) as sumval " +
					"FROM document " +
					"LEFT JOIN docitem ON docitem.document=document.id " +
					"WHERE document.fiscalday=%d AND document.finished_at IS NOT NULL AND document.deleted_at IS NULL AND (document.canceled=0 OR document.canceled IS NULL) " +
					" AND document.canceledindoc=0 AND docitem.type=%d " +
					" AND document.type IN ('Receipt', 'Invoice', 'Refund', 'Void') " +
					"GROUP BY docitem.vatrate", fiscalday, itemtype))){
				ResultSet rs = stmt.getResultSet();
				if(rs!=null){
					list = new ArrayList<>();
					SQLDocItemsSummaryByVatRate item;
					while(rs.next()){
						item = new SQLDocItemsSummaryByVatRate();
						item.VatRate = rs.getInt("vatrate");
						item.Value = rs.getDouble("sumval");
						list.add(item);
					}
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return list;
	}

	/**
	 * Queues a document for rms sending in the idle state and returns the new id; any error,
	 * including a sid that already exists, returns -1.
	 */
	public int insertRms(SQLRms rms){
		int result = 0; //-1 = failed, >0 = inserted id
		access.lock();

		try {
			stmt_insertrms.setString(1, rms.sid);
			stmt_insertrms.setInt(2, rms.document);
			stmt_insertrms.setInt(3, SQLRms.RmsStatus.rmssIdle.ordinal());
			stmt_insertrms.setInt(4, rms.type.ordinal());
			stmt_insertrms.setString(5, null);
			stmt_insertrms.executeUpdate();
			result = stmt_insertrms.getGeneratedKeys().getInt(1);
		}
		catch (SQLException e) {
			LOG.error(e);
			result = -1;
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Returns null for null or unparsable text, so a missing or malformed date in the database
	 * never throws here.
	 */
	private LocalDateTime ParseDateTime(String fieldvalue) {
		LocalDateTime result = null;
		if (fieldvalue != null) {
			try {
				result = LocalDateTime.parse(fieldvalue, localdatetimeformater);
			}
			catch (DateTimeParseException e) {
				// unparsable value gives null
			}
		}
		return result;
	}

	/**
	 * Loads an rms entry by sid together with its document's header fields, items and payments, or
	 * returns null when the sid is unknown or a query fails. All three queries run on the shared
	 * stmt in sequence, so each ResultSet is read fully before the next execute.
	 */
	public SQLRms getRmsBySid(String sid){
		SQLRms result = null;
		access.lock();

		try {
			stmt.execute(String.format("SELECT rms.id, rms.status, rms.type, rms.fail_reason, rms.sent, rms.sid, rms.document, document.opened, document.closed, document.takeaway, document.type AS doctype, " +
					"document.refdoc, document.businessday, document.value_sum " +
					"FROM rms LEFT JOIN document ON rms.document=document.id WHERE rms.sid='%s'", escapeSql(sid)));
			ResultSet rs = stmt.getResultSet();
			if(rs!=null && rs.next()){
				result = new SQLRms();
				result.id = rs.getInt("id");
				// Status and type are ordinals indexed into the enums; a stored value outside an
				// enum throws an index exception that passes to the caller after the lock is
				// released.
				result.status = SQLRms.RmsStatus.values()[rs.getInt("status")];
				result.type = SQLRms.RmsType.values()[rs.getInt("type")];
				result.fail_reason = rs.getString("fail_reason");
				result.sent = ParseDateTime(rs.getString("sent"));
				result.sid = rs.getString("sid");
				result.document = rs.getInt("document");
				result.opened = ParseDateTime(rs.getString("opened"));
				result.closed = ParseDateTime(rs.getString("closed"));
				// Read directly with getBoolean, without the 2-to-null mapping used in
				// getDocument.
				result.takeaway = rs.getBoolean("takeaway");
				result.doctype = rs.getString("doctype");
				result.refdoc = rs.getString("refdoc");
				LocalDateTime businessday;
				// businessday is stored with a time part by insertDocument; only the date part is
				// kept.
				if((businessday = ParseDateTime(rs.getString("businessday")))!=null)
					result.businessday = businessday.toLocalDate();
				result.totalamount = rs.getLong("value_sum");

				// fill items
				stmt.execute(String.format("SELECT type, name, price, quantity, value, quantityunit, vatrate, vatsub, articlenumber, itemcode, ntakcategory " +
						"FROM docitem WHERE document=%d ORDER BY id", result.document));
				// Replaces rs, which closes the rms row set; all rms fields were copied above.
				rs = stmt.getResultSet();
				if(rs!=null){
					result.items = new ArrayList<>();
					Item item;
					while(rs.next()){
						item = new Item();
						item.ItemType = ItemTypes.values()[rs.getInt("type")];
						item.Name = rs.getString("name");
						item.Price = rs.getDouble("price");
						item.Quantity = rs.getDouble("quantity");
						item.Value = rs.getDouble("value");
						item.QuantityUnit = rs.getString("quantityunit");
						item.VatRate = rs.getInt("vatrate");
						item.VatSub = rs.getInt("vatsub");
						item.ArticleNumber = rs.getString("articlenumber");
						item.ItemCode = rs.getString("itemcode");
						item.NtakCategory = rs.getInt("ntakcategory");
						result.items.add(item);
					}
				}

				// fill payments
				stmt.execute(String.format("SELECT type, name, othername, amount, paymentrate, convertedamount " +
						"FROM payment WHERE document=%d ORDER BY id", result.document));
				rs = stmt.getResultSet();
				if(rs!=null){
					result.payments = new ArrayList<>();
					Payment payment;
					while(rs.next()){
						payment = new Payment();
						payment.PaymentType = PaymentType.values()[rs.getInt("type")];
						payment.PaymentName = rs.getString("name");
						payment.OtherName = rs.getString("othername");
						payment.Amount = rs.getDouble("amount");
						payment.PaymentRate = rs.getDouble("paymentrate");
						payment.ConvertedAmount = rs.getDouble("convertedamount");
						result.payments.add(payment);
					}
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
			result = null;
		}
		finally {
			access.unlock();
		}
		return result;
	}

	public List<String> getRmsToSend(){
		List<String> result = null;
		access.lock();

		try {
			// Every entry whose status ordinal is below rmssSendFailNoRetry counts as still to
			// send, so the SQLRms.RmsStatus order decides which states are retried. Oldest first.
			stmt.execute(String.format("SELECT sid FROM rms WHERE status < %d ORDER BY id", SQLRms.RmsStatus.rmssSendFailNoRetry.ordinal()));
			ResultSet rs = stmt.getResultSet();
			if(rs!=null){
				result = new ArrayList<>();
				while(rs.next()){
					result.add(rs.getString("sid"));
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Sets status and reason and stamps sent with the current UTC time; callers hold the lock.
	 */
	private void _updateRmsStatus(String sid, SQLRms.RmsStatus status, String failreasion) throws SQLException {
		stmt_updatermsstatus.setInt(1, status.ordinal());
		stmt_updatermsstatus.setString(2, failreasion);
		stmt_updatermsstatus.setString(3, sid);
		stmt_updatermsstatus.executeUpdate();
	}

	public void updateRmsStatus(String sid, SQLRms.RmsStatus status, String failreasion){
		access.lock();

		try {
			_updateRmsStatus(sid, status, failreasion);
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
	}

	/**
	 * Updates all sids in one transaction; a failing sid is logged and skipped, and the others are
	 * still committed.
	 */
	public void updateRmsStatus(List<String> sids, SQLRms.RmsStatus status, String failreasion){
		access.lock();

		try {
			setAutoCommit(false);
			sids.forEach(sid -> {
				try {
					_updateRmsStatus(sid, status, failreasion);
				} catch (SQLException e) {
					LOG.error(e);
				}
			});
			conn.commit();
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			setAutoCommit(true);
			access.unlock();
		}
	}

	public void changeRmsType(String sid, SQLRms.RmsType rmstype){
		access.lock();

		try {
			stmt.execute(String.format("UPDATE rms SET type=%d WHERE sid='%s'", rmstype.ordinal(), escapeSql(sid)));
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
	}

	/**
	 * Newest undeleted document of a type with an id below documentid; null documentid uses
	 * Integer.MAX_VALUE, so any id matches.
	 */
	public SQLDocument getLastDocumentByType(String type, Integer documentid){
		SQLDocument result = null;
		access.lock();

		try {
			stmt_getlastdocbytype.setString(1, type);
			stmt_getlastdocbytype.setInt(2, documentid==null?Integer.MAX_VALUE:documentid);
			ResultSet rs;
			if (stmt_getlastdocbytype.execute()) {
				if ((rs = stmt_getlastdocbytype.getResultSet()) != null) {
					if (rs.next())
						result = getDocument(rs);
					rs.close();
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}

		return result;
	}

	public SQLDocument getLastDocumentWithBusinessDay(Integer documentid){
		SQLDocument result = null;
		access.lock();

		try {
			ResultSet rs;
			// Unlike getLastDocumentByType, this looks for ids above documentid, returning the
			// newest document with a business day after the given one.
			if (stmt.execute(makeDocumentGetQuery(documentid!=null?String.format("document.id>%d AND businessday IS NOT NULL", documentid):"businessday IS NOT NULL", "document.id DESC LIMIT 1"))) {
				if ((rs = stmt.getResultSet()) != null) {
					if (rs.next())
						result = getDocument(rs);
					rs.close();
				}
			}
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}

		return result;
	}

	/**
	 * Builds DocumentInfo entries from a document ResultSet and reads each document's ej text from
	 * its fiscal day's file at the stored byte offsets. One file stream stays open while
	 * consecutive rows share a fiscal day and is reopened when the day changes. Returns null on a
	 * database error.
	 */
	private List<DocumentInfo> getDocumentList(ResultSet rs){
		String[] values = new String[]{"SUM", "VAT_A", "VAT_B", "VAT_C", "VAT_D", "VAT_E"};
		ArrayList<DocumentInfo> doclist = null;
		if(rs!=null){
			try {
				doclist = new ArrayList<>();
				byte[] buf;
				int fiscalday = -1;
				DocumentInfo info;
				String strvalue;
				int ejstart, ejend, len;
				FileInputStream finp = null;
				while(rs.next()){
					info = new DocumentInfo();
					info.fiscalday = rs.getInt("fiscalday");
					info.type = rs.getString("type");
					info.finished = rs.getString("finished");
					info.documentid = rs.getString("documentid");
					info.navcode = rs.getString("navcode");
					for(String value:values){
						// SUM is always kept when present, VAT entries only when their text is not
						// "0.0": a row with SUM 100.0, VAT_A 0.0 and VAT_B 12.5 gets SUM and
						// VAT_B. The map stays null when every value is null.
						if((strvalue = rs.getString(value))!=null && (value.equals(values[0]) || !strvalue.equals("0.0"))){
							if(info.values==null)
								info.values = new HashMap<>();
							info.values.put(value, rs.getDouble(value));
						}
					}
					ejstart = rs.getInt("ejoffs_start");
					ejend = rs.getInt("ejoffs_end");
					// Offsets 100 and 160 read 60 bytes starting at byte 100; rows whose end is
					// not above their start get no ej text.
					if(ejstart>=0 && ejend>ejstart){
						try {
							// The reuse pays off when rows are ordered by fiscal day, as in
							// getDocumentListByFiscalDay; interleaved days reopen the file on each
							// change.
							if(fiscalday!=info.fiscalday){
								if(finp!=null)
									finp.close();
								finp = new FileInputStream(adeledrv.drv.getEJFilePath(info.fiscalday).toFile());
								fiscalday = info.fiscalday;
							}
							finp.getChannel().position(ejstart);
							buf = new byte[len=ejend-ejstart];
							// A short read leaves ej null. The bytes are decoded as CP1250 and
							// tabs are widened to eight spaces.
							if(finp.read(buf, 0, len)==len)
								info.ej = new String(buf, Charset.forName("CP1250")).replace("\t", "        ");
						}
						catch (Exception e) {
							LOG.error(e);
							// After a read failure the stream is closed and the fiscal day reset,
							// so the next row with offsets opens the file again.
							fiscalday = -1;
							if (finp != null)
								try {
									finp.close();
								}
								catch (Exception ce) {
									LOG.error(ce);
								}
							finp = null;
						}
					}

					doclist.add(info);
				}
				if (finp != null)
					try {
						finp.close();
					}
					catch (Exception e) {
						LOG.error(e);
					}
			}
			catch (SQLException e) {
				LOG.error(e);
				doclist = null;
			}
		}
		return doclist;
	}

	public List<DocumentInfo> getDocumentListByFiscalDay(int from, int to){
		access.lock();

		try{
			// Finished, undeleted, uncanceled documents with fiscal day from..to inclusive,
			// ordered by day then finish time so the ej file stream can be reused.
			stmt.execute(String.format("SELECT fiscalday, type, strftime('%%Y-%%m-%%d %%H:%%M:%%S', finished_at, 'localtime') AS finished, documentid, navcode, value_sum AS SUM, " +
					"value_vata AS VAT_A, value_vatb AS VAT_B, value_vatc AS VAT_C, value_vatd AS VAT_D, value_vate AS VAT_E, " +
					"ejoffs_start, ejoffs_end " +
					"FROM document " +
					"WHERE fiscalday>=%d AND fiscalday<=%d AND finished_at IS NOT NULL AND deleted_at IS NULL AND (canceled=0 OR canceled IS NULL) " +
					"ORDER BY fiscalday, document.finished_at", from, to));
			return getDocumentList(stmt.getResultSet());
		}
		catch (SQLException e) {
			LOG.error(e);
			return null;
		}
		finally {
			access.unlock();
		}
	}

	public List<DocumentInfo> getDocumentListByDate(Date from, Date to){
		access.lock();

		try{
			// The upper bound moves one day ahead and is compared as text: with to=D the query
			// keeps finished_at <= 'D+1', and since "D+1 00:00:00" sorts after "D+1", every time
			// on day D is included and none of D+1. finished_at holds UTC while the bounds come
			// from local dates.
			to = new Date(to.getTime() + 24 * 60 * 60 * 1000);
			stmt.execute(String.format("SELECT fiscalday, type, strftime('%%Y-%%m-%%d %%H:%%M:%%S', finished_at, 'localtime') AS finished, documentid, navcode, value_sum AS SUM, " +
					"value_vata AS VAT_A, value_vatb AS VAT_B, value_vatc AS VAT_C, value_vatd AS VAT_D, value_vate AS VAT_E, " +
					"ejoffs_start, ejoffs_end " +
					"FROM document " +
					"WHERE document.finished_at>='%s' AND document.finished_at<='%s' AND finished_at IS NOT NULL AND deleted_at IS NULL AND (canceled=0 OR canceled IS NULL) " +
					"ORDER BY document.finished_at", dateformat.format(from), dateformat.format(to)));
			return getDocumentList(stmt.getResultSet());
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return null;
	}

	/**
	 * Queues a document for receipt upload under an ap and returns the new id, or -1 on error.
	 */
	public int addToReceiptFinder(String ap, int docid){
		int result = 0; //-1 = failed, >0 = inserted id
		access.lock();
		try {
			stmt_insertreceiptfinder.setString(1, ap);
			stmt_insertreceiptfinder.setInt(2, docid);
			stmt_insertreceiptfinder.executeUpdate();
			result = stmt_insertreceiptfinder.getGeneratedKeys().getInt(1);
		}
		catch (SQLException e) {
			LOG.error(e);
			result = -1;
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Sets status and reason and stamps lastcom with local time; callers hold the lock.
	 */
	private void _updateReceiptFinder(int id, SqlReceiptUploaderStatus status, String failreason) throws SQLException {
		stmt_updatereceiptfinder.setInt(1, status.ordinal());
		stmt_updatereceiptfinder.setString(2, failreason);
		stmt_updatereceiptfinder.setInt(3, id);
		stmt_updatereceiptfinder.executeUpdate();
	}

	public void updateReceiptFinder(int id, SqlReceiptUploaderStatus status, String failreason){
		access.lock();
		try {
			_updateReceiptFinder(id, status, failreason);
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
	}

	/**
	 * Updates every listed entry in one transaction; a failing entry is logged and the others are
	 * still committed.
	 */
	public void updateReceiptFinder(List<UploadData> datalist, SqlReceiptUploaderStatus status, String failreason){
		access.lock();
		try {
			setAutoCommit(false);
			datalist.forEach(data -> {
				try {
					_updateReceiptFinder(data.getId(), status, failreason);
				}
				catch (SQLException e){
					LOG.error(e);
				}
			});
			conn.commit();
		}
		catch (SQLException e) {
			LOG.error(e);
		}
		finally {
			setAutoCommit(true);
			access.unlock();
		}
	}

	/**
	 * Maps stored document type names to upload block types; it is filled on the first call of
	 * getLastReceiptFinderDataToSend.
	 */
	static final Map<String, BlockType> RUploadTypes = new HashMap<>();
	/**
	 * Returns up to 50 pending receiptfinder entries as UploadData, newest first; a row that fails
	 * to convert is logged and left out, and any other error gives the rows built so far.
	 */
	public List<UploadData> getLastReceiptFinderDataToSend(){
		List<UploadData> result = new ArrayList<>();
		if(RUploadTypes.isEmpty()){
			RUploadTypes.put("Receipt", BlockType.RECEIPT);
			RUploadTypes.put("Invoice", BlockType.INVOICE);
			RUploadTypes.put("Refund", BlockType.REFUND);
			RUploadTypes.put("Empties", BlockType.EMPTIES);
			RUploadTypes.put("Void", BlockType.VOID);
			RUploadTypes.put("NonFiscal", BlockType.NONFISCAL);
			RUploadTypes.put("PayIn", BlockType.PAYIN);
			RUploadTypes.put("PayOut", BlockType.PAYOUT);
			RUploadTypes.put("DayOpening", BlockType.DAYOPENING);
			RUploadTypes.put("Order", BlockType.ORDER);
			RUploadTypes.put("FuelCard", BlockType.FUELCARD);
			RUploadTypes.put("FuelCardVoid", BlockType.FUELCARDVOID);
			RUploadTypes.put("HealthCard", BlockType.HEALTHCARD);
			RUploadTypes.put("HealthCardVoid", BlockType.HEALTHCARDVOID);
			RUploadTypes.put("CashReport", BlockType.CASHREPORT);
            RUploadTypes.put("CloseFiscalDay", BlockType.CLOSURE);
		}
		access.lock();
		try{
			// The query orders rows by id ascending, and each row is inserted at index 0, so ids
			// 5, 6, 7 come out as 7, 6, 5.
			ResultSet rs = stmt_getlastreceiptfinderdata.executeQuery();
			if(rs!=null){
				UploadData data;
				Date date;
				LocalDateTime localdatetime;
				BlockType blocktype;
				while(rs.next()){
					try {
						data = new UploadData();
						data.setId(rs.getInt("id"));
						data.setAp_number(rs.getString("ap"));
						// The issue date is preferred; finished_at is the fallback.
						date = rs.getDate("issuedate");
						if (date == null)
							date = rs.getDate("finished_at");
						// Converts the Date to a LocalDateTime by formatting it with
						// datetimeformat and parsing the text back.
						localdatetime = LocalDateTime.parse(SQL.getDatetimeformat().format(date), SQL.getLocaldatetimeformater());
						// With an issue date, the time is taken as local time at the system zone's
						// offset for that moment.
						data.setBlock_timestamp(localdatetime.atOffset(ZoneId.systemDefault().getRules().getOffset(localdatetime)));
						if (rs.getDate("issuedate") == null)
							// no issue date: the finish time is UTC, given at the system zone's offset
							data.setBlock_timestamp(localdatetime.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime());
						// A null documentid throws here, and the row is skipped by the catch
						// below; "A1#B7" gives receipt A1 and invoice B7.
						String[] docid = rs.getString("documentid").split("#");
						data.setReceipt_number(docid[0]);
						if (docid.length > 1)
							data.setInvoice_number(docid[1]);
						// Types missing from RUploadTypes upload as NONFISCAL.
						blocktype = RUploadTypes.get(rs.getString("type"));
						if (blocktype == null)
							blocktype = BlockType.NONFISCAL;
						data.setBlock_type(blocktype);
						data.setBlock_content(rs.getString("content"));
						data.setCustomer_name(rs.getString("customername"));
						data.setPostal_code(rs.getString("addresszip"));
						data.setCity(rs.getString("addresscity"));
						data.setStreet(rs.getString("addresspublicplace"));
						data.setStreet_type(rs.getString("addresspublicplacetype"));
						data.setHouse_number(rs.getString("addresshousenumber"));
						data.setTax_number(rs.getString("taxid"));

						result.add(0, data);
					}
					catch(Exception e){
						LOG.error(e);
					}
				}
			}
		}
		catch(Exception e){
			LOG.error(e);
		}
		finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Serializes to JSON text; a null object or a serialization error gives null, stored as a NULL
	 * column.
	 */
	private String object2JSonString(Object object) {
		String result = null;

		if (object != null) {
			try {
				result = jsonMapper.writeValueAsString(object);
			} catch (JsonProcessingException e) {
				LOG.error("Failed to serialize " + object.getClass().getSimpleName(), e);
			}
		}

		return result;
	}

	/**
	 * A null or empty string, or unparsable JSON, gives null.
	 */
	private <T> T JSonString2Object(String jsonString, Class<T> objClass) {
		T result = null;

		if (jsonString != null && !jsonString.isEmpty())
			try {
				result = jsonMapper.readValue(jsonString, objClass);
			} catch (Exception e) {
				LOG.error("Failed to deserialize JSON", e);
			}

		return result;
	}

	/**
	 * Stores a terminal answer with its transaction type and returns the new id, or -1 on error,
	 * including a referenceid that is already stored. The document column stays null until
	 * insertDocument links it.
	 */
	public int insertEFTTransaction(@NonNull EFTTransactionType eftTransactionType, @NonNull EFTTransactionAnswer eftTransactionAnswer){
		int result = 0; //-1 = failed, >0 = inserted id
		access.lock();
		try {
			stmt_insertefttransaction.setInt(1, eftTransactionAnswer.TransactionSuccess?1:0);
			stmt_insertefttransaction.setString(2, eftTransactionAnswer.ResponseCode);
			stmt_insertefttransaction.setString(3, eftTransactionAnswer.SupplementaryErrorCode);
			stmt_insertefttransaction.setString(4, eftTransactionAnswer.ResponseText);
			stmt_insertefttransaction.setString(5, eftTransactionAnswer.TerminalId);
			stmt_insertefttransaction.setString(6, eftTransactionAnswer.ReferenceId);
			stmt_insertefttransaction.setString(7, eftTransactionAnswer.CashierId);
			stmt_insertefttransaction.setString(8, eftTransactionAnswer.CardType);
			stmt_insertefttransaction.setString(9, eftTransactionAnswer.CardNumber);
			// A missing amount is stored as 0, the column default.
			stmt_insertefttransaction.setDouble(10, eftTransactionAnswer.Amount != null ? eftTransactionAnswer.Amount : 0);
			stmt_insertefttransaction.setString(11, eftTransactionAnswer.CardReadMethod != null ? eftTransactionAnswer.CardReadMethod.name() : null);
			stmt_insertefttransaction.setString(12, eftTransactionAnswer.ApprovalCode);
			stmt_insertefttransaction.setString(13, eftTransactionAnswer.AcquirerName);
			stmt_insertefttransaction.setString(14, eftTransactionAnswer.TransactionNumber);
			stmt_insertefttransaction.setString(15, eftTransactionAnswer.TransactionDateTime);
			// The receipt and closing data are stored as JSON and rebuilt with JSonString2Object
			// in getEftTransaction.
			stmt_insertefttransaction.setString(16, object2JSonString(eftTransactionAnswer.PrintedReceipt));
			stmt_insertefttransaction.setString(17, object2JSonString(eftTransactionAnswer.ClosingInformation));
			// The enum is stored by name, so renaming a constant makes older rows fail to convert
			// in getEftTransaction.
			stmt_insertefttransaction.setString(18, eftTransactionType.name());
			stmt_insertefttransaction.executeUpdate();
			result = stmt_insertefttransaction.getGeneratedKeys().getInt(1);
		} catch (SQLException e) {
			LOG.error("Failed to insert EFTTransaction", e);
			result = -1;
		} finally {
			access.unlock();
		}
		return result;
	}

	public boolean existsEftTransaction(@NonNull String transactionid) {
		// Starts as true, so a database error reports the transaction as already present.
		boolean result = true;

		access.lock();
		try {
			stmt_existsefttransaction.setString(1, transactionid);
			ResultSet rs = stmt_existsefttransaction.executeQuery();
			result = rs.next();
		} catch (SQLException e) {
			LOG.error(e);
		} finally {
			access.unlock();
		}

		return result;
	}

	/**
	 * Rebuilds the stored answer for a referenceid, or returns null when none exists or the query
	 * fails.
	 */
	public SqlEFTTransaction getEftTransaction(String transactionid) {
		SqlEFTTransaction result = null;
		access.lock();
		try {
			ResultSet rs = stmt.executeQuery(String.format("SELECT * FROM efttransaction WHERE referenceid='%s'", escapeSql(transactionid)));
			if (rs != null && rs.next()) {
				result = new SqlEFTTransaction();
				// A NULL document reads as 0, meaning the transaction is not linked to a document
				// yet.
				result.documentId = rs.getInt("document");

				result.eftTransactionAnswer = new EFTTransactionAnswer();
				result.eftTransactionAnswer.TransactionSuccess = rs.getBoolean("transactionsuccess");
				result.eftTransactionAnswer.ResponseCode = rs.getString("responsecode");
				result.eftTransactionAnswer.SupplementaryErrorCode = rs.getString("supplementaryerrorcode");
				result.eftTransactionAnswer.ResponseText = rs.getString("responsetext");
				result.eftTransactionAnswer.TerminalId = rs.getString("terminalid");
				result.eftTransactionAnswer.ReferenceId = rs.getString("referenceid");
				result.eftTransactionAnswer.CashierId = rs.getString("cashierid");
				result.eftTransactionAnswer.CardType = rs.getString("cardtype");
				result.eftTransactionAnswer.CardNumber = rs.getString("cardnumber");
				result.eftTransactionAnswer.Amount = rs.getDouble("amount");

				String cardreadmethod = rs.getString("cardreadmethod");
				if (cardreadmethod != null)
					try {
						// A name that is not an EFTCardReadMethod constant is logged and
						// CardReadMethod stays null; the rest of the answer is still returned.
						result.eftTransactionAnswer.CardReadMethod = EFTCardReadMethod.valueOf(rs.getString("cardreadmethod"));
					} catch (Exception e) {
						LOG.error("Failed to convert CardReadMethod from db {}", cardreadmethod, e);
					}

				result.eftTransactionAnswer.ApprovalCode = rs.getString("approvalcode");
				result.eftTransactionAnswer.AcquirerName = rs.getString("acquirername");
				result.eftTransactionAnswer.TransactionNumber = rs.getString("transactionnumber");
				result.eftTransactionAnswer.TransactionDateTime = rs.getString("transactiondatetime");

				result.eftTransactionAnswer.PrintedReceipt = JSonString2Object(rs.getString("printedreceipt"), EFTPrintedReceipt.class);
				result.eftTransactionAnswer.ClosingInformation = JSonString2Object(rs.getString("closinginformation"), EFTClosingInformation.class);

				String efttransactiontype = rs.getString("transactiontype");
				if (efttransactiontype != null) {
					try {
						result.eftTransactionType = EFTTransactionType.valueOf(efttransactiontype);
					} catch (Exception e) {
						LOG.error("Failed to convert EFTTransactionType from db {}", efttransactiontype, e);
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(e);
		} finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * All fiscal days with a closure row for the ap, in table order; an empty list when none, null
	 * on error.
	 */
	public List<Integer> getClosureDaysByAp(String ap) {
		List<Integer> result = new ArrayList<>();

		access.lock();
		try {
			stmt_getAllClosure.setString(1, ap);
			ResultSet rs = stmt_getAllClosure.executeQuery();
			while (rs.next())
				result.add(rs.getInt("fiscalday"));
		} catch (SQLException e) {
			LOG.error(e);
			result = null;
		} finally {
			access.unlock();
		}

		return result;
	}

	/**
	 * closuredate is stored as "yyyy-MM-dd HH:mm:ss" so DATE() in the period query can read it.
	 */
	public boolean insertClosure(SqlClosure closure) {
		boolean result;

		access.lock();
		try {
			stmt_insertClosure.setString(1, closure.ap);
			stmt_insertClosure.setInt(2, closure.fiscalday);
			stmt_insertClosure.setString(3, datetimeformat.format(closure.closuredate));
			stmt_insertClosure.setDouble(4, closure.value_gt);
			stmt_insertClosure.setDouble(5, closure.value_vata);
			stmt_insertClosure.setDouble(6, closure.value_vatb);
			stmt_insertClosure.setDouble(7, closure.value_vatc);
			stmt_insertClosure.setDouble(8, closure.value_vatd);
			stmt_insertClosure.setDouble(9, closure.value_vate);
			result = stmt_insertClosure.executeUpdate() > 0;
		} catch (SQLException e) {
			LOG.error(e);
			result = false;
		} finally {
			access.unlock();
		}
		return result;
	}

	/**
	 * Aggregates without GROUP BY always return one row, so the result holds five values; with no
	 * matching closures each SUM is NULL and getDouble turns it into 0, giving five zeros.
	 */
	private List<Double> fetchPeriodicVatReportResult(boolean byDate) throws SQLException {
		ResultSet rs = byDate ? stmt_getPeriodVatReportByApAndDateBetween.executeQuery() : stmt_getPeriodVatReportByApAndClosureBetween.executeQuery();
		if (rs.next()) {
			List<Double> result = new ArrayList<>();

			for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
				result.add(rs.getDouble(i + 1));

			return result;
		} else
			return null;
	}

	/**
	 * DATE(closuredate) BETWEEN compares "yyyy-MM-dd" texts, so both the from and the to day are
	 * included.
	 */
	public List<Double> getPeriodicVatByApAndDateBetween(String ap, Date from, Date to) {
		access.lock();
		try {
			stmt_getPeriodVatReportByApAndDateBetween.setString(1, ap);
			stmt_getPeriodVatReportByApAndDateBetween.setString(2, dateformat.format(from));
			stmt_getPeriodVatReportByApAndDateBetween.setString(3, dateformat.format(to));
			return fetchPeriodicVatReportResult(true);
		} catch (SQLException e) {
			LOG.error(e);
			return null;
		} finally {
			access.unlock();
		}
	}

	/**
	 * Fiscal days from and to are both included.
	 */
	public List<Double> getPeriodicVatByApAndClosureBetween(String ap, int from, int to) {
		access.lock();
		try {
			stmt_getPeriodVatReportByApAndClosureBetween.setString(1, ap);
			stmt_getPeriodVatReportByApAndClosureBetween.setInt(2, from);
			stmt_getPeriodVatReportByApAndClosureBetween.setInt(3, to);
			return fetchPeriodicVatReportResult(false);
		} catch (SQLException e) {
			LOG.error(e);
			return null;
		} finally {
			access.unlock();
		}
	}

	/**
	 * Returns the first closure row for the ap and day, or null when there is none or the query
	 * fails.
	 */
	public SqlClosure getClosureByApAndFiscalday(String ap, int fiscalday) {
		access.lock();
		try {
			stmt_getClosureByApAndFiscalday.setString(1, ap);
			stmt_getClosureByApAndFiscalday.setInt(2, fiscalday);
			ResultSet rs = stmt_getClosureByApAndFiscalday.executeQuery();
			if (!rs.next())
				return null;
			else
				return new SqlClosure(rs.getInt("id"), rs.getString("ap"), rs.getInt("fiscalday"), rs.getDate("closuredate"),
						rs.getDouble("value_gt"), rs.getDouble("value_vata"), rs.getDouble("value_vatb"), rs.getDouble("value_vatc"),
						rs.getDouble("value_vatd"), rs.getDouble("value_vate"));
		} catch (SQLException e) {
			LOG.error(e);
			return null;
		} finally {
			access.unlock();
		}
	}

	/**
	 * Removes every closure row of the ap; true also when none existed.
	 */
	public boolean delClosuresByAp(String ap) {
		access.lock();
		try {
			stmt_delClosurseByAp.setString(1, ap);
			stmt_delClosurseByAp.executeUpdate();
			return true;
		} catch (SQLException e) {
			LOG.error(e);
			return false;
		} finally {
			access.unlock();
		}
	}

	/**
	 * Gives code outside Spring's injection the instance opened by Init, or null before Init has
	 * finished.
	 */
	public static SQL getSql() {
		return sql;
	}

	/**
	 * The shared formatter used for every stored "yyyy-MM-dd HH:mm:ss" value.
	 */
	public static SimpleDateFormat getDatetimeformat() {
		return datetimeformat;
	}

	public static DateTimeFormatter getLocaldatetimeformater() {
		return localdatetimeformater;
	}

	/**
	 * A ReentrantLock, so a thread holding it may lock it again, which the nested calls such as
	 * insertDocument to setDocumentContent to updateDocument need; lock and unlock simply
	 * delegate.
	 */
	class LockWithLogging extends ReentrantLock {
		void Log(String action) {
			// Index 0 is getStackTrace, 1 is Log and 2 its caller, so index 3 is the method that
			// called Log's caller, whose class and line are logged at debug level.
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			if (stack.length >= 4)
				LOG.debug(String.format("%s from %s:%d", action, StringUtils.unqualify(stack[3].getClassName()), stack[3].getLineNumber()));
		}

		@Override
		public void lock() {
			super.lock();
		}

		@Override
		public void unlock() {
			super.unlock();
		}
	};

	 /**
	  * One cleanup step: a label for the log lines and the DELETE statement prepared in Init.
	  */
	 static class DbCleanupPhase {
		String description;
		PreparedStatement prepstmt;

		DbCleanupPhase(String description, PreparedStatement prepstmt) {
			this.description = description;
			this.prepstmt = prepstmt;
		}
	}
}
