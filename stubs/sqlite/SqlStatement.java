// Stand-in for a SQLite-support library's statement interface (the app's name
// for it): a compiled statement that inserts, updates or deletes.
package sqlite;

public interface SqlStatement extends SqlProgram {

    /** Runs an INSERT; returns the new row id, or -1 on failure. */
    long insert();

    /** Runs an UPDATE or DELETE; returns the number of rows changed. */
    int updateOrDelete();
}
