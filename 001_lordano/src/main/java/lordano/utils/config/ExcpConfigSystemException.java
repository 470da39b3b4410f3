package lordano.utils.config;

/**
 A class representing context-specific config exceptions.
 Each exception contains sufficient information to be concisely displayed
 to the user.
 Each exception also inherits the java.lang.RuntimeException methods, except that
 specific information on the exception can be obtained from the infomation
 strings intialized at creation.
 */

public class ExcpConfigSystemException extends RuntimeException {
  // some fields hidden from users until the "get" method is used

  /** A description of the exception */
  private String id_;
  /** A String describing the subsystem where the exception occurred */
  private String msg_;
  /** Other information which can help the user to understand the exception */
  private String info_;

  /**
   Constructs a <code>ExcpConfigSystemException</code> object for the
   specified arguments.
   @param id exception name
   @param msg subsystem where exception occurred
   @param info additional descriptive information about exception
   */
  public ExcpConfigSystemException (String id, String msg, String info) {
    // No message reaches the superclass, so getMessage() returns null; the details are only
    // available from getId, getMsg and getInfo. Being a RuntimeException, it need not be declared
    // by methods that throw it.
    id_ = id;
    msg_ = msg;
    info_ = info;
   }

  /**
   Get the name of the exception
   @return exception name
   */
  public String getId(){ return id_; }

  /**
   Get subsystem where the exception occurred
   @return subsystem where exception occurred
   */
  public String getMsg (){ return msg_; }

  /**
   * Get additional descriptive information about the exception
   * @return additional info
   */
  public String getInfo() { return info_; }
}
