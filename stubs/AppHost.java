/*
 * Stand-in for the node's application, which is not part of this project. It listens on a local
 * port, starts the protocol (G5.Protocol.Protocol_G5) as a child process, prints the protocol's
 * requests and answers them, and sends the commands read on standard input to the protocol.
 *
 * Start: java -cp target/classes stubs/AppHost.java <port> <backend true|false> <node address>
 * Commands: send <dest> <text>, priority <dest> <text>, receive <socket> <packet in hex>,
 *           gsm on, gsm off, lost <socket>
 */

import selnenex.rqst;
import selnenex.rspns;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppHost {

    public static void main(String[] args) throws Exception {
        boolean backend = Boolean.parseBoolean(args[1]);
        Set<Byte> lostSockets = ConcurrentHashMap.newKeySet();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 2, InetAddress.getLoopbackAddress());

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process protocol = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "G5.Protocol.Protocol_G5", args[1], args[0], args[2])
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();

        // The protocol opens its request socket first, then the one for this host's requests
        Socket proSocket = server.accept();
        Socket appSocket = server.accept();
        ObjectOutputStream proOut = new ObjectOutputStream(proSocket.getOutputStream());
        proOut.flush();
        ObjectOutputStream appOut = new ObjectOutputStream(appSocket.getOutputStream());
        appOut.flush();
        ObjectInputStream proIn = new ObjectInputStream(proSocket.getInputStream());
        ObjectInputStream appIn = new ObjectInputStream(appSocket.getInputStream());

        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    rqst request = new rqst(proIn.readObject());
                    byte answer = 0;
                    if (request.id == 17) {
                        if (backend) {
                            System.out.println("send over socket " + request.spec + ": " + toHex(request.packet));
                            if (lostSockets.contains(request.spec))
                                answer = -18;
                        } else {
                            System.out.println("send over " + (request.spec == 0 ? "GSM" : "radio") + ": " + toHex(request.packet));
                        }
                    } else if (request.id == 34) {
                        System.out.println("message: " + new String(request.packet, "UTF-8"));
                    }
                    proOut.writeObject(new rspns(answer));
                    proOut.flush();
                }
            } catch (Exception e) {
                // the protocol closed its socket
            }
        });
        answering.setDaemon(true);
        answering.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            rqst request;
            try {
                switch (words[0]) {
                    case "send":
                    case "priority":
                        request = new rqst((byte) 85, (byte) Integer.parseInt(words[1]), words[0].equals("priority"), words[2].getBytes("UTF-8"));
                        break;
                    case "receive":
                        request = new rqst((byte) 0, (byte) Integer.parseInt(words[1]), false, fromHex(words[2]));
                        break;
                    case "gsm":
                        request = new rqst((byte) 51, (byte) (words[1].equals("on") ? 0 : 17));
                        break;
                    case "lost":
                        request = new rqst((byte) 68, (byte) Integer.parseInt(words[1]));
                        lostSockets.add(request.spec);
                        break;
                    default:
                        System.out.println("unknown command: " + line);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line);
                continue;
            }
            appOut.writeObject(request);
            appOut.flush();
            System.out.println("answer: " + new rspns(appIn.readObject()).id);
        }

        protocol.destroy();
        System.exit(0);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
