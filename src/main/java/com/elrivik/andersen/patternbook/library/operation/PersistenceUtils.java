/*
 * Turns collections and maps of content into Base64 text holding only their local storage ids, and
 * rebuilds them from an already opened ObjectInputStream by looking each id up through a
 * Queryable. Writers and readers must agree on the layout. A collection is an int count followed
 * by that many UTF ids; a map is an int size followed, for each entry, by its count, key and ids.
 * Writers log an IOException and return null, and readers drop ids the lookup cannot find. Single
 * objects use standard Java serialization instead.
 */
package com.elrivik.andersen.patternbook.library.operation;

import android.util.Base64;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{

    @Inject
    public PersistenceUtils()
    {
    }

    /**
     * Reads one collection, not a sequence; to read what writeObjectCollectionsForPersistence
     * wrote for three collections, call this three times on one stream, in the writer's order.
     */
    public <T> void readPersistedObjectCollection (
            ObjectInputStream in,
            Collection<T> collection,
            Queryable<T> queryable)
    throws IOException, SQLException
    {
        int customCount = in.readInt(); // Actual Count of Objects
        for (int j = 0; j < customCount; j++)
        {
            String id = in.readUTF();
            T element = queryable.queryForId(id);
            // A missing element is logged and skipped, so the collection can end up smaller than
            // the stored count; for a count of 3 with one unknown id, two elements are added.
            if (element != null)
            {
                collection.add(element);
            }
            else
            {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
        }
    }

    public String writeObjectCollectionsForPersistence(
            Iterable<? extends Collection<? extends Content<?>>> collections)
            throws IOException
    {
        String result = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            for (Collection<? extends Content<?>> col : collections)
            {
                // Holds the collection's monitor so that the size and the ids written come from
                // one snapshot, provided other code also locks on the collection.
                synchronized (col)
                {
                    oos.writeInt(col.size());
                    for (Content<?> part : col)
                    {
                        // writeUTF throws for an id whose encoded form exceeds 65535 bytes; that
                        // IOException is caught below and the method returns null.
                        oos.writeUTF(part.getLocalStorageId());
                    }
                }
            }

            oos.close();
            // The stream is closed first so all buffered bytes are in baos before encoding.
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            baos.close();
        }
        catch (final IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e,
                    "There was a problem serializing the collections of content");
        }

        return result;
    }

    public <T> void readPersistedObjectMap(
            ObjectInputStream in,
            Map<String, ArrayList<T>> map,
            Queryable<T> queryable)
    throws IOException, SQLException
    {
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++)
        {
            // The count is read before the key, matching the writer, which writes the count ahead
            // of the key.
            int customCount = in.readInt();
            String key = in.readUTF();
            ArrayList<T> list = new ArrayList<T>();
            for (int j = 0; j < customCount; j++)
            {
                String id = in.readUTF();
                T element = queryable.queryForId(id);
                if (element != null)
                {
                    list.add(element);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
                }
            }
            // An existing key is overwritten, and a key whose ids all failed to resolve still gets
            // an empty list.
            map.put(key, list);
        }
    }

    public String writeObjectMapForPersistence(
            Map<String, ? extends Collection<? extends Content<?>>> map)
            throws IOException
    {
        String result = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeInt(map.size());
            for (Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : map.entrySet())
            {
                Collection<? extends Content<?>> col = entry.getValue();
                synchronized (col)
                {
                    oos.writeInt(col.size());
                    oos.writeUTF(entry.getKey());

                    for (Content<?> part : col)
                    {
                        oos.writeUTF(part.getLocalStorageId());
                    }
                }
            }

            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            baos.close();
        }
        catch (final IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e,
                    "There was a problem serializing the collections of content");
        }

        return result;
    }

    /**
     * Returns null both when the stream holds a null and when the class cannot be found; both
     * cases are logged, so the result alone cannot tell them apart.
     */
    public Object readPersistedObject(ObjectInputStream in) throws IOException
    {
        Object result = null;
        try
        {
            result = in.readObject();
            if (result == null)
            {
                DpsLog.e(DpsLogCategory.DATABASE,"Read object return null");
            }
        }
        catch (final ClassNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    "ClassNotFoundException: There was a problem de-serializing the content ");
        }
        return result;
    }

    public <T> String writeObjectForPersistence(T object) throws IOException
    {
        String result = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            oos.close();
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            baos.close();
        }
        catch (final IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e,
                    "There was a problem serializing the content");
        }
        return result;
    }
}
