// Stand-in for the NOVA SYS Babel library's membership notification, which no registry serves.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborDown {

	private final Host peer;

	public NeighborDown(Host peer) {
		this.peer = peer;
	}

	public Host getPeer() {
		return peer;
	}
}
