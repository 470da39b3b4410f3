package lordano.utils;

public class EventQueue
{
   private Object[] slots = new Object[32];
   private int readIndex;
   private int writeIndex;

   public EventQueue()
   {
      clear();
   }
  // method clear has been declared "synchronized" because
  // we do not want to have dirty reads and thus abort system

   public synchronized void clear()
   {
      writeIndex = 0;
      readIndex = 0;
      for(int i=0; i < 32; i++)
	 slots[i] = null;
   }

   // advances a ring buffer index, wrapping around to zero
   private static final int nextIndex(int n)
   {
      n++;
      if(n >= 32)
	 n = 0;
      return n;
   }

   public synchronized void postEvent(Object event)
         throws InterruptedException
   {

      int temp = nextIndex(writeIndex);
      while(temp == readIndex)
	 wait();
      slots[writeIndex] = event;
      writeIndex = temp;
      notifyAll();
   }

   public synchronized Object getNextEvent()
         throws InterruptedException
   {

      while(readIndex == writeIndex)
         wait();
      Object event = slots[readIndex];
      slots[readIndex] = null;
      readIndex = nextIndex(readIndex);
      notifyAll();
      return event;
   }
    // returns true if thread has read all the objects
   public synchronized boolean isEmpty()
   {
      return readIndex == writeIndex;
   }
}
