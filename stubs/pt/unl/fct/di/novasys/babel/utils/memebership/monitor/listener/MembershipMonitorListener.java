// Stand-in for the NOVA SYS Babel library's membership listener, which no registry serves.
package pt.unl.fct.di.novasys.babel.utils.memebership.monitor.listener;

import java.util.Set;

import pt.unl.fct.di.novasys.network.data.Host;

public interface MembershipMonitorListener {

	void neighborUP(Host peer);

	void neighborDOWN(Host peer);

	void currentNeighbors(Set<Host> neighbors);
}
