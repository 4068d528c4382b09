package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} annotated members on com.elrivik.andersen.patternbook.content.CrossfadeView.  This
 * binding provides member injection only.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
    implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    super(null,
          "members/com.elrivik.andersen.patternbook.content.CrossfadeView",
          false,
          CrossfadeView.class);
  }

  /**
   * Links external dependencies into this binding.
   */
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding("com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils",
            CrossfadeView.class);
  }

  /**
   * Collects the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectBindings) {
    injectBindings.add(_threadUtils);
  }

  /**
   * Injects members to the instance.  This method is invoked by {@code
   * ObjectGraph#inject}.
   */
  @Override
  public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }

}
