package com.brabelia.jdbc.base;

/** The driver's connection settings base. */
public abstract class BaseImplConnection {
}
