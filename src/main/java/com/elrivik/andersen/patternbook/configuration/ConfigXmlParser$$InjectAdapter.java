/*
 * Dagger binding that supplies ConfigXmlParser. The class has no injected fields of its own, so
 * get calls the no-argument constructor and then runs only the member injection declared by
 * BaseXmlParser. attach must run first so the supertype binding is available to injectMembers.
 */
package com.elrivik.andersen.patternbook.configuration;

import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of type com.elrivik.andersen.patternbook.configuration.ConfigXmlParser.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.configuration.ConfigXmlParser", "members/com.elrivik.andersen.patternbook.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  /**
  	 * Used internally by Dagger to resolve references to types that were not known at compile
  	 * time.
  	 */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Requests the members binding of BaseXmlParser, not a provider of it, so that its injections
    // can be applied to this subclass instance.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  /**
  	 * Returns the direct dependencies of the provided instance.
  	 */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Superclass member injection counts as a members-injection dependency, so nothing is added to
    // getBindings.
    injectMembersBindings.add(supertype);
  }

  /**
  	 * Returns a fully-injected instance of this binders type.
  	 */
  @Override public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  /**
  	 * Injects dependencies into the fields of the given object.
  	 */
  @Override public void injectMembers(ConfigXmlParser object) {
    // Delegates to the superclass binding. Any injected fields declared in BaseXmlParser are
    // filled on this instance.
    supertype.injectMembers(object);
  }

}
