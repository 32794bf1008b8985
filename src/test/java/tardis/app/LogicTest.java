/*
 * Tests Logic end to end over real loopback sockets and offers helpers that other tests reuse.
 * node builds and starts a Logic on a free port with a queue as its inbox. peer runs this class's
 * main in a fresh JVM, where one node starts and then sleeps. The tests cover delivery to the
 * sender and to peers, a late joiner's catch-up, no duplicate delivery, attachments, and
 * membership events from a peer found by multicast.
 */
package tardis.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.listener.MembershipMonitorListener;
import pt.unl.fct.di.novasys.network.data.Host;
import tardis.app.data.UserMessage;

public class LogicTest {

    /** A node on a free loopback port; contact null means multicast discovery. */
    public static Logic node(String contact, BlockingQueue<UserMessage> inbox) throws IOException {
        Properties p = new Properties();
        try (InputStream in = LogicTest.class.getResourceAsStream("/config.properties")) {
            p.load(in);
        }
        // A null contact leaves the file's HyParView.contact as it is.
        if (contact != null) p.put("HyParView.contact", contact);
        Logic logic = new Logic(p);
        // Binding port 0 finds a free port; the socket closes before the node binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            logic.setHost(new Host(InetAddress.getLoopbackAddress(), free.getLocalPort()));
        }
        // Every delivered message lands in the queue, the node's own broadcasts included.
        logic.setUserMessageListener(inbox::add);
        // start needs the host set just above.
        logic.start();
        return logic;
    }

    /** A peer in a process of its own, so that a test can stop it as a user does. */
    public static Process peer(String contact) throws IOException {
        // Reuses this JVM's launcher and class path; if the command is unknown, get throws
        // NoSuchElementException. inheritIO shows the peer's output in the test console.
        return new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), LogicTest.class.getName(), contact).inheritIO().start();
    }

    public static void main(String[] args) throws Exception {
        // The argument "discovery" maps to a null contact; any other value is used as the contact.
        node(args[0].equals("discovery") ? null : args[0], new LinkedBlockingQueue<>());
        // Keeps main from returning, so the process lives until a test destroys it.
        Thread.sleep(Long.MAX_VALUE);
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Gives null after 20 seconds without a message, so a lost message fails the test instead
        // of hanging it.
        return queue.poll(20, TimeUnit.SECONDS);
    }

    @Test
    void messagesReachEveryPeerAndLateJoinersGetEarlierOnes() throws Exception {
        BlockingQueue<UserMessage> inboxA = new LinkedBlockingQueue<>(), inboxB = new LinkedBlockingQueue<>();
        // With contact none, node a dials nobody, so its first message reaches only its own inbox.
        Logic a = node("none", inboxA);
        a.sendUserMessage(new UserMessage(a.getHost().toString(), "alice", "before you came"));
        assertEquals("before you came", next(inboxA).getMessage());

        // b dials a and receives the earlier message on joining, still naming a as sender.
        Logic b = node(a.getHost().toString(), inboxB);
        UserMessage early = next(inboxB);
        assertEquals("before you came", early.getMessage());
        assertEquals(a.getHost().toString(), early.getSender());

        b.sendUserMessage(new UserMessage(b.getHost().toString(), "bob", "hi"));
        assertEquals("hi", next(inboxB).getMessage());
        // bob's message travels from b to a.
        assertEquals("bob", next(inboxA).getAlias());
        // seen messages are dropped, not delivered twice
        assertNull(inboxA.poll(1, TimeUnit.SECONDS));
        // b is checked at once, while a's one-second wait covers a late duplicate.
        assertNull(inboxB.poll(0, TimeUnit.SECONDS));
    }

    @Test
    void attachmentReachesThePeer() throws Exception {
        BlockingQueue<UserMessage> inboxA = new LinkedBlockingQueue<>(), inboxB = new LinkedBlockingQueue<>();
        Logic a = node("none", inboxA);
        Logic b = node(a.getHost().toString(), inboxB);
        // The array, zero byte included, must come back equal byte for byte.
        byte[] data = {1, 2, 3, 0, 42};
        b.sendUserMessage(new UserMessage(b.getHost().toString(), "bob", "file", "notes.bin", data));

        UserMessage got = next(inboxA);
        assertEquals("notes.bin", got.getAttachmentName());
        assertArrayEquals(data, got.getAttach());
        // The size is the array length, five here.
        assertEquals(5, got.getAttachSize());
    }

    @Test
    void aPeerFoundByDiscoveryIsSeenUpThenDown() throws Exception {
        Logic a = node("none", new LinkedBlockingQueue<>());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Set after start because it goes to the swarm; it first reports the current neighbours,
        // none yet, hence "current []".
        a.setMembershipListener(new MembershipMonitorListener() {
            public void neighborUP(Host peer) { events.add("up " + peer); }
            public void neighborDOWN(Host peer) { events.add("down " + peer); }
            public void currentNeighbors(Set<Host> neighbors) { events.add("current " + neighbors); }
        });
        assertEquals("current []", next(events));

        // The peer has no contact, so it finds a through multicast, while a only accepts.
        Process b = peer("discovery");
        try {
            String up = next(events);
            assertEquals("up 127.0.0.1:", up.substring(0, 13));
            b.destroy();
            // up.substring(2) is the space and the host, so the down event must name the same
            // peer.
            assertEquals("down" + up.substring(2), next(events));
        } finally {
            b.destroyForcibly();
        }
    }
}
