/*
 * Fills the five injected fields that ContentImpl declares: attach fetches each binding from the
 * Linker, getDependencies reports them as injection dependencies, and injectMembers copies one
 * instance of each onto the object. attach has to run before injectMembers, because the binding
 * fields start null.
 */
package com.elrivik.andersen.patternbook.model;

import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  public ContentImpl$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs a
    // ContentImpl, which matches the class not implementing Provider.
    super(null, "members/com.elrivik.andersen.patternbook.model.ContentImpl", false, ContentImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.FileUtils", ContentImpl.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.StorageUtils", ContentImpl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectBindings) {
    // Listed only as injection dependencies, because no constructor takes them.
    injectBindings.add(_persistenceManager);
    injectBindings.add(_signalFactory);
    injectBindings.add(_executor);
    injectBindings.add(_fileUtils);
    injectBindings.add(_storageUtils);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    // Each get yields the instance for that binding; the fields are package-private, so these
    // assignments work from the same package.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }

}
