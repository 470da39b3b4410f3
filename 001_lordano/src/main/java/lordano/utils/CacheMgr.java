package lordano.utils;

/**
 * Holds the cache of the running session (see Cache).
 */
public class CacheMgr {
  private static CacheMgr m_instance;
  private volatile Cache m_cache = new Cache();

  public static synchronized CacheMgr instance() {
    if (m_instance == null) m_instance = new CacheMgr();
    return m_instance;
  }

  public Cache getCurrentCache() {
    return m_cache;
  }

  /** replaces the session cache, e.g. by one read from the session file */
  synchronized void setCurrentCache(Cache cache) {
    if (cache != null) m_cache = cache;
  }
}
