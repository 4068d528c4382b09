package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsAppStartCloseMonitor} with {@code @Inject}
 * annotated constructor.
 *
 * Injectable objects are constructed "just in time" when requested, particularly
 * when required as constructor or {@link Inject} method parameters, but they
 * need to be enumerated so they can be injected when requested by instances for
 * which field or setter injection is in effect, in case they themselves have
 * injectable members.
 *
 * Dagger creates this class automatically from the {@link Inject} annotations
 * in AnalyticsAppStartCloseMonitor so it's generally not necessary to reference these adapters directly.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
        implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.analytics.AnalyticsAppStartCloseMonitor", "members/com.elrivik.andersen.patternbook.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }
  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
  }
  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }
}
