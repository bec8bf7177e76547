/*
 * Takes packets from the two receiver-to-processing queues held in Shared and hands each one to
 * the processing thread pool as a ProcessingThread task. Each execution call dispatches at most
 * one packet. The choice between the queues prefers priority traffic but still lets normal traffic
 * through.
 */
package G5.Processing;

import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.Packet;
import G5.SharedSingletons.Shared;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Processing extends MainComponent
{
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

	private static final int MAX_STARVATION_COUNT = 3;
	private int priorityStarvationCount = 0;

	private final ProcessingThreadPool processingThreadPool;

	public Processing()
	{
		super("Processing");

		processingThreadPool = ProcessingThreadPool.getInstance();

		Shared shared = Shared.getInstance();
		this.queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
		this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;
	}

	@Override
	protected void initialization() {}

	@Override
	protected void execution()
	{
		executeThreadDispatcher();		
	}

	@Override 
	public void stopExecution()
	{ 
		ProcessingThreadPool.getInstance().shutdown();
		super.stopExecution(); 
	}

	private void executeThreadDispatcher()
	{
		Packet packet = getNextPacket();

		if(packet != null)
			processingThreadPool.enqueueExecution(new ProcessingThread(packet));
	}

	private Packet getNextPacket()
	{
		Packet packetPriority = this.queueReceiverProcessing_Priority.peek();
		Packet packetNormal = this.queueReceiverProcessing_Normal.peek();

		// The counter tracks only consecutive priority picks made while normal packets are
		// waiting, so any case with an empty queue clears it.
		if(packetPriority == null && packetNormal == null)
		{
			priorityStarvationCount = 0;
			return null;
		}
		else if(packetPriority == null && packetNormal != null)
		{
			priorityStarvationCount = 0;
			return queueReceiverProcessing_Normal.poll();
		}
		else if(packetPriority != null && packetNormal == null)
		{
			priorityStarvationCount = 0;
			return queueReceiverProcessing_Priority.poll();
		}

		// When both queues hold packets and the counter starts at 0, the picks are priority,
		// priority, priority. The counter is then 3, so one normal packet is taken and the counter
		// resets to 0.
		if(this.priorityStarvationCount >= MAX_STARVATION_COUNT)
		{
			this.priorityStarvationCount = 0;
			return queueReceiverProcessing_Normal.poll();
		}
		else
		{
			this.priorityStarvationCount++;
			return queueReceiverProcessing_Priority.poll();
		}
	}
}
