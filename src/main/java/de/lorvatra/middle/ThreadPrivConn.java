/*
 * Thread that, when the global settings ask for one connection per thread, gives its pooled
 * connection back once its work ends. The choice is fixed at construction by init; run releases
 * after the inherited work, and finalize repeats the release if run never reached it.
 */
package de.lorvatra.middle;

import de.lorvatra.io.Logger;

public class ThreadPrivConn extends MustThread
{
  private boolean separateConnection;
  private boolean released = false;
  
  
  public ThreadPrivConn()
  {
    init();
  }

  public ThreadPrivConn(String name)
  {
    super(name);
    init();
  }

  public ThreadPrivConn(Runnable r)
  {
    super(r);
    init();
    setName(this.getClass().getSimpleName());
  }

  public ThreadPrivConn(Runnable r, String name)
  {
    super(r, name);
    init();
  }
  
  private void init()
  {
    // All three must hold; a missing global instance or main connection turns per-thread
    // connections off for this thread's whole life.
    this.separateConnection = (GlobalStd.INSTANCE_STD != null)
        && (GlobalStd.INSTANCE_STD.getMainConnection() != null) 
        && GlobalStd.INSTANCE_STD.isSeparateConnectionEachThread();
    Logger.getInstance().debug(getClass(), "Thread " + getClass().getSimpleName() + " initialized - separate connection = " + this.separateConnection);
  }

  public boolean isSeparateConnectionToUse()
  {
    return this.separateConnection;
  }
  
  @Override
  public void run()
  {
    super.run();
    releaseResouces();
  }  

  private void releaseResouces()
  {
    if (this.separateConnection)
    {
      // The pool entry is looked up by the thread's current name.
      GlobalStd.INSTANCE_STD.connectionPool.releaseConnectionFor(getName());
    }
    // Recorded so that finalize does not release a second time.
    this.released = true;
  }  
  
  @Override
  protected void finalize() throws Throwable
  {
    if (!this.released)
    {
      // run() did not get to release the resources
      releaseResouces();
    }
    super.finalize();
  }
}// end class
