package lordano.utils;

import java.util.concurrent.locks.Condition;

/**
 * Condition variable of a BusyFlag. All calls must be made while holding the flag.
 */
public class CondVar {
  private final Condition condition;

  public CondVar(BusyFlag flag) {
    condition = flag.lock.newCondition();
  }

  /** Releases the flag, waits for a signal and takes the flag again. */
  public void cvWait() throws InterruptedException {
    condition.await();
  }

  public void cvSignal() {
    condition.signal();
  }

  public void cvBroadcast() {
    condition.signalAll();
  }
}
