package lordano.utils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock that the owning thread may take several times; it is free again after as many
 * freeBusyFlag calls. CondVar waits on it.
 */
public class BusyFlag {
  final ReentrantLock lock = new ReentrantLock();

  /** Blocks until the calling thread holds the flag. */
  public void getBusyFlag() {
    lock.lock();
  }

  /** Releases one hold; calls by a thread that does not hold the flag are ignored. */
  public void freeBusyFlag() {
    if (lock.isHeldByCurrentThread()) lock.unlock();
  }
}
