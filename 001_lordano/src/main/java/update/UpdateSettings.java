/*
 * Holds the user's update-check preferences as a serializable bean: how often to check, whether to
 * connect directly or through a host and port, and when the last check happened. The frequency
 * constants are indexes that line up with the display strings in UPDATE_OPTIONS.
 */
package update;

import java.io.Serializable;
import java.util.Date;

import lordano.utils.Handler;

public class UpdateSettings implements java.io.Serializable
{
   // Setting configuration constants
   
   public static final int EVERY_STARTUP = 0;
   /**
    * Each constant is one more than the previous, giving 0 to 5, the positions of the matching
    * labels in UPDATE_OPTIONS.
    */
   public static final int EVERY_DAY = EVERY_STARTUP + 1;
   public static final int EVERY_WEEK = EVERY_DAY + 1;
   public static final int EVERY_2WEEKS = EVERY_WEEK + 1;
   public static final int EVERY_MONTH = EVERY_2WEEKS + 1;
   public static final int EVERY_NEVER = EVERY_MONTH + 1;
   
   public static final String[] UPDATE_OPTIONS =
   {
      "Every startup",
      "Every day",
      "Every week",
      "Every two weeks",
      "Every month",
      "Never"
   };
   
   public static final int DEFAULT_PORT = 1050;
   
   private boolean m_directAccess;
   private String m_host;
   private int m_port;
   private Date m_lastCheck;
   /**
    * Stays at "Never" until setPeriod accepts a value.
    */
   private int m_checkPeriod = EVERY_NEVER;
    
   public UpdateSettings()
   {
      m_directAccess = true;
      m_port = DEFAULT_PORT;
      m_host = "";
      m_lastCheck = null;
   }

   public void setPeriod(int period)
   {
      // An index outside 0..5, such as 6, only raises a warning popup and keeps the previous
      // period.
      if (period < EVERY_STARTUP || period > EVERY_NEVER)
      {
         String[] message = new String[3];
         message[0] = "Selected update frequency is invalid";
         message[1] = "Please report internal error";
         message[2] = "Frequncy index= " + period;
         Handler.instance().popMessage(message, "Problem setting frequency", "warning");
      }
      else
      {
         m_checkPeriod = period; 
      }
   }

   public int getPeriod()
   {
      return m_checkPeriod;
   }

   public void setAccess(boolean direct)
   {
      m_directAccess = direct; 
   }

   public boolean isDirect()
   {
      return m_directAccess;
   }

   /**
    * Sets the proxy host; a non-empty host switches off direct access.
    */
   public void setHost(String host)
   {
      // An empty host changes nothing: the stored host and the direct-access flag keep their
      // earlier values.
      if (!host.equals(""))
      {
         m_host = host;
         setAccess(false);
      }
   }

   public String getHost()
   {
      return m_host;
   }

   public void setPort(int port)
   {
      m_port = port;
   }

   public int getPort()
   {
      return m_port;
   }

   public void setLastCheck(Date date)
   {
      m_lastCheck = date;
   }

   public Date getLastCheck()
   {
      return m_lastCheck;
   }
   
   /**
    * A fixed identifier keeps instances serialized earlier readable after compatible changes to
    * the class.
    */
   private static final long serialVersionUID = -6100785467610172785L;
}
