/*
 * Carries one packet through duplicate detection and routing, then hands it to the sender queue
 * for its output interface. ProcessingThreadPool runs a ProcessingThread as a task, so run
 * executes on a pool worker thread. Duplicates are dropped, and so are packets for which
 * Routing.processPacket returns null. For the HMI interface, fragments are collected in
 * PacketsAwaitingFragments, and the whole message is queued only once it is complete.
 */
package G5.Processing;

import G5.BusinessLogic.OutputInterface;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.Routing.Routing;
import G5.SharedSingletons.PacketsAwaitingFragments;
import G5.SharedSingletons.Shared;

import java.util.concurrent.ConcurrentLinkedQueue;

class ProcessingThread extends Thread
{
	private ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
	private ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM;
	private ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;

	private Packet packet;

	private final Routing routing;
	private final PacketsAwaitingFragments packetsAwaitingFragments;
	private final DetectDuplicates detectDuplicates;
	private final ProcessingThreadPool processingThreadPool;

	public ProcessingThread(Packet packet)
	{
		super("ProcessingThread");

		this.routing = Routing.getInstance();
		this.packetsAwaitingFragments = PacketsAwaitingFragments.getInstance();
		this.detectDuplicates = DetectDuplicates.getInstance();
		this.processingThreadPool = ProcessingThreadPool.getInstance();

		Shared shared = Shared.getInstance();
		this.queueProcessingSender_HMI = shared.queueProcessingSender_HMI;
		this.queueProcessingSender_GSM = shared.queueProcessingSender_GSM;
		this.queueProcessingSender_Radio = shared.queueProcessingSender_Radio;

		this.packet = packet;	
	}

	@Override
	public void run()
	{
		processPacket();
	}

	private void processPacket()
	{
		if(detectDuplicates.checkDuplicate(packet))
			return;

		// Routing may return a different packet, so the returned reference is used from here on.
		packet = routing.processPacket(packet);

		if(packet == null)
			return;

		OutputInterface outputInterface = routing.getOutputInterface(packet);

		switch(outputInterface)
		{
		//Route to HMI component
		case HMI:

			// An IllegalArgumentException from the fragment store is swallowed, so that fragment
			// goes nowhere and nothing is queued for it.
			try{
				//Add, check, fetch and remove in one step, so that a message is handed over once
				//when its last fragments are processed at the same time
				synchronized(packetsAwaitingFragments)
				{
					packetsAwaitingFragments.addFragment(packet);

					if(packetsAwaitingFragments.isComplete(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress()))
					{
						PacketFragments packetFragments = packetsAwaitingFragments.getPacketFragments(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress());

						//Remove reassembled fragment collection from storage
						packetsAwaitingFragments.removeFragmentsCollection(packet.getHeader().getPacketID(), packet.getHeader().getOriginAddress());

						queueProcessingSender_HMI.offer(packetFragments);
					}
				}
			}
			catch(IllegalArgumentException e)
			{
			}
			break;
		case GSM:

			queueProcessingSender_GSM.offer(packet);
			break;

		case RADIO:

			queueProcessingSender_Radio.offer(packet);
			break;

		case BROADCAST:

			// Broadcast traffic goes out on the radio queue as a new Packet built from the routed
			// one.
			queueProcessingSender_Radio.offer(new Packet(packet));
			break;

		default:

			break;
		}
	}
}
