package com.elrivik.andersen.patternbook.image;

import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link BitmapPool} that injects the following:
 * <ul>
 * <li>Constructor with no arguments
 * <li>Fields injected by the supertype {@code Object}
 * </ul>
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    super("com.elrivik.andersen.patternbook.image.BitmapPool", "members/com.elrivik.andersen.patternbook.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * Links the dependencies for {@link BitmapPool} and {@link BitmapPool}'s supertype {@link Object}.
   */
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.elrivik.andersen.patternbook.utils.BitmapUtils", BitmapPool.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Returns a new {@link BitmapPool}, with its fields injected.
   */
  @Override public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@link BitmapPool}'s fields.
   */
  @Override public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
