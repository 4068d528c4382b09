/*
 * Dagger binding that builds DirectEntitlementParser with its no-argument constructor and then
 * passes the instance to the BaseXmlParser members binding, so inherited injectable fields get
 * filled. attach must run before get or injectMembers, because supertype is only assigned there.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code DirectEntitlementParser}'s dependencies.
 */
@SuppressWarnings("unchecked")
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // Arguments are the provide key, the members key, a singleton flag of true, and the class
    // named in error reports.
    super("com.elrivik.andersen.patternbook.entitlement.DirectEntitlementParser", "members/com.elrivik.andersen.patternbook.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.elrivik.andersen.patternbook.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members dependency exists. The constructor takes nothing, so getBindings stays empty.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
