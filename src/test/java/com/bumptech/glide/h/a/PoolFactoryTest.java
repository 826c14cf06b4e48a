/*
 * Checks that a list pool from a.a() gives back an empty list after a filled list is released and
 * acquired again.
 */
package com.bumptech.glide.h.a;

import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoolFactoryTest {

  @Test
  public void listComesBackEmptyAfterUse() {
    Pools.Pool<List<String>> pool = a.a();
    List<String> list = pool.acquire();
    list.add("used");
    pool.release(list);
    assertTrue(pool.acquire().isEmpty());
  }
}
