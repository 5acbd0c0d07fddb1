package com.syrovia.Sigue_En_LineaCom.util.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

/**
 * This class is for fast creation of tables in an SQLite database.
 * Creating a Table is as easy as subclassing Table and
 * declaring some static-final Column fields (the "columns") 
 * as well as the table name as a public static final String called _tablename:
 * <br/><pre>
 *  public static final String 	_tablename = "persons";
 *  
 *  public static final Column 
 *  col_id	= new Column("idPerson",  ColumnType.INTEGER, ColumnConstraint.PK_ASC),
 *  col_name 	= new Column("name",  ColumnType.TEXT, ColumnConstraint.NOTNULL ...OTHER CONSTRAINTS),
 *  col_last 	= new Column("last_name",  ColumnType.TEXT, ColumnConstraint.NOTNULL ...OTHER CONSTRAINTS);
 *  </pre>
 *  <br/>These fields are read through reflection, so as to produce an SQLite 
 *  table schema for creating the table in a database.
 *  <br/><br/>The schema is obtained by calling schema() or by converting an instance of 
 *  this class to a string. Column has a nice feature for making it easy to build 
 *  large SQL statements where tables may have different columns of the same name.
 *  <br/>A call to <code>col_id.qName(PersonsTable.class)</code> returns 
 *  <b>persons.idPerson</b> as String, and if an alias is needed,
 *  <code>col_id.qNameAs(PersonsTable.class,"pid")</code> returns <b>persons.idPerson AS pid</b>.
 * @see Column
 * @see Column#schema()
 * @see Column#qName(Class)
 * @see Column#qName(String)
 * @see Column#qNameAs(Class, String)
 * @see Column#qNameAs(String, String)
 * @see Column#AS(String)
 * @see Column#DEFAULT(Object)
 * 
 */
public class Table {

	private static final String TABLE_NAME = "_tablename";


	@Override
	public final String toString() {
		// Concatenating a Table instance yields its CREATE TABLE statement.
		return schema();
	}


	public final String schema() {
		return Table.schema(this.getClass());
	}


	/**
	 * Returns the table name, that is, the value of the public static field 
	 * _tablename declared in the extending class. 
	 * @param clz The table class
	 * @return The table name as declared in the extending class.
	 * @throws SQLiteSchemaException If no public String has been declared 
	 * as _tablename or it cannot be read.
	 */
	public static final String tableName (Class<? extends Table> clz) throws SQLiteSchemaException {
		try {
			// getField sees only public fields, but inherited ones are included, unlike
			// schema(Class).
			Field f = clz.getField(TABLE_NAME);
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (Exception e) {
			throw new SQLiteSchemaException ("Could not read table name: "+clz.getSimpleName(),e);
		}
	}


	/**
	 * Builds "CREATE TABLE name (col, col, ...)" from the static fields declared directly in clz.
	 * Inherited fields are not seen, so columns from a parent Table subclass are left out.
	 * getDeclaredFields guarantees no order, so the column order in the statement follows whatever
	 * order reflection returns.
	 */
	public static final String schema (Class<? extends Table> clz)  throws SQLiteSchemaException {
		try{
			StringBuilder sb = new StringBuilder();
			String tableName = "";
			Field[] fields = clz.getDeclaredFields();
			boolean firstField = true;
			for (Field f : fields) {
				// Lets private static columns and keys be read. f.get(null) only works on static
				// fields, and a non-static SchemaObject field ends up as the wrapped exception
				// below.
				f.setAccessible(true);
				// tableName stays at its initial value unless clz itself declares _tablename.
				if (f.getName().equals(TABLE_NAME)) 
					tableName = (String) f.get(null);
				else if (SchemaObject.class.isAssignableFrom(f.getType())) {
					// The comma goes before every element except the first. Example: "a INTEGER, b
					// TEXT".
					if (firstField) firstField = false;
					else sb.append(", ");
					sb.append(((SchemaObject) f.get(null)).schema());
				}
			}
			return "CREATE TABLE " + tableName + " ("+sb.toString()+")";
		}catch (Exception e){
			// Any failure, including the IllegalStateException from an incomplete ForeignKey,
			// reaches callers as SQLiteSchemaException.
			throw new SQLiteSchemaException ("Exception during table schema creation",e);
		}
	}

	static abstract class SchemaObject {


		public abstract String schema();

	}


	/** 
	 * Value types for columns: INTEGER, TEXT, REAL and BLOB.
	 */
	public static enum ColumnType {
		INTEGER, TEXT, REAL, BLOB; 
	}


	public static enum ColumnConstraint {
		PK_ASC("PRIMARY KEY ASC"),
		PK_DESC("PRIMARY KEY DESC"),
		NOTNULL("NOT NULL"),
		UNIQUE("UNIQUE");


		final String schema;


		private ColumnConstraint(String schema) {
			this.schema = schema;
		}


		public final String schema() {
			return schema;
		}

	}


	@SuppressLint("DefaultLocale")
	public static final class Column extends SchemaObject {

		public final String 			fieldName;
		/**
		 * Contains the constraints as <b>one space-separated</b> String 
		 */
		private final String			constraints;
		public final ColumnType 		type;
		public final boolean			NOTNULL;
		private String			defaultValue;


		public Column(final String field, final ColumnType type, final String constraints) {
			if (field==null || type==null || constraints==null) throw new NullPointerException();
			this.fieldName=field;
			this.type=type;

			// Leading space so schema() can join type and constraints directly. Example: "not
			// null" gives "name TEXT not null".
			this.constraints=" "+constraints;
			defaultValue = "";
			// Case-insensitive substring test, so "not null unique" sets NOTNULL to true.
			NOTNULL = constraints.toUpperCase().contains(ColumnConstraint.NOTNULL.schema);
		}


		public Column(final String field, final ColumnType type, final ColumnConstraint... constraints) {
			if (field==null || type==null || constraints==null) throw new NullPointerException();
			boolean nn=false;
			if (constraints.length>0) {
				StringBuilder sb = new StringBuilder();
				for (ColumnConstraint constr : constraints) {
					// Each constraint gets its own leading space. PK_ASC, NOTNULL gives " PRIMARY
					// KEY ASC NOT NULL".
					sb.append(" ").append(constr.schema());
					if (constr==ColumnConstraint.NOTNULL) nn=true;
				}
				this.constraints = sb.toString();
			} else this.constraints="";
			this.fieldName=field;
			this.type=type;
			defaultValue = "";
			NOTNULL = nn;
		}


		/**
		 * Returns this so it can be chained in a static initializer. A rejected value throws
		 * before defaultValue changes. A later call replaces the earlier default.
		 */
		public final Column DEFAULT (Object value) throws SQLiteSchemaException {
			StringBuilder sb = new StringBuilder(" DEFAULT ");
			switch (type) {

			case INTEGER:
				if (value instanceof Integer
						|| value instanceof Byte ||
						value instanceof Short ||
						value instanceof Long ||
						(value instanceof CharSequence) && 
						((CharSequence)value).toString().matches("^-?\\d+$")) {
					sb.append(value);
				}else
					throw new SQLiteSchemaException (
							"Column "+fieldName+" declared as "+type+" cannot have default value "+value);
				break;

			case REAL:
				if (value instanceof Double
						|| value instanceof Float ||
						(value instanceof CharSequence) && 
						((CharSequence)value).toString().matches("-?\\d+(\\.\\d+)?")) {
					sb.append(value);
				}else
					throw new SQLiteSchemaException (
							"Column "+fieldName+" declared as "+type+" cannot have default value "+value);
				break;

			case TEXT:
				if (value instanceof CharSequence) {
					// Text defaults are wrapped in single quotes, inner ones doubled. "x" gives " DEFAULT 'x'".
					sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
				}else
					throw new SQLiteSchemaException (
							"Column "+fieldName+" declared as "+type+" cannot have default value "+value);
				break;

			case BLOB:
				// BLOB values are appended as given, with no type check.
				sb.append(value);
				break;
			}

			defaultValue = sb.toString();
			return this;
		}


		public final String AS (String alias) {
			return fieldName+" AS "+alias;
		}


		@Override
		public final String schema() {
			// Example: "idPerson INTEGER PRIMARY KEY ASC DEFAULT 0".
			return fieldName+" "+type+constraints+defaultValue;
		}


		@Override
		public final String toString() {
			// Returns the bare column name, so a Column can be concatenated straight into SQL.
			return fieldName;
		}


		/**
		 * Returns the qualified name of this Column, that is, 
		 * "TABLENAME.COLUMN_NAME" which is useful when multiple 
		 * tables may have columns (therefore fields) with the same name and a query 
		 * involving more than one table is executed.
		 * @param declaringTable The table declaring this column
		 * @return The qualified name of this column
		 * @throws SQLiteSchemaException if no public Column with this column's name 
		 * is declared in the supplied table class or the table name cannot be read.
		 */
		public final String qName(Class<? extends Table> declaringTable) throws SQLiteSchemaException {
			try {
				Class<Column> col = Column.class;
				// Matches by column name among public fields, including inherited ones. The
				// IllegalArgumentException below is also wrapped as SQLiteSchemaException.
				for (Field f: declaringTable.getFields())
					if (col.isAssignableFrom(f.getType()))
						if (((Column) f.get(null)).fieldName.equals(fieldName))
							return qName(Table.tableName(declaringTable));
				throw new java.lang.IllegalArgumentException (
						"Column not declared in specified table!" );
			}catch (Exception e){
				throw new SQLiteSchemaException ("Could not find declaring table",e);}
		}

		/**
		 * Qualifies this column with the specified table name, see also qName(Class)
		 * @param table The String specifying the table
		 * @return The qualified name of this column
		 */
		public final String qName(String table) {
			return table+"."+fieldName;
		}

		/**
		 * Returns a statement like "QUALIFIED_COL_NAME AS alias". 
		 * @see #qName(Class)
		 */
		public final String qNameAs(Class<? extends Table> declaringTable, String alias) {
			return qName(declaringTable)+" AS "+alias;
		}

		/**
		 * Returns a statement like "QUALIFIED_COL_NAME AS alias".
		 * @see #qName(String)
		 */
		public final String qNameAs(String table, String alias) {
			return table+"."+fieldName+" AS "+alias;
		}

	}


	private static abstract class AbstractUnique<T> extends SchemaObject {

		private final String keyType;
		private final Column[] fields;
		private ConflictPolicy policy;


		AbstractUnique (final String keyType, final ConflictPolicy policy, final Column... fields){
			if (keyType==null) throw new NullPointerException();
			if (fields.length<1)
				throw new IllegalArgumentException("A Primary Key must reference at least one field");
			// policy may be null, which leaves out the ON CONFLICT clause.
			this.fields=fields; this.policy=policy; this.keyType=keyType;
		}


		public final T ONCONFLICT (ConflictPolicy policy) {
			if (policy==null) throw new NullPointerException();
			this.policy=policy;
			// Each subclass passes itself as T, so this cast returns the caller's own type for
			// chaining.
			return (T) this;
		}


		@Override
		public final String schema() {
			StringBuilder sb = new StringBuilder();
			boolean firstField = true;
			for (Column field : fields) {
				if (firstField) firstField = false;
				else sb.append(", ");
				sb.append(field.fieldName);
			}

			String schema = keyType+"("+sb.toString()+")";
			// Example: "UNIQUE(name, last_name) ON CONFLICT REPLACE".
			if (policy!=null) schema+=" ON CONFLICT "+policy.name();
			return schema;
		}

	}


	protected static enum ConflictPolicy {
		ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
	}


	protected static final class Unique extends AbstractUnique<Unique> {

		private static final String KEY_TYPE = "UNIQUE";


		public Unique (final ConflictPolicy policy, final Column... fields) {
			super (KEY_TYPE, policy, fields);}


		public Unique (final Column... fields) {
			super (KEY_TYPE, null, fields);	}

	}


	public static final class PrimaryKey extends AbstractUnique<PrimaryKey> {

		private static final String KEY_TYPE = "PRIMARY KEY";


		PrimaryKey (final ConflictPolicy policy,final Column... fields) {
			super (KEY_TYPE, policy, fields);}


		public PrimaryKey (final Column... fields) {
			super (KEY_TYPE, null, fields);}

	}


	public static final class TableReferencedColumn {

		public final String fieldName;
		public final Class<? extends Table> table;


		public TableReferencedColumn (final String fieldName, final Class<? extends Table> table){
			this.fieldName = fieldName;
			this.table = table;
		}

	}


	public static final class ForeignKey extends SchemaObject {

		private final 		String[] fields, referencedFields;
		private   			String referencedTable;
		private   			boolean valid;


		/**
		 * Builds an incomplete key. schema() throws until REFERENCES is called once with the same
		 * number of columns.
		 */
		public ForeignKey(final Column... fields) {
			this.fields = new String[fields.length];
			referencedFields = new String[fields.length];
			for (short i = 0; i < fields.length; i++) {
				this.fields[i] = fields[i].fieldName;
			}
			valid = false;
		}


		public ForeignKey(final Column[] fields, String referencedTable,
				final Column... referencedFields) {
			if (fields.length != referencedFields.length)
				throw new java.lang.IllegalArgumentException("Fields and "
						+ "referenced fields arrays must have the same length");
			if (referencedTable==null) throw new NullPointerException
					("Referenced table is null");
			this.fields = new String[fields.length];
			this.referencedTable = referencedTable;
			this.referencedFields = new String[referencedFields.length];
			for (short i = 0; i < fields.length; i++) {
				this.fields[i] = fields[i].fieldName;
				this.referencedFields[i] = referencedFields[i].fieldName;
			}
			valid = true;
		}


		public final ForeignKey REFERENCES(final String referencedTable,
				final Column... referencedFields) {
			// The referenced table can be set only once per key.
			if (valid)
				throw new java.lang.IllegalStateException("Foreign key already "
						+ "has referenced table and fields");
			if (referencedFields.length != this.referencedFields.length)
				throw new java.lang.IllegalArgumentException("Fields and "
						+ "referenced fields arrays must have the same length");
			if (referencedTable==null) throw new NullPointerException
					("Referenced table must not be null");
			this.referencedTable = referencedTable;
			for (short i = 0; i < referencedFields.length; i++) {
				this.referencedFields[i] = referencedFields[i].fieldName;
			}
			valid = true;
			return this;
		}


		@Override
		public final String schema() {
			if (valid) {
				StringBuilder sb = new StringBuilder();
				StringBuilder rsb = new StringBuilder();
				boolean firstField = true;
				for (short i = 0; i < fields.length; i++) {
					if (firstField)
						firstField = false;
					else {
						sb.append(", ");
						rsb.append(", ");
					}
					sb.append(fields[i]);
					rsb.append(referencedFields[i]);
				}
				// Example: "FOREIGN KEY(a, b) REFERENCES t(x, y)". Columns are paired by position.
				return "FOREIGN KEY(" + sb.toString() + ") REFERENCES "
				+ referencedTable + "(" + rsb.toString() + ")";
			}
			throw new java.lang.IllegalStateException(
					"Incomplete definition of foreign key");
		}

	}


	/**
	 * Indicative annotation class. If a field is known not to be present 
	 * in a table (e.g. because it is contained in a foreign table) annotate it 
	 * so for later checks by using this annotation.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IgnoreField {}


	/**
	 *Indicative annotation class. Mark a Column with this annotation to 
	 *inform that the column's declared table has no declaration of a column 
	 *with this column's value.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ForeignField {}


	/**
	 * Indicative annotation class. Marks a declared SQLite field that must not be null.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NotNull {}


	public static class SQLiteSchemaException extends SQLiteException {

		private static final long serialVersionUID = -910425831616852816L;


		public SQLiteSchemaException(String errorMsg, Throwable cause) {
			super(errorMsg);
			// The cause is attached through initCause, which can only be set once per instance.
			initCause(cause);
		}


		public SQLiteSchemaException(String errorMsg) {
			super(errorMsg);
		}


		public SQLiteSchemaException(Throwable cause) {
			initCause(cause);
		}


		public SQLiteSchemaException() {
		}

	}


}
