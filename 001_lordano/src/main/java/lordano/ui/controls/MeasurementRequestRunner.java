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

  /**
   * Set by submitRequest and cleared after a successful send; run() polls it.
   */
  boolean pending;
  int sentCount;
  private String requestData;

  private boolean running = true;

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
    pending = true;
    this.requestData = reqData;
  }

  public void run() {
    // The first pass sends right away with whatever requestData holds.
    pending = true;
    while (running) {
      try {
        // Polls every 500 ms until a request is submitted.
        while (!pending) {
          Thread.sleep(500);
        }
        sendRequest();
        // A failed send skips this, so pending stays true and the send is retried on the next pass
        // without waiting.
        pending = false;
      }

      catch (Throwable exc) {
        logger.error("Prolbme dutring measurement request run", exc);
      }
    }
  }

}
