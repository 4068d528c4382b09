/*
 * Dagger members-injection binding that fills the seven service fields of LibraryUpdate and then
 * its inherited Operation fields. The linker calls attach to resolve a binding for each field by
 * its key string. getDependencies reports those bindings for graph checks. injectMembers then
 * copies each binding's value into the matching field. attach must run before injectMembers,
 * because until then every binding field is null and injectMembers would throw.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link LibraryUpdate}'s members.
 *
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate>
		implements MembersInjector<LibraryUpdate> {
	/**
	 * Each of these stays null until attach assigns the linker's binding for the same type.
	 */
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<RenditionUtils> _renditionUtils;
	private Binding<DistributionService> _distributionService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<SettingsService> _settingsService;
	/**
	 * Binding for Operation's own injectable fields, requested by its "members/" key, so inherited
	 * fields are filled without this class naming them.
	 */
	private Binding<Operation> supertype;

	public LibraryUpdate$$InjectAdapter() {
		// The null provide key means this binding can only inject an existing instance and cannot
		// construct one; false marks it as not a singleton.
		super(null, "members/com.elrivik.andersen.patternbook.library.operation.LibraryUpdate", false,
				LibraryUpdate.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Keys are the fully qualified type names; LibraryUpdate.class is recorded as the
		// requester, so a missing binding can be traced to this class.
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.persistence.PersistenceManager", LibraryUpdate.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.entitlement.EntitlementService", LibraryUpdate.class);
		_renditionUtils = (Binding<RenditionUtils>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.utils.RenditionUtils", LibraryUpdate.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.distribution.DistributionService", LibraryUpdate.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.model.FolioFactory", LibraryUpdate.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.elrivik.andersen.patternbook.configuration.SettingsService", LibraryUpdate.class);
		// The two extra flags apply only to the supertype request, which uses the members key
		// rather than a provider key.
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.elrivik.andersen.patternbook.library.operation.Operation", LibraryUpdate.class, false,
				true);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into injectMembersBindings and none into getBindings, since all
		// are field injections with no constructor arguments.
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_renditionUtils);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * starting with its superclass.
	 */
	@Override
	public void injectMembers(LibraryUpdate object) {
		// get() is called on each injection, so each LibraryUpdate receives whatever its bindings
		// currently supply.
		object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._entitlementService = _entitlementService.get();
		object._renditionUtils = _renditionUtils.get();
		object._distributionService = _distributionService.get();
		object._folioFactory = _folioFactory.get();
		object._settingsService = _settingsService.get();
		// Runs after the seven subclass fields are set, delegating the remaining Operation fields
		// to the supertype binding.
		supertype.injectMembers(object);
	}

}
