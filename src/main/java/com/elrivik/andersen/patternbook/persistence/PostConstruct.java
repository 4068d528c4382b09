package com.elrivik.andersen.patternbook.persistence;

/**
 * <p>PostConstruct is used when you have an object that requires the injection of dependencies and special
 * initialization immediately after injection.</p>
 * <p>Within the persistence layer, when such an object is put into the ModelObjectCache and
 * shouldPostConstruct returns true, its dependencies are injected and postConstruct is called.</p>
 * <ol>
 *     <li>Implement the PostConstruct interface.</li>
 *     <li>Implement the shouldPostConstruct method. Return 'true' if the object should be injected
 *     and initialized, or 'false' if it should not.</li>
 *     <li>Implement the postConstruct method. This is where your initialization should take place.</li>
 * </ol>
 *
 */
public interface PostConstruct
{
    /**
     * Should your object be post constructed and be injected?
     *
     * @return True if you wish it to be post constructed and injected.
     */
    boolean shouldPostConstruct();

    /**
     * postConstruct runs after injection: initialization, setting flags, etc.
     */
    void postConstruct();
}
