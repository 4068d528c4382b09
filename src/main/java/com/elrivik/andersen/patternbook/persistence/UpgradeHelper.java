package com.elrivik.andersen.patternbook.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.Version;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the database upgrade process when the viewer app is upgraded.
 */
@Singleton public class UpgradeHelper
{
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _backgroundExecutor;

    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
        @Override public void run()
        {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File externalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] foldersToRemove =
                    {
                            ".library",
                            ".previews",
                            ".temp"
                    };
            for (int i = 0; i < foldersToRemove.length; i++)
            {
                File folder = _fileUtils.createFile(externalStorageDir, foldersToRemove[i]);
                if (!folder.exists() || !folder.isDirectory())
                    continue;

                // Do the removal.
                _fileUtils.recursiveDelete(folder, null);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
        @Override public void run()
        {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File externalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();

            _fileUtils.recursiveDelete(externalStorageDir, null);
            _fileUtils.recursiveDelete(cacheDir, null);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };

    public void upgradeViewer()
    {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        // Always attempt to clean up folders left by legacy viewers.
        cleanUpLegacyViewerFoliosIfNeeded();

        // Check for cleanup flag in assets.
        boolean shouldCleanUp = false;
        try
        {
            shouldCleanUp = Arrays.asList(MainApplication.getAppContext().getAssets() // Check for cleanup flag in apk assets/library
                    .list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e)
        {
            //Couldn't list the assets, don't do anything
        }

        // If the file exists and we haven't cleaned up yet, flag cleanup.
        if (shouldCleanUp)
            cleanUpAbrilFoliosIfNeeded();

        if (oldVersion.equals(currentVersion))
        {
            // Nothing has changed since last run; no need to do anything here.
        } else if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound())
        {
            // If there are no vestiges of the old app installed, don't bother.
            // If the old version is 0.0.0 but the old preferences were found, an older viewer is installed.
            // In this case it continues down to the else clause.
            setCurrentVersion();
        } else
        {
            if (oldVersion.compareTo(new Version(31, 3)) < 0) // < 31.3
            {
                // Upgrading from before 31.3 - re-register.
                _entitlementService.queueReregisterDevice();
            }
            if (oldVersion.compareTo(new Version(31, 4)) < 0) // < 31.4
            {
                // Upgrading from before 31.4 - authenticate again.
                _entitlementService.queueAuthenticate();
            }

            setCurrentVersion();
        }
    }

    public void upgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // Schema migrations, applied in order for every step past the stored schema version.
        if (oldVersion < 2)
        {
            boolean articleTableExists = tableExists(sqLiteDatabase, "article");
            boolean otherFolioPartTableExists = tableExists(sqLiteDatabase, "otherfoliopart");

            if (articleTableExists)
            {
                // Recreate the table with downloadPriority as a VARCHAR column
                sqLiteDatabase.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                sqLiteDatabase.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                sqLiteDatabase.execSQL("DROP TABLE `article`;");
                sqLiteDatabase.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (otherFolioPartTableExists)
            {

                // Recreate the table with downloadPriority as a VARCHAR column
                sqLiteDatabase.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                sqLiteDatabase.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                sqLiteDatabase.execSQL("DROP TABLE `otherfoliopart`;");
                sqLiteDatabase.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3)
        {
            boolean folioTableExists = tableExists(sqLiteDatabase, "folio");
            if (folioTableExists)
            {
                //Add the isInstantViewable and storeDescription columns
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        // Version 4
        if (oldVersion < 4)
        {
            if (tableExists(sqLiteDatabase, "article"))
                sqLiteDatabase.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");

            if (tableExists(sqLiteDatabase, "folio"))
            {
                // Add downloadEntitlementType to the folio table.
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");

                // For each folio where installedVersion > -1 (downloaded), set downloadEntitlementType to:
                // 1) If isFree is true, downloadEntitlementType should be set to "free"
                // 2) If isFree is false, downloadEntitlementType should be set to entitlementType
                sqLiteDatabase.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5)
        {
            if (tableExists(sqLiteDatabase, "folio"))
            {
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6)
        {
            if (tableExists(sqLiteDatabase, "folio"))
            {
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Set shouldPersist to true for all existing items
                sqLiteDatabase.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                sqLiteDatabase.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                sqLiteDatabase.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                sqLiteDatabase.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }
            if (tableExists(sqLiteDatabase, "article"))
            {
                sqLiteDatabase.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                // Set shouldPersist to true for all existing items
                sqLiteDatabase.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                sqLiteDatabase.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(sqLiteDatabase, "section"))
            {
                sqLiteDatabase.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                // Set shouldPersist to true for all existing items
                sqLiteDatabase.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                sqLiteDatabase.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }
            if (tableExists(sqLiteDatabase, "otherfoliopart"))
            {
                sqLiteDatabase.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                // Set shouldPersist to true for all existing items
                sqLiteDatabase.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                sqLiteDatabase.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // Check for cleanup flag in assets.
        boolean shouldCleanUp = false;
        try
        {
            shouldCleanUp = Arrays.asList(MainApplication.getAppContext().getAssets() // Check for cleanup flag in apk assets/library
                    .list("library")).contains("cleanDataOnFirstUpgrade");
        } catch (IOException e)
        {
            //Couldn't list the assets, don't do anything
        }

        if (oldVersion < 7 && shouldCleanUp)
        {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `folio`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `article`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `section`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `subscription`;");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        }
    }

    /**
     * We consider old prefences to have been found if the old entitlement ticket stored in the EntitlementPrefs file is non-null.
     *
     * @return true if old preferences were found, otherwise false.
     */
    private boolean oldPreferencesFound()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        String oldEntitlementTicket = prefs.getString("entitlementTicket", null);
        return oldEntitlementTicket != null;
    }

    private Version getOldVersion()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        String version = prefs.getString("oldViewerVersion", "0.0.0");
        return Version.fromString(version);
    }

    private void setCurrentVersion()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase sqLiteDatabase, String tableName)
    {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        if (!_sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getBoolean("cleanUpLegacyFoliosDone", false))
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
    }

    protected void cleanUpAbrilFoliosIfNeeded()
    {
        if (!_sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getBoolean("cleanUpAbrilFoliosDone", false))
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
    }
}
