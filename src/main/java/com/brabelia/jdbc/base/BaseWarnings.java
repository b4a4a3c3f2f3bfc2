package com.brabelia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/** A chain of warnings. */
public class BaseWarnings {
    private final BaseExceptions exceptions;
    private SQLWarning head;

    public BaseWarnings(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /** Adds a warning with the message and number of the given driver message. */
    public void add(int number) {
        SQLException e = this.exceptions.getException(number);
        this.add(new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode()));
    }

    /** Appends w to the end of the chain. */
    public void add(SQLWarning w) {
        if (this.head == null) {
            this.head = w;
        } else {
            this.head.setNextWarning(w);
        }
    }

    /** The head of the chain, or null. */
    public SQLWarning get() {
        return this.head;
    }

    public void clear() {
        this.head = null;
    }
}
