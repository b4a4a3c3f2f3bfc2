package com.brabelia.jdbc.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Properties;

/** Builds the driver's exceptions from the numbered messages in BaseExceptions.properties. */
public class BaseExceptions {
    private final Properties messages = new Properties();

    public BaseExceptions() {
        try (InputStream in = BaseExceptions.class.getResourceAsStream("BaseExceptions.properties")) {
            this.messages.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An SQLException (SQLState HY000) with the message and error code of the given number. */
    public SQLException getException(int number) {
        String message = this.messages.getProperty(Integer.toString(number),
                "Message " + number + " is missing from BaseExceptions.properties.");
        return new SQLException(message, "HY000", number);
    }
}
