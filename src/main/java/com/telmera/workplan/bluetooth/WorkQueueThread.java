package com.telmera.workplan.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.kroll.common.Log;

/**
 * A Thread extended class that will be used to allow a separate thread to execute Handler.Runnables.  This class
 * will be used to ensure Handlers are executed on a known Thread.
 */
class WorkQueueThread extends Thread
{
    // Private data members
	private final String tag;
	/**
	 * Assigned in run(); start() waits for it, so queueRunnable and terminate can be called as soon
	 * as start() returns.
	 */
	private volatile Handler mHandler;
    private final String workQueueName;
    private final AtomicInteger queueSize;

    /**
     * Constructor of WorkQueueThread.
     * @param debugTag The TAG the caller wants to be used by this class.
     * @param workQueueName The name of the queue.  This will be used by the thread name.
     */
    WorkQueueThread(String debugTag, String workQueueName)
    {
    	// Definitely want to have a name for this thread.
    	this.queueSize = new AtomicInteger(0);
    	this.setName(workQueueName);
        this.tag = debugTag;
        this.workQueueName = workQueueName;
    }

    /**
     * Starts this thread and returns once run() has built its handler.
     */
    @Override
    public synchronized void start()
    {
        super.start();
        boolean interrupted = false;
        while (mHandler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
      * Required for any thread to handle.  It sets up the looper for this thread
      * to execute Runnables we queue up.
      */
     public void run()
     {
         Looper.prepare();
         // The no-argument Handler binds to this thread's looper, prepared just above, so posted
         // work runs here.
         synchronized (this) {
             mHandler = new Handler() {};
             notifyAll();
         }
         Looper.loop();
     }

     /**
      * Interface to queue up Runnables to execute on this Thread.
      * @param runnable A Runnable to execute on this thread.
      * @return Returns true if the Runnable was queued.
      */
    public boolean queueRunnable(final Runnable runnable)
    {
        // Counted before posting and decremented after the work finishes, so terminate can report
        // unfinished items.
        queueSize.incrementAndGet();
        return mHandler.post(new Runnable() {
             @Override
             public void run()
             {
                 runnable.run();
                 queueSize.decrementAndGet();
             }
         });
    }

    /**
      * Terminate this WorkQueueThread.  Call this method when this thread is no longer needed.
      */
    public void terminate()
    {
        // Quitting drops queued messages, so the logged count includes work that will never run.
        mHandler.getLooper().quit();
        interrupt();
        int queueSize = this.queueSize.get();
        if (queueSize != 0) {
            Log.w(tag, "WorkQueueThread " + workQueueName + " terminated with " + queueSize + " pending work items");
        }
    }
}
