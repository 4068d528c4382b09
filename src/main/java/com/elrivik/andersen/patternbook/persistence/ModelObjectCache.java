/*
 * ORMLite object cache built with weak references, so entries can be collected once nothing else
 * holds them. put caches a loaded object and, if it implements PostConstruct and asks for it,
 * injects it from the application graph and runs postConstruct. An instance already cached under
 * that class and id is skipped, so it is never set up twice. silentPut caches without injection.
 */
package com.elrivik.andersen.patternbook.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ModelObjectCache is used to cache our model objects so that the persistence layer will not
 * create multiple instances of the same object and will be able to inject dependencies into all
 * of the objects that it returns.
 *
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache()
    {
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data)
    {
        // If the object we're putting back is already in the cache
        // we don't need to re-inject dependencies or call postConstruct.
        if (get(clazz, id) != data)
        {
            // The object is cached before injection, so lookups made during postConstruct find
            // this same instance.
            super.put(clazz, id, data);

            // A different instance under an existing id replaces the cached one and is set up as
            // new.
            if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct())
            {
                applicationGraph.inject(data);
                ((PostConstruct) data).postConstruct();
            }
        }
    }

    /* silentPut caches an object without calling postConstruct or injecting the object's dependencies */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
    {
        super.put(clazz, id, data);
    }
}
