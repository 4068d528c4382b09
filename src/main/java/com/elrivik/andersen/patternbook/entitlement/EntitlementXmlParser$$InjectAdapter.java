/*
 * Dagger binding that supplies EntitlementXmlParser as a singleton. attach resolves the
 * LoggingService binding and the optional members binding for BaseXmlParser. get then builds the
 * parser through its constructor and injects the superclass members. attach must run before get or
 * injectMembers, because both bindings stay null until then.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for class com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser.
 *
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> 
{
    private Binding<LoggingService> loggingService;
    private Binding<BaseXmlParser> supertype;

    public EntitlementXmlParser$$InjectAdapter()
    {
        super("com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser", "members/com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) 
    {
        loggingService = (Binding<LoggingService>)linker.requestBinding("com.elrivik.andersen.patternbook.logging.LoggingService", EntitlementXmlParser.class);
        // injectMembers binding is optional
        supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        getBindings.add(loggingService);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntitlementXmlParser get() 
    {
        // Constructor injection runs first, then members injection, so superclass fields are set
        // on an object that already holds its logging service.
        EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(EntitlementXmlParser object) 
    {
        supertype.injectMembers(object);
    }

}
