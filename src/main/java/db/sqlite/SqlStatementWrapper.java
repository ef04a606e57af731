package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import sqlite.SqlStatement;

class SqlStatementWrapper extends SqlProgramBinder implements SqlStatement {

    private final SQLiteStatement statement;

    SqlStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long insert() {
        return statement.executeInsert();
    }

    @Override
    public int updateOrDelete() {
        return statement.executeUpdateDelete();
    }
}
