/*
 * Extends the bind adapter with the execution half of SupportSQLiteStatement, sending each call to
 * the same SQLiteStatement that was passed to the superclass.
 */
package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqlStatementWrapper extends SqlProgramBinder implements SupportSQLiteStatement {

    /**
     * Kept with its specific type because the superclass stores it only as an SQLiteProgram, which
     * has no execute methods.
     */
    private final SQLiteStatement statement;

    SqlStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public void execute() {
        statement.execute();
    }

    @Override
    public long executeInsert() {
        // Returns the new row ID, or -1 when the framework statement reports a failed insert.
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long simpleQueryForLong() {
        // Both simpleQuery methods read the first column of the first row; a query with no rows
        // throws SQLiteDoneException.
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }
}
