// Stand-in for the NOVA SYS Babel protocols, which no registry serves: HyParView membership,
// eager-push gossip broadcast and anti-entropy, all over one TCP channel at the node's host.
package pt.unl.fct.di.novasys.babel.protocols;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.listener.MembershipMonitorListener;
import pt.unl.fct.di.novasys.network.data.Host;

public class Swarm {

	/** A broadcast message; its id lets a peer drop the copies it has already delivered. */
	private record Gossip(UUID id, Serializable body) implements Serializable {}

	private final Host self;
	private final Consumer<Serializable> deliver;
	private final ServerSocket server;
	private final Map<Host, ObjectOutputStream> neighbors = new HashMap<>();
	private final Set<Host> dialing = new HashSet<>();
	private final Map<UUID, Gossip> delivered = new LinkedHashMap<>();
	private volatile MembershipMonitorListener listener;

	public Swarm(Host self, Consumer<Serializable> deliver) throws IOException {
		this.self = self;
		this.deliver = deliver;
		server = new ServerSocket(self.getPort(), 50, self.getAddress());
	}

	/**
	 * Joins the swarm: a "host:port" contact is dialled, "none" waits for peers, and no contact
	 * dials every peer heard on the multicast group. Every node announces itself on that group.
	 */
	public void start(String contact, Properties properties) throws IOException {
		MulticastSocket multicast = new MulticastSocket(Integer.parseInt(properties.getProperty("Discovery.MulticastPort")));
		InetSocketAddress group = new InetSocketAddress(properties.getProperty("Discovery.MulticastGroup"), multicast.getLocalPort());
		NetworkInterface nif = NetworkInterface.getByInetAddress(self.getAddress());
		multicast.setNetworkInterface(nif);
		multicast.setTimeToLive(0);
		daemon(this::accept);
		daemon(() -> announce(multicast, group));
		if (contact == null) {
			multicast.joinGroup(group, nif);
			daemon(() -> discover(multicast));
		} else if (!contact.equalsIgnoreCase("none")) {
			String[] hp = contact.split(":");
			dial(new Host(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
		}
	}

	public void setMembershipListener(MembershipMonitorListener listener) {
		this.listener = listener;
		synchronized (this) {
			listener.currentNeighbors(new HashSet<>(neighbors.keySet()));
		}
	}

	/** Delivers the message here and sends it to every neighbour. */
	public void broadcast(Serializable body) {
		receive(new Gossip(UUID.randomUUID(), body), self);
	}

	private void receive(Gossip g, Host from) {
		List<ObjectOutputStream> others = new ArrayList<>();
		synchronized (this) {
			if (delivered.putIfAbsent(g.id(), g) != null) return;
			neighbors.forEach((h, out) -> { if (!h.equals(from)) others.add(out); });
		}
		deliver.accept(g.body());
		for (ObjectOutputStream out : others) send(out, g);
	}

	private static void send(ObjectOutputStream out, Object o) {
		synchronized (out) {
			try {
				out.writeObject(o);
				out.reset();
				out.flush();
			} catch (IOException e) {
				// the reader of that connection sees it close
			}
		}
	}

	private void announce(MulticastSocket multicast, InetSocketAddress group) {
		byte[] me = self.toString().getBytes(StandardCharsets.UTF_8);
		try {
			while (true) {
				multicast.send(new DatagramPacket(me, me.length, group));
				Thread.sleep(Duration.ofSeconds(1));
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void discover(MulticastSocket multicast) {
		byte[] buf = new byte[256];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				multicast.receive(p);
				String s = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
				int colon = s.lastIndexOf(':');
				dial(new Host(InetAddress.getByName(s.substring(0, colon)), Integer.parseInt(s.substring(colon + 1))));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void dial(Host peer) {
		synchronized (this) {
			if (peer.equals(self) || neighbors.containsKey(peer) || !dialing.add(peer)) return;
		}
		daemon(() -> {
			try (Socket socket = new Socket(peer.getAddress(), peer.getPort())) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				send(out, self);
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				if ((Boolean) in.readObject()) {
					synchronized (this) {
						neighbors.put(peer, out);
					}
					serve(peer, out, in);
				}
			} catch (IOException | ClassNotFoundException e) {
				// peer unreachable or gone
			} finally {
				synchronized (this) {
					dialing.remove(peer);
				}
			}
		});
	}

	private void accept() {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon(() -> greet(socket));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/** Takes a dialling peer unless a connection to it stands, or both dial and it is the larger. */
	private void greet(Socket socket) {
		try (socket) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			Host peer = (Host) in.readObject();
			boolean take;
			synchronized (this) {
				take = !neighbors.containsKey(peer) && !(dialing.contains(peer) && self.toString().compareTo(peer.toString()) < 0);
				if (take) neighbors.put(peer, out);
			}
			send(out, take);
			if (take) serve(peer, out, in);
		} catch (IOException | ClassNotFoundException e) {
			// peer gone
		}
	}

	/** Hands the peer what was delivered here, then delivers what it sends until it closes. */
	private void serve(Host peer, ObjectOutputStream out, ObjectInputStream in) throws IOException, ClassNotFoundException {
		List<Gossip> history;
		synchronized (this) {
			history = new ArrayList<>(delivered.values());
		}
		if (listener != null) listener.neighborUP(peer);
		try {
			for (Gossip g : history) send(out, g);
			while (true) receive((Gossip) in.readObject(), peer);
		} finally {
			synchronized (this) {
				neighbors.remove(peer);
			}
			if (listener != null) listener.neighborDOWN(peer);
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
