/*
 * Dagger binding that builds PdfManager with its no-argument constructor and then sets its
 * BackgroundExecutor field. attach resolves the executor binding, getDependencies reports it as a
 * member-injection dependency, and injectMembers copies its value.
 */
package com.elrivik.andersen.patternbook.pdf;

import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} for {@code PdfManager}.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.pdf.PdfManager", "members/com.elrivik.andersen.patternbook.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed under members rather than as a constructor dependency because it is set on a field
    // after construction.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    // Requires attach to have run first, or the binding is null.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
