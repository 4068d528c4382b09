package com.elrivik.andersen.patternbook.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OmnitureTracker}
 * that creates it and injects its members.
 */
public final class OmnitureTracker$$InjectAdapter extends Binding<OmnitureTracker> implements
		MembersInjector<OmnitureTracker>, Provider<OmnitureTracker> {
	private Binding<AnalyticsAppStartCloseMonitor> _appStateMonitor;
	private Binding<AnalyticsOverlayTrackingMonitor> _overlayMonitor;

	public OmnitureTracker$$InjectAdapter() {
		super("com.elrivik.andersen.patternbook.analytics.OmnitureTracker", "members/com.elrivik.andersen.patternbook.analytics.OmnitureTracker", true, OmnitureTracker.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_appStateMonitor = (Binding<AnalyticsAppStartCloseMonitor>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.AnalyticsAppStartCloseMonitor", OmnitureTracker.class);
		_overlayMonitor = (Binding<AnalyticsOverlayTrackingMonitor>) linker.requestBinding("com.elrivik.andersen.patternbook.analytics.AnalyticsOverlayTrackingMonitor", OmnitureTracker.class);
	}

	/**
	 * Used internally to retrieve the dependencies of this adapter's bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_appStateMonitor);
		injectMembersBindings.add(_overlayMonitor);
	}

	/**
	 * This provider method is used when this adapter is linked in the role of a provider.
	 */
	@Override
	public OmnitureTracker get() {
		OmnitureTracker result = new OmnitureTracker();
		injectMembers(result);
		return result;
	}

	/**
	 * This injectMembers method is used when this adapter is linked in the role of a members injector.
	 */
	@Override
	public void injectMembers(OmnitureTracker object) {
		object._appStateMonitor = _appStateMonitor.get();
		object._overlayMonitor = _overlayMonitor.get();
	}

}
