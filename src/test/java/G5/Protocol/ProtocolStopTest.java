/*
 * Starting a protocol through TestHost runs one thread named Processing and one named Sender, and
 * stopExecution must end both. Threads are counted by name across the whole JVM, and the end is
 * polled 30 times, 100 ms apart, for up to about 3 seconds.
 */
package G5.Protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProtocolStopTest {

    private static int running(String name) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive())
                count++;
        }
        return count;
    }

    @Test
    public void stopExecutionEndsProcessingAndSender() throws Exception {
        TestHost host = new TestHost(false, 2);
        assertEquals(2, running("Processing") + running("Sender"));

        host.protocol.stopExecution();
        for (int i = 0; i < 30 && running("Processing") + running("Sender") > 0; i++)
            Thread.sleep(100);
        assertEquals(0, running("Processing") + running("Sender"));
    }
}
