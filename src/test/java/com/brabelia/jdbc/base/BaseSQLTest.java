/*
 * Checks how BaseSQL scans SQL text. A ? marker counts only outside quoted literals, quoted or
 * bracketed identifiers and comments. The text before each marker can be read, and a marker can be
 * replaced. FOR UPDATE and FOR READ ONLY are found across comments, case and line breaks, but not
 * inside a literal. A single table is taken from the FROM clause, and the statement type is read
 * past a leading comment.
 */
package com.brabelia.jdbc.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Tests of the parameter marker and clause detection in BaseSQL. */
class BaseSQLTest {

    @Test
    void markersOutsideLiteralsIdentifiersAndCommentsOnly() {
        assertEquals(0, new BaseSQL("select 'a?' from t").getParameterCount());
        assertEquals(0, new BaseSQL("select \"a?\" from t").getParameterCount());
        assertEquals(0, new BaseSQL("select [a?] from t").getParameterCount());
        assertEquals(0, new BaseSQL("select 1 -- ?").getParameterCount());
        // The ? inside the block comment is skipped, so only the one after where counts.
        assertEquals(1, new BaseSQL("select 1 /* ? */ where a = ?").getParameterCount());
    }

    @Test
    void precedingTextAndFormatting() {
        BaseSQL sql = new BaseSQL("update t set a = ?, b = ? where c = 1");
        assertEquals("update t set a = ", sql.getStringPreceedingParameter(0));
        // The text before marker 1 starts just after marker 0, not at the start of the statement.
        assertEquals(", b = ", sql.getStringPreceedingParameter(1));
        sql.setParameter(0, "@P0");
        // Only marker 0 is replaced; the unset marker 1 stays as ?.
        assertEquals("update t set a = @P0, b = ? where c = 1", sql.getFormatted());
    }

    @Test
    void forUpdateAndForReadOnly() {
        BaseSQL update = new BaseSQL("select a from t for /* x */ UPDATE");
        assertTrue(update.hasForUpdate());
        assertFalse(update.hasForReadOnly());
        BaseSQL readOnly = new BaseSQL("select a from t for read\n only");
        assertTrue(readOnly.hasForReadOnly());
        assertFalse(readOnly.hasForUpdate());
        assertFalse(new BaseSQL("select 'for update' from t").hasForUpdate());
    }

    @Test
    void singleTable() {
        assertEquals("dbo.t", new BaseSQL("select * from dbo.t x where x.a = ?").getSingleTableFromSpecification());
        assertNull(new BaseSQL("select * from a, b").getSingleTableFromSpecification());
        // A comma list or a join both give null.
        assertNull(new BaseSQL("select * from a join b on a.id = b.id").getSingleTableFromSpecification());
    }

    @Test
    void statementType() {
        assertEquals(1, new BaseSQL("/* c */ select 1").getType());
        assertEquals(0, new BaseSQL("insert into t values (1)").getType());
    }
}
