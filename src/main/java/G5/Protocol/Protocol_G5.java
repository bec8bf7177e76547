/*
 * Sets up one protocol node. It opens two object-stream connections to a local server and creates
 * the queues that link the receiver, processing and sender stages. It publishes all of these
 * through Shared and then builds the three components. execute starts the components, and
 * stopExecution stops them in the same order.
 */
package G5.Protocol;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketFragments;
import G5.Processing.Processing;
import G5.Receiver.Receiver;
import G5.Routing.Routing;
import G5.Sender.Sender;
import G5.SharedSingletons.Shared;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Protocol_G5
{
	public static final int SOCKET_TIMEOUT_VALUE = 1000;

	private final Receiver receiver;
	private final Processing processing;
	private final Sender sender;

	//Client <-> Server object sockets
	private final ObjectInputStream socketAppReq;
	private final ObjectOutputStream socketAppResp;

	//Server <-> Client object sockets 
	private final ObjectOutputStream socketProReq;
	private final ObjectInputStream socketProResp;

	// Components to be shared in application
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;
	private final ConcurrentLinkedQueue<PacketFragments> queueProcessingSender_HMI;
	private final ConcurrentLinkedQueue<Packet> queueProcessingSender_GSM;
	private final ConcurrentLinkedQueue<Packet> queueProcessingSender_Radio;

	private final Address nodeAddress;
	private final NodeType nodeType;

	public Protocol_G5(boolean machine, int port, byte system_id) throws Error {   

		//Instantiate client sockets
		try
		{
			// Both sockets connect to the same local port, and only the socketPro connection gets
			// a read timeout, of 1000 milliseconds.
			Socket socketPro = new Socket("127.0.0.1", port);
			Socket socketApp = new Socket("127.0.0.1", port);

			socketPro.setSoTimeout(SOCKET_TIMEOUT_VALUE);

			//get socket streams
			socketAppReq = new ObjectInputStream(socketApp.getInputStream());
			socketAppResp = new ObjectOutputStream(socketApp.getOutputStream());

			socketProReq = new ObjectOutputStream(socketPro.getOutputStream());
			socketProResp = new ObjectInputStream(socketPro.getInputStream());

			// Flushing sends the stream headers now rather than leaving them buffered, so the
			// peer's input streams can finish constructing.
			socketAppResp.flush();
			socketAppResp.reset();
			socketProReq.flush();
			socketProReq.reset();
		}
		catch(IOException e)
		{
			throw new Error("FATAL ERROR: Protocol_G5 sockets could not bind to the server socket. \n The protocol process was killed.");
		}

		//Machine can be true for backend or false for android
		if(machine)
			nodeType = NodeType.BACKEND;
		else
			nodeType = NodeType.ANDROID;

		this.nodeAddress = new Address(system_id);

		this.queueReceiverProcessing_Priority = new ConcurrentLinkedQueue<Packet>();
		this.queueReceiverProcessing_Normal = new ConcurrentLinkedQueue<Packet>();
		this.queueProcessingSender_HMI = new ConcurrentLinkedQueue<PacketFragments>();
		this.queueProcessingSender_GSM = new ConcurrentLinkedQueue<Packet>();
		this.queueProcessingSender_Radio = new ConcurrentLinkedQueue<Packet>();

		// Shared must be filled before the components are constructed, because their constructors
		// read these queues, streams and the node identity from Shared.getInstance().
		Shared.getInstance(socketAppReq, socketAppResp, socketProReq, socketProResp, queueReceiverProcessing_Priority, queueReceiverProcessing_Normal, queueProcessingSender_HMI, queueProcessingSender_GSM, queueProcessingSender_Radio, nodeAddress, nodeType);

		receiver = new Receiver();
		processing = new Processing();
		sender = new Sender();	
	}

	// Arguments: <backend true|false> <port> <node address 0..255>
	public static void main(String[] args)
	{
		// The address argument is cast to byte, so values from 128 to 255 become negative; for
		// example, 200 becomes -56.
		new Protocol_G5(Boolean.parseBoolean(args[0]), Integer.parseInt(args[1]), (byte) Integer.parseInt(args[2])).execute();
	}

	public void execute()
	{
		receiver.start();
		processing.start();
		sender.start();
	}

	public void stopExecution()
	{
		receiver.stopExecution();
		processing.stopExecution();
		sender.stopExecution();
	}

	public Routing getRouting()
	{
		return Routing.getInstance();
	}
}
