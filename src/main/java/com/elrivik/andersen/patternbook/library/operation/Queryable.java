/*
 * Lookup by stored id used by the PersistenceUtils readers, which skip null results.
 */
package com.elrivik.andersen.patternbook.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
    public T queryForId(String id) throws SQLException;
}
