/*
 * Opens the app's SQLite database through ORMLite at schema version 7, with table config read from
 * a raw resource. Construction allows only one instance and registers the FolioPartType and
 * OperationType persisters before any DAO can use them. Tables are not created here. Upgrades go
 * to the UpgradeHelper, which is injected into a field after construction and so must be set
 * before the database is first opened.
 */
package com.elrivik.andersen.patternbook.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.persistence.datatypes.FolioPartType;
import com.elrivik.andersen.patternbook.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
    private static final String DATABASE_NAME = "com.elrivik.andersen.patternbook.db";
    /**
     * Raising this makes ORMLite call onUpgrade with the stored version as oldVersion and this
     * value as newVersion.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Counts successful constructions in the process and is never decremented after success, so a
     * later construction fails even if the first instance is gone.
     */
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper (Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // For example, the first construction moves the count from 0 to 1 and goes on. A second
        // moves it to 2, rolls it back to 1 and throws, which keeps the count right for later
        // checks.
        if(_instanceCount.incrementAndGet() != 1)
        {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. " +
                                            "Use Dagger Injection!");
        }

        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        // Tables are created on demand by PersistenceManager.createDao
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,  int oldVersion, int newVersion)
    {
        // Runs when the database is opened. If that happens before member injection,
        // _upgradeHelper is still null.
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
}
