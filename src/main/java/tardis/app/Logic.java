/*
 * Wraps one Swarm node for the windows, keeping its settings and its host. setHost must run before
 * start, which binds the Swarm at that host and joins by the HyParView.contact property.
 * setMembershipListener and sendUserMessage call the Swarm, so they only work after start.
 */
package tardis.app;

import java.io.IOException;
import java.util.Properties;

import application.UserMessageListener;
import pt.unl.fct.di.novasys.babel.protocols.Swarm;
import pt.unl.fct.di.novasys.babel.utils.memebership.monitor.listener.MembershipMonitorListener;
import pt.unl.fct.di.novasys.network.data.Host;
import tardis.app.data.UserMessage;

/**
 * The node of the swarm behind the windows: membership, gossip and anti-entropy at one host.
 */
public class Logic {

    private final Properties properties;
    private Host host;
    private UserMessageListener userMessageListener;
    private Swarm swarm;

    public Logic(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public void setUserMessageListener(UserMessageListener listener) {
        userMessageListener = listener;
    }

    public void setMembershipListener(MembershipMonitorListener listener) {
        swarm.setMembershipListener(listener);
    }

    /**
     * Join the swarm at the host, by the contact in the properties.
     */
    public void start() throws IOException {
        // The callback reads the listener field at each delivery and casts each body to
        // UserMessage, so the listener must be set before the first message arrives, the node's
        // own broadcasts included.
        swarm = new Swarm(host, m -> userMessageListener.deliverUserMessage((UserMessage) m));
        // When the property is absent, getProperty gives null and that null is passed on as the
        // contact.
        swarm.start(properties.getProperty("HyParView.contact"), properties);
    }

    public void sendUserMessage(UserMessage um) {
        swarm.broadcast(um);
    }

    /**
     * All three return the same host, or null while start has not built the swarm.
     */
    public Host getMembershipHost() {
        return swarm == null ? null : host;
    }

    public Host getGossipHost() {
        return swarm == null ? null : host;
    }

    public Host getAntiEntropyHost() {
        return swarm == null ? null : host;
    }
}
