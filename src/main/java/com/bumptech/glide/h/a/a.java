/*
 * Builds object pools that hand out a factory-made instance whenever the backing pool is empty and
 * run a reset callback before an instance goes back in. Every builder ends in the private
 * three-argument builder, which wraps a Pools.Pool, a factory (a_2) and a resetter (d) in class b.
 * For any object implementing c, acquire sets the flag of its b_() object to false and release
 * sets it to true.
 */
package com.bumptech.glide.h.a;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a {

  private static final d<Object> a =
      new d<Object>() {
        @Override
        public final void a(Object object) {
          // Do nothing.
        }
      };

  /**
   * Synchronized pool of up to 20 ArrayLists whose resetter clears each list on release, so an
   * acquired list starts empty.
   */
  public static <T> Pools.Pool<List<T>> a() {
    return a(
        new Pools.SynchronizedPool(20),
        new a_2<List<T>>() {
          @Override
          public final List<T> a() {
            return new ArrayList<>();
          }
        },
        new d<List<T>>() {
          @Override
          public final void a(List<T> list) {
            list.clear();
          }
        });
  }

  public static <T extends c> Pools.Pool<T>
      a(int size, a_2<T> factory) {
    return a(new Pools.SynchronizedPool(size), factory);
  }

  private static <T extends c> Pools.Pool<T>
      a(Pools.Pool<T> pool, a_2<T> factory) {
    return a(pool, factory, (d<T>) (d<?>) a);
  }

  private static <T> Pools.Pool<T> a(
      Pools.Pool<T> pool, a_2<T> factory, d<T> resetter) {
    return new b<>(pool, factory, resetter);
  }

  /**
   * Unlike the sized builder this uses the unsynchronized SimplePool, holding up to 150 instances,
   * so acquire and release must stay on one thread.
   */
  public static <T extends c> Pools.Pool<T> a(a_2<T> factory) {
    return a(new Pools.SimplePool(150), factory);
  }

  public interface c {

    com.bumptech.glide.h.a.b b_();
  }

  public interface d<T> {

    void a(T object);
  }

  private static final class b<T> implements Pools.Pool<T> {
    private final a_2<T> a;
    private final Pools.Pool<T> c;
    private final d<T> b;

    b(Pools.Pool<T> pool, a_2<T> factory, d<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public final T acquire() {
      T result = c.acquire();
      // A null from the backing pool means it is empty, so the factory supplies a fresh instance.
      if (result == null) {
        result = a.a();

        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          "Created new ".concat(String.valueOf(result.getClass()));
        }
      }

      if (result instanceof c) {
        ((c) result).b_().a(false);
      }

      return result;
    }

    @Override
    public final boolean release(T instance) {
      if (instance instanceof c) {
        ((c) instance).b_().a(true);
      }

      // The reset runs before the instance is offered back; the backing pool's result is returned,
      // false when it is full and keeps nothing.
      b.a(instance);
      return c.release(instance);
    }
  }

  public interface a_2<T> {

    T a();
  }
}
