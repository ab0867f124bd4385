package de.lorvatra.dataobj;

import de.lorvatra.io.Logger;
import de.lorvatra.util.HintContainer;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Active record on one table: a subclass names the table, its columns (attributes) and indices;
 * the index flagged 1 is the primary key. An instance holds one open cursor and one current row.
 * The row is kept twice: as read from the database ("original", read by getText, getInt, ...) and
 * as edited ("worked on", changed by the setters and read by getWorkedOn...). newRow starts a row
 * to insert (mode 0), a row read by nextRow or load can be updated (mode 1), a deleted row has
 * mode 2. save inserts or updates according to the mode. Errors of the database are logged; the
 * methods then return false, 0 or "".
 */
public abstract class DataObject implements EntityInfo
{
	public static final int MODE_NONE = -1;
	public static final int MODE_INSERT = 0;
	public static final int MODE_UPDATE = 1;
	public static final int MODE_DELETE = 2;

	/** Words Derby reserves; columns with such names are written as quoted upper case names. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("ADD", "ALL", "ALLOCATE", "ALTER",
		"AND", "ANY", "ARE", "AS", "ASC", "ASSERTION", "AT", "AUTHORIZATION", "AVG", "BEGIN", "BETWEEN", "BIGINT", "BIT",
		"BOOLEAN", "BOTH", "BY", "CALL", "CASCADE", "CASCADED", "CASE", "CAST", "CHAR", "CHARACTER", "CHARACTER_LENGTH",
		"CHAR_LENGTH", "CHECK", "CLOSE", "COALESCE", "COLLATE", "COLLATION", "COLUMN", "COMMIT", "CONNECT", "CONNECTION",
		"CONSTRAINT", "CONSTRAINTS", "CONTINUE", "CONVERT", "CORRESPONDING", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE",
		"CURRENT_ROLE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DEALLOCATE", "DEC", "DECIMAL",
		"DECLARE", "DEFAULT", "DEFERRABLE", "DEFERRED", "DELETE", "DESC", "DESCRIBE", "DIAGNOSTICS", "DISCONNECT",
		"DISTINCT", "DOUBLE", "DROP", "ELSE", "END", "END-EXEC", "ESCAPE", "EXCEPT", "EXCEPTION", "EXEC", "EXECUTE",
		"EXISTS", "EXPLAIN", "EXTERNAL", "FALSE", "FETCH", "FIRST", "FLOAT", "FOR", "FOREIGN", "FOUND", "FROM", "FULL",
		"FUNCTION", "GET", "GETCURRENTCONNECTION", "GLOBAL", "GO", "GOTO", "GRANT", "GROUP", "HAVING", "HOUR", "IDENTITY",
		"IMMEDIATE", "IN", "INDICATOR", "INITIALLY", "INNER", "INOUT", "INPUT", "INSENSITIVE", "INSERT", "INT", "INTEGER",
		"INTERSECT", "INTO", "IS", "ISOLATION", "JOIN", "KEY", "LAST", "LEFT", "LIKE", "LOWER", "LTRIM", "MATCH", "MAX",
		"MIN", "MINUTE", "NATIONAL", "NATURAL", "NCHAR", "NVARCHAR", "NEXT", "NO", "NONE", "NOT", "NULL", "NULLIF",
		"NUMERIC", "OF", "ON", "ONLY", "OPEN", "OPTION", "OR", "ORDER", "OUTER", "OUTPUT", "OVERLAPS", "PAD", "PARTIAL",
		"PREPARE", "PRESERVE", "PRIMARY", "PRIOR", "PRIVILEGES", "PROCEDURE", "PUBLIC", "READ", "REAL", "REFERENCES",
		"RELATIVE", "RESTRICT", "REVOKE", "RIGHT", "ROLLBACK", "ROWS", "ROW_NUMBER", "RTRIM", "SCHEMA", "SCROLL",
		"SECOND", "SELECT", "SESSION_USER", "SET", "SMALLINT", "SOME", "SPACE", "SQL", "SQLCODE", "SQLERROR", "SQLSTATE",
		"SUBSTR", "SUBSTRING", "SUM", "SYSTEM_USER", "TABLE", "TEMPORARY", "TIMEZONE_HOUR", "TIMEZONE_MINUTE", "TO",
		"TRANSACTION", "TRANSLATE", "TRANSLATION", "TRIM", "TRUE", "UNION", "UNIQUE", "UNKNOWN", "UPDATE", "UPPER",
		"USER", "USING", "VALUES", "VARCHAR", "VARYING", "VIEW", "WHENEVER", "WHERE", "WITH", "WORK", "WRITE", "XML",
		"XMLEXISTS", "XMLPARSE", "XMLQUERY", "XMLSERIALIZE", "YEAR"));

	private static ChangeLogger changeLogger;

	protected Connection connection;
	protected DataObjectConstructionDetails dataObjectConstructionDetails;

	/** The row as read from the database, keyed by upper case column name. */
	public HashMap<String, Object> original = new LinkedHashMap<String, Object>();
	/** The row as edited, keyed by upper case column name. */
	public HashMap<String, Object> workedOn = new LinkedHashMap<String, Object>();

	private int mode = MODE_NONE;
	private boolean silentUpdate;
	private boolean noLogging;
	private IdentifyTemplate identifyTemplate;
	private IdManager ownIdManager;

	private Statement queryStatement;
	private ResultSet resultSet;
	private boolean queryStatementCached;
	private final Map<String, PreparedStatement> preparedStatements = new HashMap<String, PreparedStatement>();
	private final Map<String, Integer> columnTypes = new HashMap<String, Integer>();
	private boolean metaDataOfTableRead;

	private final List<DataObject> registered = new ArrayList<DataObject>();
	private final List<DataChangeListener> listeners = new CopyOnWriteArrayList<DataChangeListener>();

	public DataObject(Connection connection)
	{
		this.connection = connection;
	}

	public DataObject(DataObjectConstructionDetails details)
	{
		this(details.getConnection());
		this.dataObjectConstructionDetails = details;
	}

	/** Uses the given description of the key instead of the one derived from the primary index. */
	public DataObject(Connection connection, IdentifyTemplate identifyTemplate)
	{
		this(connection);
		this.identifyTemplate = identifyTemplate;
	}

	/** Builds the object and loads the row with the given number as key. */
	public DataObject(Connection connection, int identifyValue)
	{
		this(connection);
		load(identifyValue);
	}

	/** Builds the object and loads the row with the given text as key. */
	public DataObject(Connection connection, String identifyValue)
	{
		this(connection);
		load(new Identifier(identifyValue));
	}

	public DataObject(DataObjectConstructionDetails details, int identifyValue)
	{
		this(details);
		load(identifyValue);
	}

	// ---------- structure

	public abstract String getTableName();

	public abstract AbstractAttribute[] getAttributes();

	public abstract Index[] getIndices();

	public ForeignKey[] getForeignKeys()
	{
		return new ForeignKey[0];
	}

	public Connection getConnection()
	{
		return connection;
	}

	/** @return the connection; an SQLException if there is none (e.g. the database is not reachable) */
	protected Connection conn() throws SQLException
	{
		if (connection == null) {
			throw new SQLException("no database connection for " + getTableName());
		}
		return connection;
	}

	/**
	 * @return the IdManager of the construction details; without one, an own IdManager on this
	 *         object's connection
	 */
	public IdManager getIdManager()
	{
		if (dataObjectConstructionDetails != null && dataObjectConstructionDetails.getIdManager() != null) {
			return dataObjectConstructionDetails.getIdManager();
		}
		if (ownIdManager == null) {
			ownIdManager = new IdManager(connection);
		}
		return ownIdManager;
	}

	public IdentifyTemplate getIdentifyTemplate()
	{
		if (identifyTemplate == null) {
			identifyTemplate = IdentifyTemplate.create(this);
		}
		return identifyTemplate;
	}

	/** @return the attribute with the given column name (case ignored), or null */
	public AbstractAttribute getAttribute(String columnName)
	{
		String name = stripQualifier(columnName);
		for (AbstractAttribute attribute : getAttributes()) {
			if (attribute.getFieldName().equalsIgnoreCase(name)) {
				return attribute;
			}
		}
		return null;
	}

	/** @return the description of the column's attribute, null if the column has no attribute */
	public String getDescription(String columnName)
	{
		AbstractAttribute attribute = getAttribute(columnName);
		return attribute == null ? null : attribute.getDescription();
	}

	/** @return the names of the primary key columns in index order */
	protected String[] getKeyFieldNames()
	{
		IdentifyTemplate template = getIdentifyTemplate();
		String[] names = new String[template.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = template.getFieldName(i);
		}
		return names;
	}

	/**
	 * Writes column names of a comma separated list the way Derby needs them: names that are
	 * reserved words are quoted in upper case, other parts stay as they are.
	 */
	public String unifyColumnName(String columnNames)
	{
		return unifyName(columnNames);
	}

	/** @see #unifyColumnName(String) */
	public static String unifyName(String columnNames)
	{
		if (columnNames == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = columnNames.split(",", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			String part = parts[i];
			String trimmed = part.trim();
			// the name is the first word; a following ASC or DESC stays
			int blank = trimmed.indexOf(' ');
			String name = blank < 0 ? trimmed : trimmed.substring(0, blank);
			String rest = blank < 0 ? "" : trimmed.substring(blank);
			String restWord = rest.trim().toUpperCase(Locale.ROOT);
			// only a bare name (maybe with ASC or DESC) is quoted, not e.g. "DISTINCT KursKb"
			if (RESERVED.contains(name.toUpperCase(Locale.ROOT))
				&& (restWord.length() == 0 || restWord.equals("ASC") || restWord.equals("DESC"))) {
				int start = part.indexOf(trimmed);
				sb.append(part, 0, start).append('"').append(name.toUpperCase(Locale.ROOT)).append('"').append(rest);
			}
			else {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private static String stripQualifier(String columnName)
	{
		String name = columnName.trim();
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(dot + 1);
		}
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
			name = name.substring(1, name.length() - 1);
		}
		return name;
	}

	protected static String key(String columnName)
	{
		return stripQualifier(columnName).toUpperCase(Locale.ROOT);
	}

	/** Reads the column types of the table from the database, so that all columns are known. */
	public void ensureMetaDataIsAvailableForAllColumns()
	{
		if (metaDataOfTableRead) {
			return;
		}
		try (Statement st = conn().createStatement();
			ResultSet rs = st.executeQuery("select * from " + getTableName() + " where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columnTypes.put(key(md.getColumnLabel(i)), md.getColumnType(i));
			}
			metaDataOfTableRead = true;
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "no meta data for " + getTableName() + ": " + e.getMessage());
		}
	}

	/** @return the java.sql.Types of the column: from the attributes, else from the database */
	protected int getColumnType(String columnName)
	{
		AbstractAttribute attribute = getAttribute(columnName);
		if (attribute != null) {
			return attribute.getType();
		}
		Integer type = columnTypes.get(key(columnName));
		if (type == null && !metaDataOfTableRead) {
			ensureMetaDataIsAvailableForAllColumns();
			type = columnTypes.get(key(columnName));
		}
		return type == null ? Types.OTHER : type.intValue();
	}

	// ---------- mode, flags, listeners, lifecycle

	/** @return 0 new row (insert), 1 stored row (update), 2 deleted, -1 no row yet */
	public int getMode()
	{
		return mode;
	}

	/** Silent updates inform no {@link DataChangeListener}, e.g. during imports. */
	public void setSilentUpdate(boolean silentUpdate)
	{
		this.silentUpdate = silentUpdate;
	}

	/** Changes of this object are not written to the change logger (e.g. when they came from it). */
	public void setNoLogging()
	{
		this.noLogging = true;
	}

	/** Sets the change log that records every insert, update and delete; null stops recording. */
	public static void setChangeLogger(ChangeLogger logger)
	{
		synchronized (DataObject.class) {
			changeLogger = logger;
		}
	}

	public void addDataChangeListener(DataChangeListener listener)
	{
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeDataChangeListener(DataChangeListener listener)
	{
		listeners.remove(listener);
	}

	/** Called for changes of data objects this object listens to; does nothing here. */
	public void dataChangePerformed(DataChangedEvent e)
	{
	}

	protected void fireDataChanged(int changeMode, int sequenceType, Identifier identifier)
	{
		if (silentUpdate || listeners.isEmpty()) {
			return;
		}
		DataChangedEvent event = new DataChangedEvent(this, getTableName(), changeMode, sequenceType, identifier);
		for (DataChangeListener listener : listeners) {
			listener.dataChangePerformed(event);
		}
	}

	private void logChange(String action, Identifier identifier, String values)
	{
		ChangeLogger logger;
		synchronized (DataObject.class) {
			logger = changeLogger;
		}
		if (logger == null || noLogging || this instanceof DoChangeLog) {
			return;
		}
		logger.log(getTableName(), identifier == null ? "" : identifier.toString(), action, values);
	}

	/** Registers a helper data object that is freed together with this one. */
	public void register(DataObject dataObject)
	{
		if (dataObject != null && dataObject != this) {
			synchronized (registered) {
				registered.add(dataObject);
			}
		}
	}

	/** Closes the query and all statements and frees the registered data objects. */
	public void free()
	{
		closeQuery();
		discardStatements();
		List<DataObject> toFree;
		synchronized (registered) {
			toFree = new ArrayList<DataObject>(registered);
			registered.clear();
		}
		for (DataObject dataObject : toFree) {
			dataObject.free();
		}
		if (ownIdManager != null) {
			ownIdManager.free();
			ownIdManager = null;
		}
		listeners.clear();
	}

	/** Closes the prepared statements kept for conditions, loads and writes. */
	public void closePreparedStatementsForWhereCondition()
	{
		synchronized (preparedStatements) {
			for (PreparedStatement ps : preparedStatements.values()) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					Logger.getInstance().debug(getClass(), e);
				}
			}
			preparedStatements.clear();
		}
	}

	/**
	 * Closes the statements kept by this object; they are prepared again when needed. Subclasses
	 * keeping own statements close them here too.
	 */
	protected void discardStatements()
	{
		closePreparedStatementsForWhereCondition();
	}

	/** Closes the statement if there is one. */
	protected static void closeIfExists(Statement statement)
	{
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
				Logger.getInstance().debug(DataObject.class, e);
			}
		}
	}

	/**
	 * To be called after an SQL error: the cursor is closed; if the connection was lost, this is
	 * logged (the owner of the connection has to build a new one).
	 */
	protected void sqlExceptionConsequences()
	{
		closeQuery();
		try {
			if (connection == null || connection.isClosed()) {
				Logger.getInstance().warn(getClass(), "connection of " + getTableName() + " is closed");
			}
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "connection of " + getTableName() + " is unusable: " + e.getMessage());
		}
	}

	/** @return the cached prepared statement for the SQL text, prepared on first use */
	protected PreparedStatement getPreparedStatement(String sql) throws SQLException
	{
		return getPreparedStatement(sql, sql);
	}

	/** @param cacheKey the statement is kept under this key (the cursor's statements apart from others) */
	private PreparedStatement getPreparedStatement(String cacheKey, String sql) throws SQLException
	{
		synchronized (preparedStatements) {
			PreparedStatement ps = preparedStatements.get(cacheKey);
			if (ps != null && ps.isClosed()) {
				ps = null;
			}
			if (ps == null) {
				ps = conn().prepareStatement(sql);
				preparedStatements.put(cacheKey, ps);
			}
			return ps;
		}
	}

	// ---------- queries

	/** Runs the query; returns false (and logs) if it fails. */
	public boolean openQuery(String sql)
	{
		try {
			openQueryThrowException(sql);
			return true;
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "query failed: " + sql + ": " + e.getMessage());
			return false;
		}
	}

	/** Runs the query and opens the cursor; the next row is read by {@link #nextRow()}. */
	public synchronized void openQueryThrowException(String sql) throws SQLException
	{
		closeQuery();
		Statement st = conn().createStatement();
		try {
			resultSet = st.executeQuery(sql);
		}
		catch (SQLException e) {
			st.close();
			throw e;
		}
		queryStatement = st;
		queryStatementCached = false;
	}

	/** Runs a query for a large result to be read once from start to end. */
	public boolean selectForStreaming(String fieldSelection)
	{
		try {
			closeQuery();
			Statement st = conn().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setFetchSize(100);
			try {
				resultSet = st.executeQuery("select " + fieldSelection + " from " + getTableName());
			}
			catch (SQLException e) {
				st.close();
				throw e;
			}
			queryStatement = st;
			queryStatementCached = false;
			return true;
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "query failed on " + getTableName() + ": " + e.getMessage());
			return false;
		}
	}

	private boolean openPrepared(String sql, List<Object> parameters)
	{
		try {
			closeQuery();
			// kept apart from the statements of load and count, which may have the same text
			PreparedStatement ps = getPreparedStatement("cursor: " + sql, sql);
			setParameters(ps, parameters);
			resultSet = ps.executeQuery();
			queryStatement = ps;
			queryStatementCached = true;
			return true;
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "query failed: " + sql + ": " + e.getMessage());
			return false;
		}
	}

	protected static void setParameters(PreparedStatement ps, List<Object> parameters) throws SQLException
	{
		for (int i = 0; i < parameters.size(); i++) {
			setParameter(ps, i + 1, parameters.get(i));
		}
	}

	protected static void setParameter(PreparedStatement ps, int index, Object value) throws SQLException
	{
		if (value == null) {
			ps.setNull(index, ps.getParameterMetaData().getParameterType(index));
		}
		else if (value instanceof java.util.Date && !(value instanceof Date) && !(value instanceof Time)
			&& !(value instanceof Timestamp)) {
			ps.setDate(index, new Date(((java.util.Date) value).getTime()));
		}
		else if (value instanceof Boolean) {
			ps.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
		}
		else if (value instanceof byte[]) {
			ps.setBytes(index, (byte[]) value);
		}
		else {
			ps.setObject(index, value);
		}
	}

	public boolean select(String fieldSelection)
	{
		return select(fieldSelection, (String) null, (String) null);
	}

	public boolean select(String fieldSelection, String whereCondition)
	{
		return select(fieldSelection, whereCondition, (String) null);
	}

	/**
	 * Opens the cursor on "select fields from table [where condition] [order by fields]". The
	 * other select forms without parameters end here. A list of fields gets the key columns it
	 * lacks, so that the rows read keep their identifier and can be saved.
	 */
	public boolean select(String fieldSelection, String whereCondition, String orderByFields)
	{
		StringBuilder sql = new StringBuilder("select ");
		sql.append(fieldSelection == null || fieldSelection.trim().length() == 0 ? "*" : unifyColumnName(withKeys(fieldSelection)));
		sql.append(" from ").append(getTableName());
		if (whereCondition != null && whereCondition.trim().length() > 0) {
			sql.append(" where ").append(whereCondition);
		}
		if (orderByFields != null && orderByFields.trim().length() > 0) {
			sql.append(" order by ").append(unifyColumnName(orderByFields));
		}
		return openQuery(sql.toString());
	}

	public boolean select(String fieldSelection, WhereCondition whereCondition)
	{
		return select(fieldSelection, whereCondition, (String) null);
	}

	public boolean select(String fieldSelection, WhereCondition whereCondition, String orderByFields)
	{
		return select(fieldSelection, whereCondition == null ? null : whereCondition.toString(), orderByFields);
	}

	public boolean select(WhereCondition whereCondition)
	{
		return select("*", whereCondition, (String) null);
	}

	public boolean select(WhereCondition whereCondition, String orderByFields)
	{
		return select("*", whereCondition, orderByFields);
	}

	/** Selects from the given table expression (e.g. joined tables) instead of the own table. */
	public boolean select(String fieldSelection, String tables, WhereCondition whereCondition, String orderByFields)
	{
		StringBuilder sql = new StringBuilder("select ").append(fieldSelection).append(" from ").append(tables);
		if (whereCondition != null && whereCondition.toString().length() > 0) {
			sql.append(" where ").append(whereCondition);
		}
		if (orderByFields != null && orderByFields.trim().length() > 0) {
			sql.append(" order by ").append(unifyColumnName(orderByFields));
		}
		return openQuery(sql.toString());
	}

	public boolean select(WhereConditionForPrepStmts whereCondition)
	{
		return select("*", whereCondition, (String) null);
	}

	public boolean select(WhereConditionForPrepStmts whereCondition, String orderByFields)
	{
		return select("*", whereCondition, orderByFields);
	}

	public boolean select(String fieldSelection, WhereConditionForPrepStmts whereCondition)
	{
		return select(fieldSelection, whereCondition, (String) null);
	}

	/** Opens the cursor with a prepared statement that is kept for the next use of the same text. */
	public boolean select(String fieldSelection, WhereConditionForPrepStmts whereCondition, String orderByFields)
	{
		return select(withKeys(fieldSelection), getTableName(), whereCondition, orderByFields);
	}

	/** The field list with the key columns it lacks added; "*", "" and "distinct ..." stay. */
	private String withKeys(String fieldSelection)
	{
		if (fieldSelection == null || fieldSelection.trim().length() == 0 || fieldSelection.contains("*")
			|| fieldSelection.trim().toLowerCase().startsWith("distinct")) {
			return fieldSelection;
		}
		StringBuilder sb = new StringBuilder(fieldSelection);
		String fields = "," + fieldSelection.replace(" ", "").toLowerCase() + ",";
		for (String keyField : getKeyFieldNames()) {
			if (!fields.contains("," + keyField.toLowerCase() + ",")) {
				sb.append(", ").append(keyField);
			}
		}
		return sb.toString();
	}

	public boolean select(String fieldSelection, String tables, WhereConditionForPrepStmts whereCondition,
		String orderByFields)
	{
		StringBuilder sql = new StringBuilder("select ");
		sql.append(fieldSelection == null || fieldSelection.trim().length() == 0 ? "*" : unifyColumnName(fieldSelection));
		sql.append(" from ").append(tables);
		List<Object> parameters = new ArrayList<Object>();
		if (whereCondition != null && whereCondition.toString().length() > 0) {
			sql.append(" where ").append(whereCondition.toString());
			parameters = whereCondition.getParameters();
		}
		if (orderByFields != null && orderByFields.trim().length() > 0) {
			sql.append(" order by ").append(unifyColumnName(orderByFields));
		}
		return openPrepared(sql.toString(), parameters);
	}

	/**
	 * Reads the next row of the open cursor into the current row (mode 1).
	 * 
	 * @return false at the end or without an open cursor
	 */
	public synchronized boolean nextRow()
	{
		if (resultSet == null) {
			return false;
		}
		try {
			if (resultSet.next()) {
				readRow(resultSet);
				return true;
			}
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "reading " + getTableName() + " failed", e);
		}
		closeQuery();
		return false;
	}

	/** Closes the open cursor; the current row stays. */
	public synchronized void closeQuery()
	{
		if (resultSet != null) {
			try {
				resultSet.close();
			}
			catch (SQLException e) {
				Logger.getInstance().debug(getClass(), e);
			}
			resultSet = null;
		}
		if (queryStatement != null && !queryStatementCached) {
			try {
				queryStatement.close();
			}
			catch (SQLException e) {
				Logger.getInstance().debug(getClass(), e);
			}
		}
		queryStatement = null;
	}

	/** Copies a row of the result set into original and worked on; mode becomes 1. */
	protected void readRow(ResultSet rs) throws SQLException
	{
		original.clear();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String k = key(md.getColumnLabel(i));
			int type = md.getColumnType(i);
			if (!columnTypes.containsKey(k)) {
				columnTypes.put(k, type);
			}
			Object value = readValue(rs, i, type);
			// joined tables may repeat a column; the first value that is not null wins
			if (!original.containsKey(k) || original.get(k) == null) {
				original.put(k, value);
			}
		}
		workedOn.clear();
		workedOn.putAll(original);
		mode = MODE_UPDATE;
	}

	private static Object readValue(ResultSet rs, int index, int type) throws SQLException
	{
		switch (type) {
		case Types.CHAR:
		case Types.NCHAR:
			String s = rs.getString(index);
			return s == null ? null : rtrim(s);
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(index);
		case Types.CLOB:
			Clob clob = rs.getClob(index);
			return clob == null ? null : clob.getSubString(1, (int) clob.length());
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.INTEGER:
			int i = rs.getInt(index);
			return rs.wasNull() ? null : Integer.valueOf(i);
		case Types.BOOLEAN:
		case Types.BIT:
			boolean b = rs.getBoolean(index);
			return rs.wasNull() ? null : Integer.valueOf(b ? 1 : 0);
		default:
			return rs.getObject(index);
		}
	}

	/** The text without its trailing blanks (the padding of a CHAR value). */
	public static String rtrim(String s)
	{
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	/** Selects, reads the first row and closes the cursor again. */
	public boolean loadFirst(WhereConditionForPrepStmts whereCondition)
	{
		return loadFirst(whereCondition, null);
	}

	/** Selects in the order of the fields, reads the first row and closes the cursor again. */
	public boolean loadFirst(WhereConditionForPrepStmts whereCondition, String orderByFields)
	{
		synchronized (this) {
			boolean found = select(whereCondition, orderByFields) && nextRow();
			closeQuery();
			return found;
		}
	}

	/** Runs a query on its own statement and tells whether it finds a row; false if it fails. */
	public boolean isQueryFindingRecords(String sql)
	{
		try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next();
		}
		catch (SQLException e) {
			Logger.getInstance().debug(getClass(), "query finds nothing: " + sql + ": " + e.getMessage());
			return false;
		}
	}

	protected static String whereText(WhereConditionForPrepStmts whereCondition)
	{
		return whereCondition == null || whereCondition.toString().length() == 0 ? "" : " where " + whereCondition;
	}

	protected int countPrepared(String sql, List<Object> parameters)
	{
		try {
			PreparedStatement ps = getPreparedStatement(sql);
			synchronized (ps) {
				setParameters(ps, parameters);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getInt(1) : 0;
				}
			}
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "counting failed: " + sql, e);
			return 0;
		}
	}

	public int getNbrOfFittingItems(WhereConditionForPrepStmts whereCondition)
	{
		return count("*", whereCondition);
	}

	/** @return the number of rows with a value in the column that fit the condition */
	public int count(String columnName, WhereConditionForPrepStmts whereCondition)
	{
		String col = columnName == null || columnName.equals("*") ? "*" : unifyColumnName(columnName);
		return countPrepared("select count(" + col + ") from " + getTableName() + whereText(whereCondition),
			whereCondition == null ? new ArrayList<Object>() : whereCondition.getParameters());
	}

	public int count(WhereConditionForPrepStmts whereCondition)
	{
		return count("*", whereCondition);
	}

	public int count(WhereCondition whereCondition)
	{
		try (Statement st = conn().createStatement();
			ResultSet rs = st.executeQuery("select count(*) from " + getTableName()
				+ (whereCondition == null || whereCondition.toString().length() == 0 ? "" : " where " + whereCondition))) {
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), "counting in " + getTableName() + " failed", e);
			return 0;
		}
	}

	/** @return the number of rows whose column equals the value */
	public int count(String columnName, String value)
	{
		return count("*", new WhereConditionForPrepStmts(columnName, value));
	}

	public int count(String columnName, int value)
	{
		return count("*", new WhereConditionForPrepStmts(columnName, value));
	}

	public int count(String columnName, Identifier value)
	{
		return count(columnName, value.getIntIdentifier());
	}

	public int count(AbstractAttribute attribute, String value)
	{
		return count(attribute.getFieldName(), value);
	}

	public int count(AbstractAttribute attribute, int value)
	{
		return count(attribute.getFieldName(), value);
	}

	/** @return true if a row has the value in the column */
	public boolean contains(String columnName, String value)
	{
		return count(columnName, value) > 0;
	}

	public boolean contains(String columnName, int value)
	{
		return count(columnName, value) > 0;
	}

	/** Compares the column with the first value of the identifier (number or text). */
	public boolean contains(String columnName, Identifier identifier)
	{
		Object value = identifier.getValue(0);
		if (value instanceof Integer) {
			return contains(columnName, ((Integer) value).intValue());
		}
		return contains(columnName, identifier.getStringIdentifier());
	}

	public boolean contains(AbstractAttribute attribute, String value)
	{
		return contains(attribute.getFieldName(), value);
	}

	public boolean contains(AbstractAttribute attribute, int value)
	{
		return contains(attribute.getFieldName(), value);
	}

	// ---------- load

	public boolean load(int identifyValue)
	{
		return load(new Identifier(identifyValue));
	}

	public boolean load(int identifyValue, String fieldSelection)
	{
		return load(new Identifier(identifyValue), fieldSelection);
	}

	public boolean load(String identifyValue)
	{
		return load(new Identifier(identifyValue));
	}

	/** Loads the row whose key was set by setIdentifier or setIdentityValue. */
	public boolean load()
	{
		return load(getIdentifier());
	}

	public boolean load(Identifier identifier)
	{
		return load(identifier, "*");
	}

	/**
	 * Reads the row with the key into the current row (mode 1); the open cursor is not touched.
	 * If there is no such row, the current row is emptied and false returned.
	 */
	public boolean load(Identifier identifier, String fieldSelection)
	{
		if (identifier == null) {
			return false;
		}
		String[] keys = getKeyFieldNames();
		// a selection of columns still reads the key, so that getIdentifier() gives the row's key
		String selection = "*".equals(fieldSelection.trim()) ? "*" : String.join(",", keys) + "," + fieldSelection;
		StringBuilder sql = new StringBuilder("select ").append(unifyColumnName(selection)).append(" from ")
			.append(getTableName()).append(" where ");
		List<Object> parameters = new ArrayList<Object>();
		appendKeyCondition(sql, parameters, keys, identifier);
		synchronized (this) {
			try {
				PreparedStatement ps = getPreparedStatement(sql.toString());
				setParameters(ps, parameters);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						readRow(rs);
						return true;
					}
				}
			}
			catch (SQLException e) {
				Logger.getInstance().error(getClass(), "loading " + identifier + " from " + getTableName() + " failed", e);
			}
			original.clear();
			workedOn.clear();
			mode = MODE_NONE;
			return false;
		}
	}

	private void appendKeyCondition(StringBuilder sql, List<Object> parameters, String[] keys, Identifier identifier)
	{
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sql.append(" and ");
			}
			sql.append(unifyColumnName(keys[i])).append(" = ?");
			parameters.add(convertForColumn(keys[i], i < identifier.size() ? identifier.getValue(i) : null));
		}
	}

	// ---------- reading the current row

	/** @return the stored value of the column (null if unknown or NULL) */
	public Object getOriginalOf(String columnName)
	{
		return original.get(key(columnName));
	}

	/** @return the edited value of the column (null if unknown or NULL) */
	public Object getWorkedOnOf(String columnName)
	{
		return workedOn.get(key(columnName));
	}

	public Object getObject(String columnName)
	{
		return getOriginalOf(columnName);
	}

	/** @return the stored text of the column, never null */
	public String getText(String columnName)
	{
		return asText(getOriginalOf(columnName));
	}

	public String getText(AbstractAttribute attribute)
	{
		return getText(attribute.getFieldName());
	}

	public String getWorkedOnText(String columnName)
	{
		return asText(getWorkedOnOf(columnName));
	}

	public String getWorkedOnText(AbstractAttribute attribute)
	{
		return getWorkedOnText(attribute.getFieldName());
	}

	/**
	 * @return the stored value in a readable form whatever the column type: dates as dd.MM.yyyy,
	 *         times as HH:mm:ss, yes/no as 1/0; binary data gives ""
	 */
	public String getTextNoMatterWhatTypeOfColumn(String columnName)
	{
		Object value = getOriginalOf(columnName);
		if (value == null || value instanceof byte[]) {
			return "";
		}
		if (value instanceof Timestamp) {
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format((Timestamp) value);
		}
		if (value instanceof Time) {
			return new SimpleDateFormat("HH:mm:ss").format((Time) value);
		}
		if (value instanceof java.util.Date) {
			return new SimpleDateFormat("dd.MM.yyyy").format((java.util.Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	private static String asText(Object value)
	{
		if (value == null) {
			return "";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof byte[]) {
			return "";
		}
		return value.toString();
	}

	/** @return the stored number as text, "" for 0 or NULL */
	public String getIntAsStringZeroSuppressed(String columnName)
	{
		int value = getInt(columnName);
		return value == 0 ? "" : String.valueOf(value);
	}

	/** @return the maximum length of a text column (from the attribute, else the database), 0 if unknown */
	public int getColumnLength(String columnName)
	{
		AbstractAttribute attribute = getAttribute(columnName);
		if (attribute instanceof AbstractTextAttribute) {
			return ((AbstractTextAttribute) attribute).getLength();
		}
		try (Statement st = conn().createStatement();
			ResultSet rs = st.executeQuery("select " + unifyColumnName(stripQualifier(columnName)) + " from " + getTableName()
				+ " where 1 = 0")) {
			return rs.getMetaData().getPrecision(1);
		}
		catch (SQLException e) {
			Logger.getInstance().warn(getClass(), "no length of " + columnName + ": " + e.getMessage());
			return 0;
		}
	}

	/** @return the stored number; 0 for NULL or text that is no number */
	public int getInt(String columnName)
	{
		return asInt(getOriginalOf(columnName));
	}

	public int getInt(AbstractAttribute attribute)
	{
		return getInt(attribute.getFieldName());
	}

	private static int asInt(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public double getDouble(String columnName)
	{
		return asDouble(getOriginalOf(columnName));
	}

	public double getDouble(AbstractAttribute attribute)
	{
		return getDouble(attribute.getFieldName());
	}

	public double getWorkedOnDouble(String columnName)
	{
		return asDouble(getWorkedOnOf(columnName));
	}

	private static double asDouble(Object value)
	{
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim().replace(',', '.'));
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** @return true for a stored value other than 0 (or a text "1", "true", "J", "Y") */
	public boolean getBoolean(String columnName)
	{
		return asBoolean(getOriginalOf(columnName));
	}

	public boolean getBoolean(AbstractAttribute attribute)
	{
		return getBoolean(attribute.getFieldName());
	}

	public boolean getWorkedOnBoolean(String columnName)
	{
		return asBoolean(getWorkedOnOf(columnName));
	}

	private static boolean asBoolean(Object value)
	{
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("J") || s.equalsIgnoreCase("Y");
		}
		return false;
	}

	/** @return the stored date, or null */
	public Date getDate(String columnName)
	{
		return asDate(getOriginalOf(columnName));
	}

	public Date getDate(AbstractAttribute attribute)
	{
		return getDate(attribute.getFieldName());
	}

	private static Date asDate(Object value)
	{
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof java.util.Date) {
			return new Date(((java.util.Date) value).getTime());
		}
		return null;
	}

	/** @return the stored binary data, or null */
	public byte[] getBytes(String columnName)
	{
		Object value = getOriginalOf(columnName);
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		if (value instanceof Blob) {
			try {
				return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
			}
			catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		return null;
	}

	// ---------- identifier

	/** @return the key of the current row (as edited, so a newly allocated key counts) */
	public Identifier getIdentifier()
	{
		String[] keys = getKeyFieldNames();
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = getWorkedOnOf(keys[i]);
			if (values[i] == null) {
				values[i] = isNumeric(getColumnType(keys[i])) ? (Object) Integer.valueOf(0) : (Object) "";
			}
		}
		return new Identifier(values);
	}

	/** @return the first key value of the current row as a number */
	public int getIdentifyValueInt()
	{
		return getIdentifier().getIntIdentifier();
	}

	/** Makes the key of this object the given one, e.g. before load() or delete(). */
	public void setIdentifier(Identifier identifier)
	{
		String[] keys = getKeyFieldNames();
		for (int i = 0; i < keys.length && i < identifier.size(); i++) {
			Object value = convertForColumn(keys[i], identifier.getValue(i));
			workedOn.put(key(keys[i]), value);
			original.put(key(keys[i]), value);
		}
	}

	/** Sets the first key column, see {@link #setIdentifier(Identifier)}. */
	public void setIdentityValue(int identifyValue)
	{
		setIdentifier(new Identifier(identifyValue));
	}

	/**
	 * Gets the next number for this table from the IdManager and sets it as key of the current row.
	 * If a row with that key exists already (rows written without the counter), the counter is
	 * raised above the highest key first.
	 */
	public Identifier allocateNewIdentifier()
	{
		String[] keys = getKeyFieldNames();
		if (keys.length == 0) {
			return null;
		}
		IdManager idManager = getIdManager();
		Identifier identifier = idManager.getNewIdentifier(getTableName());
		if (identifier == null) {
			return null;
		}
		String keyColumn = unifyColumnName(keys[0]);
		if (count(keys[0], identifier.getIntIdentifier()) > 0) {
			try (Statement st = conn().createStatement();
				ResultSet rs = st.executeQuery("select max(" + keyColumn + ") from " + getTableName())) {
				if (rs.next()) {
					idManager.raiseCounter(getTableName(), rs.getInt(1));
					identifier = idManager.getNewIdentifier(getTableName());
				}
			}
			catch (SQLException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
		if (identifier != null) {
			workedOn.put(key(keys[0]), Integer.valueOf(identifier.getIntIdentifier()));
		}
		return identifier;
	}

	// ---------- writing the current row

	/** Starts a new row to insert: texts "", numbers 0, dates and binary data NULL. */
	public void newRow()
	{
		original.clear();
		workedOn.clear();
		for (AbstractAttribute attribute : getAttributes()) {
			workedOn.put(key(attribute.getFieldName()), defaultValue(attribute.getType()));
		}
		mode = MODE_INSERT;
	}

	/** Starts a new row and gives it the next identifier. */
	public void newRowWithNextIdentifierAllocation()
	{
		newRow();
		allocateNewIdentifier();
	}

	private static Object defaultValue(int type)
	{
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return "";
		case Types.INTEGER:
		case Types.SMALLINT:
			return Integer.valueOf(0);
		case Types.BIGINT:
			return Long.valueOf(0);
		case Types.DOUBLE:
		case Types.FLOAT:
			return Double.valueOf(0);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return BigDecimal.ZERO;
		default:
			return null;
		}
	}

	private static boolean isNumeric(int type)
	{
		return type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT || type == Types.BIGINT
			|| type == Types.DECIMAL || type == Types.NUMERIC || type == Types.DOUBLE || type == Types.FLOAT
			|| type == Types.REAL;
	}

	/** Turns a value into the Java type the column takes. */
	protected Object convertForColumn(String columnName, Object value)
	{
		if (value == null) {
			return null;
		}
		int type = getColumnType(columnName);
		switch (type) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			if (value instanceof Boolean) {
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			}
			if (value instanceof String) {
				return Integer.valueOf(asInt(value));
			}
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value;
		case Types.DECIMAL:
		case Types.NUMERIC:
			if (value instanceof BigDecimal) {
				return value;
			}
			return BigDecimal.valueOf(asDouble(value));
		case Types.DOUBLE:
		case Types.FLOAT:
			return Double.valueOf(asDouble(value));
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			String text = value.toString();
			AbstractAttribute attribute = getAttribute(columnName);
			if (attribute instanceof AbstractTextAttribute) {
				int length = ((AbstractTextAttribute) attribute).getLength();
				if (text.length() > length) {
					Logger.getInstance().debug(getClass(), "value cut to " + length + " characters for " + columnName);
					text = text.substring(0, length);
				}
			}
			return text;
		case Types.DATE:
			if (value instanceof java.util.Date && !(value instanceof Date)) {
				return new Date(((java.util.Date) value).getTime());
			}
			return value;
		case Types.TIMESTAMP:
			if (value instanceof java.util.Date && !(value instanceof Date) && !(value instanceof Time)
				&& !(value instanceof Timestamp)) {
				return new Timestamp(((java.util.Date) value).getTime());
			}
			return value;
		default:
			return value;
		}
	}

	private void set(String columnName, Object value)
	{
		workedOn.put(key(columnName), convertForColumn(columnName, value));
	}

	public void setText(String columnName, String value)
	{
		set(columnName, value);
	}

	public void setText(AbstractAttribute attribute, String value)
	{
		setText(attribute.getFieldName(), value);
	}

	public void setInt(String columnName, int value)
	{
		set(columnName, Integer.valueOf(value));
	}

	/** null writes NULL. */
	public void setInt(String columnName, Integer value)
	{
		set(columnName, value);
	}

	public void setInt(AbstractAttribute attribute, int value)
	{
		setInt(attribute.getFieldName(), value);
	}

	public void setInt(AbstractAttribute attribute, Integer value)
	{
		setInt(attribute.getFieldName(), value);
	}

	public void setDouble(String columnName, double value)
	{
		set(columnName, Double.valueOf(value));
	}

	public void setBoolean(String columnName, boolean value)
	{
		set(columnName, Integer.valueOf(value ? 1 : 0));
	}

	public void setBoolean(AbstractAttribute attribute, boolean value)
	{
		setBoolean(attribute.getFieldName(), value);
	}

	/** null writes NULL. */
	public void setDate(String columnName, java.util.Date value)
	{
		set(columnName, value == null ? null : new Date(value.getTime()));
	}

	public void setDate(AbstractAttribute attribute, java.util.Date value)
	{
		setDate(attribute.getFieldName(), value);
	}

	public void setTime(String columnName, Time value)
	{
		set(columnName, value);
	}

	public void setTimestamp(String columnName, Timestamp value)
	{
		set(columnName, value);
	}

	public void setBytes(String columnName, byte[] value)
	{
		set(columnName, value);
	}

	public void setBytes(AbstractAttribute attribute, byte[] value)
	{
		setBytes(attribute.getFieldName(), value);
	}

	/** Sets a value of any type, converted to the type of the column. */
	public void setObject(String columnName, Object value)
	{
		set(columnName, value);
	}

	/** @return true if the edited value of the column differs from the stored one */
	public boolean isModifiedColumn(String columnName)
	{
		return !sameValue(getOriginalOf(columnName), getWorkedOnOf(columnName));
	}

	private static boolean sameValue(Object a, Object b)
	{
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	/** @return the columns of the table that are written: the attributes */
	private List<String> getWritableColumns()
	{
		List<String> columns = new ArrayList<String>();
		for (AbstractAttribute attribute : getAttributes()) {
			columns.add(attribute.getFieldName());
		}
		return columns;
	}

	/** Inserts the current row; afterwards it counts as stored (mode 1). */
	public boolean insert()
	{
		// The recording date, time and user are filled where the table has them and they are empty.
		fillRecording("ErfassDat", new java.sql.Date(System.currentTimeMillis()));
		fillRecording("ErfassZeit", new java.sql.Time(System.currentTimeMillis()));
		fillRecording("ErfassAnw", System.getProperty("user.name"));
		List<String> columns = getWritableColumns();
		StringBuilder sql = new StringBuilder("insert into ").append(getTableName()).append(" (");
		StringBuilder marks = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(", ");
				marks.append(", ");
			}
			sql.append(unifyColumnName(columns.get(i)));
			marks.append('?');
			parameters.add(workedOn.get(key(columns.get(i))));
		}
		sql.append(") values (").append(marks).append(')');
		if (executeUpdate(sql.toString(), parameters, "inserting into") < 1) {
			return false;
		}
		original.clear();
		original.putAll(workedOn);
		mode = MODE_UPDATE;
		Identifier identifier = getIdentifier();
		logChange("insert", identifier, DataUtil.valuesToString(this));
		fireDataChanged(DataChangedEvent.INSERT, DataChangedEvent.SINGLE, identifier);
		return true;
	}

	private void fillRecording(String column, Object value)
	{
		if (workedOn.containsKey(key(column)) && (workedOn.get(key(column)) == null || "".equals(workedOn.get(key(column))))) {
			workedOn.put(key(column), value);
		}
	}

	/**
	 * Writes the modified columns of the stored row; true if nothing was modified, false if the
	 * row is not there (any more).
	 */
	public boolean update()
	{
		List<String> changed = new ArrayList<String>();
		for (String column : getWritableColumns()) {
			if (isModifiedColumn(column)) {
				changed.add(column);
			}
		}
		if (changed.isEmpty()) {
			return true;
		}
		StringBuilder sql = new StringBuilder("update ").append(getTableName()).append(" set ");
		List<Object> parameters = new ArrayList<Object>();
		for (int i = 0; i < changed.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(unifyColumnName(changed.get(i))).append(" = ?");
			parameters.add(workedOn.get(key(changed.get(i))));
		}
		sql.append(" where ");
		appendKeyCondition(sql, parameters, getKeyFieldNames(), getStoredIdentifier());
		if (executeUpdate(sql.toString(), parameters, "updating") < 1) {
			return false;
		}
		original.clear();
		original.putAll(workedOn);
		Identifier identifier = getIdentifier();
		logChange("update", identifier, DataUtil.valuesToString(this));
		fireDataChanged(DataChangedEvent.UPDATE, DataChangedEvent.SINGLE, identifier);
		return true;
	}

	/** @return the key of the row as stored (the key may have been edited) */
	private Identifier getStoredIdentifier()
	{
		String[] keys = getKeyFieldNames();
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = original.containsKey(key(keys[i])) ? getOriginalOf(keys[i]) : getWorkedOnOf(keys[i]);
		}
		return new Identifier(values);
	}

	/** Inserts a new row (mode 0) or updates the stored row (mode 1). */
	public boolean save()
	{
		if (mode == MODE_INSERT) {
			return insert();
		}
		if (mode == MODE_UPDATE) {
			return update();
		}
		Logger.getInstance().warn(getClass(), "save without a current row in " + getTableName());
		return false;
	}

	/** Deletes the current row (by its stored key); false if there was no such row. */
	public boolean delete()
	{
		return deleteRow(getStoredIdentifier());
	}

	/** Loads the row with the key and deletes it through delete() (the table's cascade); false if there was no such row. */
	public boolean delete(Identifier identifier)
	{
		return load(identifier) && delete();
	}

	private boolean deleteRow(Identifier identifier)
	{
		StringBuilder sql = new StringBuilder("delete from ").append(getTableName()).append(" where ");
		List<Object> parameters = new ArrayList<Object>();
		appendKeyCondition(sql, parameters, getKeyFieldNames(), identifier);
		if (executeUpdate(sql.toString(), parameters, "deleting from") < 1) {
			return false;
		}
		mode = MODE_DELETE;
		logChange("delete", identifier, "");
		fireDataChanged(DataChangedEvent.DELETE, DataChangedEvent.SINGLE, identifier);
		return true;
	}

	/**
	 * Deletes every row matching the condition, one by one (each through delete(), so subclasses'
	 * cascades run). Returns false if any delete failed.
	 */
	protected boolean deleteAll(WhereConditionForPrepStmts wc)
	{
		boolean result = true;
		synchronized (this) {
			select(wc);
			while (nextRow()) {
				result &= delete();
			}
			closeQuery();
		}
		return result;
	}

	/**
	 * Deletes all rows fitting the condition; "ALL" deletes every row of the table. The statement
	 * is recorded by the change logger as free SQL.
	 */
	public boolean deleteFreeConditioned(String whereCondition)
	{
		String sql = "delete from " + getTableName();
		if (!"ALL".equals(whereCondition)) {
			if (whereCondition == null || whereCondition.trim().length() == 0) {
				Logger.getInstance().warn(getClass(), "delete without condition refused on " + getTableName());
				return false;
			}
			sql += " where " + whereCondition;
		}
		try (Statement st = conn().createStatement()) {
			st.executeUpdate(sql);
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), sql, e);
			return false;
		}
		logChange("freeSQL", null, sql);
		fireDataChanged(DataChangedEvent.DELETE, DataChangedEvent.END_OF_SEQUENCE, null);
		return true;
	}

	public boolean deleteFreeConditioned(WhereCondition whereCondition)
	{
		return deleteFreeConditioned(whereCondition.toString());
	}

	/**
	 * A failing statement rolls back only itself: in auto-commit Derby would roll back the
	 * transaction and close the connection's open cursors, ending a caller's select loop.
	 * @return the number of rows changed, -1 after an error (logged)
	 */
	private int executeUpdate(String sql, List<Object> parameters, String what)
	{
		try {
			PreparedStatement ps = getPreparedStatement(sql);
			synchronized (ps.getConnection()) {
				boolean autoCommit = ps.getConnection().getAutoCommit();
				setParameters(ps, parameters);
				ps.getConnection().setAutoCommit(false);
				try {
					return ps.executeUpdate();
				} finally {
					ps.getConnection().setAutoCommit(autoCommit);
				}
			}
		}
		catch (SQLException e) {
			Logger.getInstance().error(getClass(), what + " " + getTableName() + " failed: " + sql, e);
			return -1;
		}
	}

	// ---------- hooks

	/** @return true if nothing hinders deleting the row with the key */
	public boolean isDeletionAllowed(Identifier identifier)
	{
		return getDeletionHindrance(identifier).isEmpty();
	}

	/** @return the reasons that forbid deleting the row with the key; empty here */
	public HintContainer getDeletionHindrance(Identifier identifier)
	{
		return new HintContainer();
	}

	/** @return true for the columns searched by {@link #getGlobalWhereCondition}: text columns */
	protected boolean isColumnToUseForGlobalSearch(String columnName)
	{
		return getAttribute(columnName) instanceof AbstractTextAttribute;
	}

	/**
	 * @return a condition finding the text (case ignored) in any column used for global search,
	 *         or-combined with the additional condition if there is one
	 */
	public String getGlobalWhereCondition(String textToFind, String additionalCondition)
	{
		String pattern = "'%" + textToFind.toUpperCase(Locale.ROOT).replace("'", "''") + "%'";
		StringBuilder sb = new StringBuilder();
		for (AbstractAttribute attribute : getAttributes()) {
			if (isColumnToUseForGlobalSearch(attribute.getFieldName())) {
				if (sb.length() > 0) {
					sb.append(" or ");
				}
				sb.append("upper(").append(unifyColumnName(attribute.getFieldName())).append(") like ").append(pattern);
			}
		}
		if (additionalCondition != null && additionalCondition.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(additionalCondition);
		}
		return sb.length() == 0 ? "1 = 0" : sb.toString();
	}

	/** @return the date as SQL expression, e.g. DATE('2024-01-31'); NULL for null */
	public String getSqlCompareString(java.util.Date date)
	{
		return sqlDate(date);
	}

	static String sqlDate(java.util.Date date)
	{
		if (date == null) {
			return "NULL";
		}
		return "DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "')";
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + getTableName() + ", mode " + mode + "]";
	}
}
