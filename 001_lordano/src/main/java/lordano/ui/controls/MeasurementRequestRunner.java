/*
 * Sends a measurement request from a background loop: submitRequest stores the text and raises
 * pending, and run polls every 500 ms, sends through ClientDataHandler with DynamicBatchCntl as
 * receptor, then clears pending until stop ends the loop.
 */
package lordano.ui.controls;

import org.apache.log4j.Category;

import lordano.io.ClientDataHandler;
import lordano.utils.LordaNoException;

/**
 * class to send measurement request as a separate thread if needed.
 */

public class MeasurementRequestRunner implements Runnable {
  private static final Category logger = Category.getInstance(
      MeasurementRequestRunner.class.getName());

  volatile boolean pending;
  int sentCount;
  private volatile String requestData;

  private volatile boolean running = true;

  MeasurementRequestRunner() {
  }

  void stop(){
    running = false;
  }

  /**
   * sent the data request to the server
   */
  boolean sendRequest() throws LordaNoException {
    boolean reqSent = true;
    ClientDataHandler.getInstance().setReceptor(DynamicBatchCntl.getInstance());
    ClientDataHandler.getInstance().sendClientRequest(1,requestData);
    sentCount++;
    return reqSent;
  }

  void submitRequest(String reqData){
    // requestData is written before pending, so the loop sees the new text once it sees the flag.
    this.requestData = reqData;
    pending = true;
  }

  public void run() {
    // Starts pending, so the stored request is sent at once.
    pending = true;
    while (running) {
      try {
        while (!pending && running) {
          Thread.sleep(500);
        }
        if (!pending) break; // stopped with nothing to send
        sendRequest();
        // A failed send keeps pending true, so the next pass sends again.
        pending = false;
      }

      catch (InterruptedException exc) {
        Thread.currentThread().interrupt();
        break;
      }

      catch (Throwable exc) {
        logger.error("Prolbme dutring measurement request run", exc);
      }
    }
  }

}
