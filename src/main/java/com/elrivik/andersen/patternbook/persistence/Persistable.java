package com.elrivik.andersen.patternbook.persistence;

import java.sql.SQLException;

/**
 * Objects that can be written to and removed from the database.
 */
public interface Persistable
{
    void persist() throws SQLException;

    void unpersist() throws SQLException;
}
