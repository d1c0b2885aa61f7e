package com.inet.sybase;

import java.sql.Savepoint;

/**
 * A savepoint of a transaction. SAVE TRAN and ROLLBACK TRAN use its name, so a savepoint set
 * without a name gets a generated one.
 */
class SybSavepoint implements Savepoint {

    private static int counter;

    private final int id;

    private final String name;

    SybSavepoint( String name ) {
        // Synchronized on the class so concurrent constructors never hand out the same id; ids
        // start at 1.
        synchronized( SybSavepoint.class ) {
            id = ++counter;
        }
        this.name = name != null ? name : "jdbc_savepoint_" + id;
    }

    public int getSavepointId() {
        return id;
    }

    public String getSavepointName() {
        return name;
    }
}
