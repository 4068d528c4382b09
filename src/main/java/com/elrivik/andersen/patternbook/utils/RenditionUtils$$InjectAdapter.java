/*
 * Wires RenditionUtils into the Dagger 1 object graph. The linker first calls attach to resolve
 * bindings for the three injected fields, and getDependencies then reports those bindings as
 * members-injection dependencies. After that, get builds an instance with the no-argument
 * constructor and fills its fields through injectMembers. attach must run before get or
 * injectMembers, because the three field bindings stay null until then.
 */
package com.elrivik.andersen.patternbook.utils;

import com.elrivik.andersen.patternbook.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // These keys let the graph both provide the type and inject into its members. The true flag
    // marks the binding as a singleton, matching the @Singleton annotation on RenditionUtils.
    super("com.elrivik.andersen.patternbook.utils.RenditionUtils", "members/com.elrivik.andersen.patternbook.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elrivik.andersen.patternbook.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    // Construction and injection happen together, so a caller of get receives an instance whose
    // dependency fields are already assigned.
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
