/*
 * Fills the injected fields of a GetFolioInfo instance through Dagger's runtime linker. attach
 * looks up a binding for each of seven service types by class-name key, plus a members binding for
 * the Operation superclass. getDependencies reports all eight to the linker, and injectMembers
 * copies each binding's value into the matching field, then hands the object to the superclass
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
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

public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding never constructs
    // GetFolioInfo. It only fills fields of an instance built elsewhere through its LibraryModel
    // and productId constructor.
    super(null, "members/com.elrivik.andersen.patternbook.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name and must match how a module binds that type.
    // GetFolioInfo.class is passed so link failures name the class that needed the binding.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elrivik.andersen.patternbook.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elrivik.andersen.patternbook.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.elrivik.andersen.patternbook.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.elrivik.andersen.patternbook.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.elrivik.andersen.patternbook.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", GetFolioInfo.class);
    // The "members/" key targets Operation's own field injection rather than a provided Operation
    // instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elrivik.andersen.patternbook.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into injectMembersBindings and none into getBindings, since this
    // binding only injects into an existing object.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(GetFolioInfo object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // This runs after the subclass fields are set, so inherited Operation fields are filled for
    // the same object. Without it, those fields would stay unset.
    supertype.injectMembers(object);
  }

}
