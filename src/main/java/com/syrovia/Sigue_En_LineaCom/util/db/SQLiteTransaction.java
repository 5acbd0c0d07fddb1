/*
 * Queues database writes as a linked chain of statement objects and then runs them in insertion
 * order inside one SQLiteDatabase transaction. The append methods each wrap their arguments in a
 * statement subclass and link it at the tail. commit walks the chain, treats an exception or a
 * result of -1 as a failed statement, and uses the flag bits to decide whether to log, ignore, or
 * throw and roll back. The same chain can also be rendered as readable SQL text for logging
 * through getRawSQL and getSQL. A database must be set before commit runs.
 */
package com.syrovia.Sigue_En_LineaCom.util.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syrovia.Sigue_En_LineaCom.util.AsyncTask;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

public class SQLiteTransaction {

  private SQLiteDatabase db;

  /**
   * The flags are separate bits and can be OR-ed together. For example, FLAG_SILENT |
   * FLAG_RUN_ON_BACKGROUND is 5.
   */
  public static final int FLAG_SILENT             = 1,
                          FLAG_ROLLBACK_ON_ERROR  = 2,
                          FLAG_RUN_ON_BACKGROUND  = 4,
                          FLAGS_DEFAULT           = FLAG_ROLLBACK_ON_ERROR;

  public SQLiteTransaction() {}

  public SQLiteTransaction(SQLiteDatabase db) {
    this();
    setSQLiteDatabase(db);
  }

  public final void setSQLiteDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * The reference is kept after closing, so a later commit on this object would use a closed
   * database.
   */
  public final void closeSQLiteDatabase() {
    if(db != null) {
      db.close();
    }
  }

  /**
   * firstStatement heads the chain and lastStatement is its tail; both stay null until the first
   * append.
   */
  private SimplifiedSQLiteStatement firstStatement = null,
                                    lastStatement;

  private final SQLiteTransaction appendStatement(SimplifiedSQLiteStatement q) {
    if(firstStatement == null) {
      lastStatement = firstStatement = q;
    } else {
      // Links q after the current tail and makes it the new tail in one assignment chain.
      lastStatement = lastStatement.nextQuery = q;
    }
    return this;
  }

  public final synchronized SQLiteTransaction appendInsert(String table, String nullColumnHack, ContentValues values, boolean replaceIfPresent) {
    return appendStatement(
      new Insert(table, nullColumnHack, values, replaceIfPresent)
    );
  }

  public final synchronized SQLiteTransaction appendDelete(String table, String whereClause, String... whereArgs) {
    return appendStatement(new Delete(table, whereClause, whereArgs));
  }

  public final synchronized SQLiteTransaction appendUpdate(String table, ContentValues values, String whereClause, String... whereArgs) {
    return appendUpdate(false, table, values, null, whereClause, whereArgs);
  }

  public final synchronized SQLiteTransaction appendUpdate(boolean orInsert, String table, ContentValues values, String nullColumnHack, String whereClause, String... whereArgs) {
    return orInsert
      ? appendStatement(new UpdateOrInsert(table, nullColumnHack, values, whereClause, whereArgs))
      : appendStatement(new Update(table, values, whereClause, whereArgs));
  }

  public final synchronized SQLiteTransaction appendRawSQL(String sql, Object... bindObjects) {
    return appendStatement(new RawSQL(sql, bindObjects));
  }

  public final synchronized SQLiteTransaction appendTruncate(String table) {
    // A Delete with no where clause removes every row of the table.
    return appendStatement(new Delete(table, null, null));
  }

  public final synchronized SQLiteTransaction appendStatements(SQLiteTransaction t) {
    if(t == null) {
      throw new NullPointerException();
    }

    if(t.firstStatement == null) {
      return this;
    }

    // The other transaction's nodes are linked in as they are, not copied. The tail then jumps to
    // t's last node so later appends go after t's statements.
    SQLiteTransaction itself = appendStatement(t.firstStatement);
    lastStatement = t.lastStatement;

    return itself;
  }

  public final synchronized void commit(int flags) throws SQLiteException {
    if((flags & FLAG_RUN_ON_BACKGROUND) > 0) {
      // XOR clears the background bit, which is known to be set here, so the task's own commit
      // runs synchronously on its thread instead of scheduling again. For example, flags 6 become
      // 2.
      new AsyncTaskImpl(flags ^ FLAG_RUN_ON_BACKGROUND).execute(this);
    } else {
      final boolean SILENT  = (flags & FLAG_SILENT) > 0 ? true : false,
                    ROLLBACK_ON_ERROR = (flags & FLAG_ROLLBACK_ON_ERROR) > 0 ? true : false;

      Log.d("Transaction execution", "Begin transaction. Silent: "+SILENT+", Rollback on error: "+ROLLBACK_ON_ERROR);
      SQLiteException error = null;

      try {
        db.beginTransaction();

        SQLiteException ex;
        SimplifiedSQLiteStatement current = firstStatement;
        while (current != null) {
          ex = null;

          long res = -1;
          try {
            res = current.execute(db);
          } catch (SQLiteException sqlEx) {
            ex = sqlEx;
          }

          // A result stays -1 when execute threw, and insertOrThrow also returns -1 itself. Delete
          // and Update return row counts, so a result of 0 from them is not treated as failure.
          if (res == -1) {
            String sql = null;
            try {
              sql = current.getRawSQL();
            } catch (Exception e) {}

            SQLiteException badQueryEx = new SQLiteException("Bad query " + sql);
            if (ex != null) {
              badQueryEx.initCause(ex);
            }

            // With FLAG_SILENT, failed statements are skipped without logging or throwing, even
            // when rollback is requested. The transaction is still marked successful.
            if (!SILENT) {
              if (ROLLBACK_ON_ERROR) {
                // The outer catch records this as error, which stops the loop so the remaining
                // statements never run.
                throw badQueryEx;
              } else {
                Log.e("Transaction execution", "Exception thrown", badQueryEx);
              }
            }
          }

          current = current.nextQuery;
        }

      } catch (SQLiteException e) {
        error = e;
      } finally {
        // Skipping setTransactionSuccessful makes endTransaction roll back every statement already
        // run. Without rollback, the transaction commits whatever succeeded.
        if (error == null || !ROLLBACK_ON_ERROR) {
          db.setTransactionSuccessful();
        }

        db.endTransaction();

        if(error != null) {
          // The error is rethrown only after endTransaction, so the transaction is always closed
          // before the caller sees it.
          throw error;
        }
      }
    }
  }

  public final synchronized void commit() throws SQLiteException {
    commit(FLAGS_DEFAULT);
  }

  public final boolean isEmpty() {
    return firstStatement == null;
  }

  public final String getSQL() {
    StringBuilder sb = new StringBuilder();
    SimplifiedSQLiteStatement st = firstStatement;
    while(st != null) {
      sb.append(st.getRawSQL());
      sb.append(";");

      // Statements are joined with ";" and a newline, with no newline after the last one.
      if((st = st.nextQuery) != null) {
        sb.append('\n');
      }
    }

    return sb.toString();
  }

  /*
   *  STATIC
   */

  private static final class AsyncTaskImpl extends AsyncTask<SQLiteTransaction, Void, Void> {

    final int flags;

    AsyncTaskImpl(int flags) {
      this.flags = flags;
    }

    @Override
    protected Void doInBackground(SQLiteTransaction... t) {
      // Runs on the task's background thread and takes this transaction's lock there. Any
      // SQLiteException thrown is not caught in doInBackground.
      t[0].commit(flags);
      return null;
    }
  }

  /*
   *  STATEMENTS
   */

  private static abstract class SimplifiedSQLiteStatement {

    /**
     * The link to the next statement in the owning transaction's chain, in the order they were
     * appended.
     */
    SimplifiedSQLiteStatement nextQuery = null;

    abstract long execute(SQLiteDatabase db) throws SQLiteException;
    abstract String getRawSQL();
  }

  private static final class Insert extends SimplifiedSQLiteStatement {

    private final String table, nullColumnHack;
    private final ContentValues values;
    private final boolean replaceIfPresent;

    Insert(String table, String nullColumnHack, ContentValues values, boolean replaceIfPresent) {
      this.table = table;
      this.nullColumnHack = nullColumnHack;
      this.values = values;
      this.replaceIfPresent = replaceIfPresent;
    }

    @Override
    final long execute(SQLiteDatabase db) throws SQLiteException {
      // Replace and insert both return the new row id, and -1 in the cases they report as failure.
      return replaceIfPresent
        ? db.replaceOrThrow(table, nullColumnHack, values)
        : db.insertOrThrow(table, nullColumnHack, values);
    }

    @Override
    String getRawSQL() {
      LinkedList<String> cols = new LinkedList<String>();
      LinkedList<String> values = new LinkedList<String>();

      for(Map.Entry<String, Object> entry : this.values.valueSet()) {
        cols.add(entry.getKey());

        Object val = entry.getValue();
        // Non-numeric values are wrapped in single quotes. A null value becomes the text 'null'.
        if(!(val instanceof Number)) {
          val = "'"+val+"'";
        }

        values.add(val.toString());
      }

      // deepToString gives "[a, b]". Dropping the brackets and wrapping the rest in parentheses
      // yields "(a, b)", so name "x" and age 3 produce "INSERT INTO t (name, age) VALUES ('x', 3)"
      // in valueSet order.
      String colNames = Arrays.deepToString(cols.toArray());
      colNames = '(' + colNames.substring(1, colNames.length()-1) + ')';

      String colValues = Arrays.deepToString(values.toArray());
      colValues = '(' + colValues.substring(1, colValues.length() - 1) + ')';

      return "INSERT INTO "+ table +' '+ colNames +" VALUES "+ colValues;
    }
  }

  private static final class UpdateOrInsert extends SimplifiedSQLiteStatement {

    private final String table, nullColumnHack;
    private final ContentValues values;
    private final String whereClause;
    private final String[] whereArgs;

    UpdateOrInsert(String table, String nullColumnHack, ContentValues values, String whereClause, String[] whereArgs) {
      this.table = table;
      this.nullColumnHack = nullColumnHack;
      this.values = values;
      this.whereClause = whereClause;
      this.whereArgs = whereArgs;
    }

    @Override
    long execute(SQLiteDatabase db) throws SQLiteException {
      long ret = db.update(table, values, whereClause, whereArgs);
      // update returns the number of rows changed. Only when no row matched does it fall back to
      // an insert, whose row id becomes the result.
      if(ret == 0) {
        ret = db.insertOrThrow(table, nullColumnHack, values);
      }
      return ret;
    }

    @Override
    String getRawSQL() {
      LinkedList<String> cols = new LinkedList<String>();
      LinkedList<String> values = new LinkedList<String>();

      for(Map.Entry<String, Object> entry : this.values.valueSet()) {
        cols.add(entry.getKey());

        Object val = entry.getValue();
        if(!(val instanceof Number)) {
          val = "'"+val+"'";
        }

        values.add(val.toString());
      }

      String colNames = Arrays.deepToString(cols.toArray());
      colNames = '(' + colNames.substring(1, colNames.length()-1) + ')';

      String colValues = Arrays.deepToString(values.toArray());
      colValues = '(' + colValues.substring(1, colValues.length() - 1) + ')';

      // Builds a descriptive text rather than a statement that is executed. It appears only in
      // failure messages and getSQL.
      return "UPDATE OR INSERT INTO "+ table +' '+ colNames +" VALUES "+ colValues
                   +(whereClause!=null?" MATCHING ("+bindArguments(whereClause, whereArgs)+")":"");
    }
  }

  private static final class Delete extends SimplifiedSQLiteStatement {

    private final String table, whereClause;
    private final String[] whereArgs;

    Delete(String table, String whereClause, String[] whereArgs) {
      this.table = table;
      this.whereClause = whereClause;
      this.whereArgs = whereArgs;
    }

    @Override
    final long execute(SQLiteDatabase db) throws SQLiteException {
      return db.delete(table, whereClause, whereArgs);
    }

    @Override
    String getRawSQL() {
      return "DELETE FROM "+ table +(whereClause!=null ? " WHERE "+bindArguments(whereClause, whereArgs) : "");
    }
  }

  private static final class Update extends SimplifiedSQLiteStatement {

    private final String table;
    private final String whereClause;
    private final String[] whereArgs;
    private final ContentValues values;

    Update(String table, ContentValues values, String whereClause, String[] whereArgs) {
      this.table = table;
      this.whereClause = whereClause;
      this.whereArgs = whereArgs;
      this.values = values;
    }

    @Override
    final long execute(SQLiteDatabase db) throws SQLiteException {
      return db.update(table, values, whereClause, whereArgs);
    }

    @Override
    String getRawSQL() {
      StringBuilder vals = new StringBuilder();
      for(Map.Entry<String, Object> entry : this.values.valueSet()) {
        vals.append(entry.getKey());
        vals.append("=");

        Object val = entry.getValue();
        if(!(val instanceof Number)) {
          val = "'"+val+"'";
        }
        vals.append(val);

        vals.append(",");
      }

      // Cuts the string at the last comma to drop the trailing separator, so a=1 and b "x" give
      // "a=1,b='x'". If values are empty, lastIndexOf returns -1 and setLength throws.
      vals.setLength(vals.lastIndexOf(","));

      return "UPDATE "+table+" SET "+vals+(whereClause!=null?" WHERE "+bindArguments(whereClause, whereArgs):"");
    }
  }

  private static final class RawSQL extends SimplifiedSQLiteStatement {

    private final String sql;
    private final Object[] bindArgs;

    RawSQL(String sql, Object[] bindArgs) {
      this.sql = sql;
      this.bindArgs = bindArgs;
    }

    @Override
    final long execute(SQLiteDatabase db) throws SQLiteException {
      // An empty varargs call passes a zero-length array, which selects the overload without bind
      // arguments.
      if(bindArgs.length == 0) {
        db.execSQL(sql);
      } else {
        db.execSQL(sql, bindArgs);
      }
      // Always 0, so a raw statement counts as failed in commit only when execSQL throws.
      return 0;
    }

    @Override
    String getRawSQL() {
      return bindArguments(sql, bindArgs);
    }
  }

  /*
   *  STATIC METHODS
   */

  static final String bindArguments(String parametrizedStr, Object[] args) {
    // Replaces each '?' in order with the next argument, quoting anything that is not a Number.
    // "id=? AND n=?" with 5 and "a" gives "id=5 AND n='a'". A '?' with no matching argument
    // throws, and '?' inside a quoted literal is replaced as well.
    StringBuilder sb = new StringBuilder();

    int strlen = parametrizedStr.length(), pos = 0;
    for(int i = 0; i < strlen; i++) {
      char c = parametrizedStr.charAt(i);

      if(c == '?') {
        if(!(args[pos] instanceof Number)){ sb.append('\''); }
        sb.append(args[pos]);
        if(!(args[pos] instanceof Number)){ sb.append('\''); }
        pos++;
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }
}
