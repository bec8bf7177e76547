/*
 * Reads one request at a time from the application socket, acts on it and writes a response back
 * on the same connection. Requests that carry packets become Packet objects on the priority or
 * normal queue that Processing drains. Other requests switch the mobile network state in Routing
 * or maintain the socket ID table.
 */
package G5.Receiver;

import G5.BusinessLogic.Address;
import G5.BusinessLogic.MainComponent;
import G5.BusinessLogic.NodeType;
import G5.BusinessLogic.Packet;
import G5.BusinessLogic.PacketType;
import G5.BusinessLogic.RqstRspns_Constants;
import G5.BusinessLogic.SocketID;
import G5.Routing.Routing;
import G5.SharedSingletons.Shared;
import G5.SharedSingletons.SocketIDTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import selnenex.rqst;
import selnenex.rspns;

public class Receiver extends MainComponent
{
	private final ObjectInputStream socketAppReq;
	private final ObjectOutputStream socketAppResp;

	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Priority;
	private final ConcurrentLinkedQueue<Packet> queueReceiverProcessing_Normal;

	private final Address nodeAddress;
	private final NodeType nodeType;

	SocketIDTable socketIDTable;

	public Receiver()
	{
		super("Receiver");

		this.socketIDTable = SocketIDTable.getInstance();

		Shared shared = Shared.getInstance();

		this.socketAppReq = shared.socketAppReq;
		this.socketAppResp = shared.socketAppResp;

		this.queueReceiverProcessing_Priority = shared.queueReceiverProcessing_Priority;
		this.queueReceiverProcessing_Normal = shared.queueReceiverProcessing_Normal;
		this.nodeAddress = shared.nodeAddress;
		this.nodeType = shared.nodeType;
	}

	@Override
	protected void initialization() {}

	@Override
	protected void execution()
	{
		// Read and conversion failures are ignored, so that call ends without sending any
		// response.
		try
		{
			rqst request = new rqst(socketAppReq.readObject());
			processRequestReceived(request);
		}
		catch(NullPointerException e){}
		catch(IOException | ClassNotFoundException e){}
	}

	private void processRequestReceived(rqst request)
	{
		rspns response;

		switch(request.id)
		{
		//Received packet from application layer	
		case RqstRspns_Constants.RQSTACTION_APP_PACKET_RECEIVED:

			try {

				// An IllegalArgumentException raised while building or queuing the packet is
				// answered with RSPN_GEN_ERROR.
				Packet packet = new Packet(request.packet);

				// request.spec corresponds to the Socket Identifier

				switch(packet.getHeader().getPacketType())
				{
				case DATA_NORMAL:
				case ROUTING: 

					queueReceiverProcessing_Normal.offer(packet);
					break;

				case DATA_PRIORITY:
					queueReceiverProcessing_Priority.offer(packet);
					break;

				default:
					// Packet types other than the three above return here, so no response is
					// written and the socket table is left unchanged.
					return;
				}

				// Only a backend node records the origin address against the socket the packet
				// arrived on.
				if(this.nodeType == NodeType.BACKEND)
					socketIDTable.addSocketID(packet.getHeader().getOriginAddress(), new SocketID(request.spec));

				response = new rspns(RqstRspns_Constants.RSPNACTION_APP_OK);
			} catch (IllegalArgumentException e) {
				response = new rspns(RqstRspns_Constants.RSPN_GEN_ERROR);
			}


			break;

			// Field spec tells whether to enable (0) or disable (17) the mobile network
		case RqstRspns_Constants.RQSTACTION_APP_GSM_CHANGE:

			Routing routing = Routing.getInstance();

			// GSM_GAINED turns the state on and GSM_LOST turns it off. Any other spec leaves the
			// state unchanged and is answered with RSPN_GEN_ERROR.
			if(request.spec == RqstRspns_Constants.RQSTSPEC_ANDR_GSM_GAINED)
			{
				routing.setGSMOnState(true);
				response = new rspns(RqstRspns_Constants.RSPNACTION_APP_OK);
			}
			else if(request.spec == RqstRspns_Constants.RQSTSPEC_ANDR_GSM_LOST)
			{
				routing.setGSMOnState(false);
				response = new rspns(RqstRspns_Constants.RSPNACTION_APP_OK);
			}
			else 
				response = new rspns(RqstRspns_Constants.RSPN_GEN_ERROR);

			break;
		case RqstRspns_Constants.RQSTACTION_APP_SOCKET_LOST:
			// USES request.spec for the socket identifier
			socketIDTable.removeSocketID(new SocketID(request.spec));			
			response = new rspns(RqstRspns_Constants.RSPNACTION_APP_OK);

			break;

		case RqstRspns_Constants.RQSTACTION_APP_PACK_MSG: 

			try
			{
				// request.priority selects the priority of the request (high -> true, normal -> false)
				Address destAddress;
				// A backend sends the message to the node given in request.spec, while any other
				// node type always sends it to the backend address.
				if(nodeType == NodeType.BACKEND)
					destAddress = new Address(request.spec);
				else
					destAddress = Address.BACKEND_ADDRESS;

				// The payload may be split into several packets, and each one is queued according
				// to its own type. If fragmenting throws IllegalArgumentException, nothing is
				// queued and an error is returned.
				Packet packets[] = Packet.fragmentPayload((request.priority ? PacketType.DATA_PRIORITY : PacketType.DATA_NORMAL), nodeAddress, destAddress, request.packet);

				for(Packet p: packets)
				{
					if(p.getHeader().getPacketType() == PacketType.DATA_PRIORITY)
					{
						queueReceiverProcessing_Priority.offer(p);
					}
					else
					{
						queueReceiverProcessing_Normal.offer(p);
					}
				}

			}catch (IllegalArgumentException e) {
				response = new rspns(RqstRspns_Constants.RSPN_GEN_ERROR);
				break;
			}

			response = new rspns(RqstRspns_Constants.RSPNACTION_APP_OK);

			break;

		default:
			response = new rspns(RqstRspns_Constants.RSPN_GEN_ERROR);
			break;
		}

		try {
			// Every branch except the early return for unknown packet types reaches this write,
			// and a failure to send is ignored.
			socketAppResp.writeObject(response);
		} catch (IOException e) {}
	}
}
