// Stand-in for a SQLite-support library's program interface (the app's name
// for it): binds arguments of a compiled SQL program; only the members that
// db.sqlite implements.
package sqlite;

import java.io.Closeable;

public interface SqlProgram extends Closeable {

    void bindNull(int index);

    void bindBlob(int index, byte[] value);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    @Override
    void close();
}
