/*
 * Builds ORMLite DAOs over the helper's connection source. It creates each entity's table if
 * missing, so the helper's onCreate can stay empty. Every DAO shares the one ModelObjectCache, so
 * loaded rows map to the same injected instances.
 */
package com.elrivik.andersen.patternbook.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * PersistenceManager is injected with dependencies relevant to backing up and restoring objects to disk.
 *
 */
@Singleton
public class PersistenceManager
{
    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    ModelObjectCache _modelObjectCache;

    @Inject
    public PersistenceManager()
    {
        // Intentionally blank.
    }

    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException
    {
        ConnectionSource connectionSource = _helper.getConnectionSource();

        // Ensure that the table exists before creating the Dao.
        TableUtils.createTableIfNotExists(connectionSource, clazz);

        Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);

        // Without this, queries would build new objects that skip injection and postConstruct.
        dao.setObjectCache(_modelObjectCache);

        return dao;
    }

    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException
    {
        // Shorthand for entities whose id is a String.
        return createDao(clazz, String.class);
    }
}
