/*
 * Dagger binding that builds SectionUpdate through its package-private constructor and injects its
 * members. attach must run before get or injectMembers, because the bindings it fills are null
 * until then.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The first key lets the binding provide instances, the second covers member injection, and
    // false marks it as not a singleton.
    super("com.elrivik.andersen.patternbook.library.operation.SectionUpdate", "members/com.elrivik.andersen.patternbook.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", SectionUpdate.class);
    // Member injection for the BaseSectionDownload part is requested as its own binding.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SectionUpdate object) {
    // The subclass field is set first, then the BaseSectionDownload members are injected.
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
