/*
 * Checks Cache.addFilmstackToHistory on the FILMSTACK list of the current session cache. Each test
 * clears that list, adds one reused FilmStack under changing names or thicknesses, and reads the
 * keys back with getList and the stacks with getRecord. The first test covers numbering after a
 * removal and lookup when numbers repeat. The second covers order and whether a stored stack is
 * separate from later edits to the original.
 */
package lordano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.ThicknessFitTest;

/**
 * The filmstack history: the main window's cachefilmstack command stores the current filmstack in
 * the session cache twice, edited in between; the history is read back as CachedFilmstackDialog
 * lists (getList) and loads (getRecord) it.
 */
public class FilmstackHistoryTest {

  @Test
  public void entriesNumberedAlikeAfterARemovalAreAllFound() {
    Cache cache = CacheMgr.instance().getCurrentCache();
    // The list is cleared so numbering starts afresh within the shared session cache.
    cache.clearCache(Cache.FILMSTACK);
    FilmStack flm = ThicknessFitTest.oxideOnSilicon(500.0);
    String[] names = {"a", "b", "c", "d"};
    // The expected keys fit a number one above the count of entries held at each add: 1_a, then
    // 2_b, then after the removal 2_c, then 3_d.
    for (int i = 0; i < names.length; i++) {
      flm.setName(names[i]);
      cache.addFilmstackToHistory(flm);
      if (i == 1)
        cache.removeRecord(Cache.FILMSTACK, "1_a"); // "c" is then numbered 2, as "b" is
    }

    assertArrayEquals(new Object[] {"2_b", "2_c", "3_d"}, cache.getList(Cache.FILMSTACK).toArray());
    // Each key, including the two that share the number 2, must return its own stack, whose name
    // equals the key.
    for (String key : new String[] {"2_b", "2_c", "3_d"})
      assertEquals(key, ((FilmStack) cache.getRecord(Cache.FILMSTACK, key)).getName());
  }

  @Test
  public void cachedFilmstacksAreListedInOrderAndKeepTheirState() {
    Cache cache = CacheMgr.instance().getCurrentCache();
    cache.clearCache(Cache.FILMSTACK);
    FilmStack flm = ThicknessFitTest.oxideOnSilicon(500.0);
    flm.setName("oxide");

    cache.addFilmstackToHistory(flm);
    // The original is edited between and after the adds. The values read back, 500 and 600, show
    // that each entry keeps the state it had when it was added.
    flm.getLayer(0).setThickness(600.0);
    cache.addFilmstackToHistory(flm);
    flm.getLayer(0).setThickness(700.0);

    Object[] keys = CacheMgr.instance().getCurrentCache().getList(Cache.FILMSTACK).toArray();
    assertArrayEquals(new Object[] {"1_oxide", "2_oxide"}, keys);
    FilmStack first = (FilmStack) CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK, "1_oxide");
    FilmStack second = (FilmStack) CacheMgr.instance().getCurrentCache().getRecord(Cache.FILMSTACK, "2_oxide");
    assertEquals(500.0, first.getLayer(0).getThickness(), 1e-9);
    assertEquals(600.0, second.getLayer(0).getThickness(), 1e-9);
    // The stored stacks carry numbered names, while the original keeps its own name.
    assertEquals("oxide", flm.getName());
  }
}
