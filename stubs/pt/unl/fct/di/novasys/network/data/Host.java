// Stand-in for the NOVA SYS Babel library's network address, which no registry serves.
package pt.unl.fct.di.novasys.network.data;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Objects;

public class Host implements Serializable {

	private static final long serialVersionUID = 1L;

	private final InetAddress address;
	private final int port;

	public Host(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Host h && h.address.equals(address) && h.port == port;
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, port);
	}

	@Override
	public String toString() {
		return address.getHostAddress() + ":" + port;
	}
}
