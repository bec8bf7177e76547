/*
 * Holds one fixed pool of 10 worker threads that runs ProcessingThread tasks.
 */
package G5.Processing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ProcessingThreadPool
{
	//Singleton Pattern
	private static ProcessingThreadPool instance = null;

	private static final int MAX_THREADS = 10;
	private ExecutorService threadPool;

	private ProcessingThreadPool()
	{		
		threadPool = Executors.newFixedThreadPool(MAX_THREADS);
	}

	public synchronized static ProcessingThreadPool getInstance()
	{
		if(instance == null)
		{
			instance = new ProcessingThreadPool();
		}
		return instance;
	}

	public synchronized void shutdown()
	{
		threadPool.shutdown();
		// With the instance cleared, the next getInstance call builds a fresh pool. Tasks already
		// submitted still run after shutdown.
		instance = null;
	}

	public synchronized void enqueueExecution(ProcessingThread p)
	{
		threadPool.execute(p);
	}

}
