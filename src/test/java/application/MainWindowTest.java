/*
 * Drives the real main window through TestFX: start runs Main against the test stage, so
 * Main.logic comes from config.properties as in a normal run. One test checks when the start
 * button is enabled: identity, port range and contact. The other starts a lone node on loopback,
 * sends a message and opens its details dialog. The helpers find text fields by CSS id.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

import tardis.app.data.UserMessage;

class MainWindowTest extends ApplicationTest {

    @Override
    public void start(Stage stage) throws Exception {
        new Main().start(stage);
    }

    private TextInputControl field(String id) {
        return lookup(id).queryTextInputControl();
    }

    /**
     * interact runs the change on the FX application thread and waits for it, so the listeners
     * that enable the button have run before the next assertion.
     */
    private void set(String id, String text) {
        interact(() -> field(id).setText(text));
    }

    @Test
    void startNeedsIdentityPortInterfaceAndContact() {
        Button start = lookup("#startButton").queryButton();
        ComboBox<String> contact = lookup("#contact").queryComboBox();
        assertEquals("Multicast Discovery", contact.getValue());
        // The defaults the window shows before any input.
        assertEquals("10101", field("#port").getText());
        assertTrue(start.isDisabled(), "blank identity");

        set("#identity", "alice");
        assertFalse(start.isDisabled());
        set("#identity", "   ");
        assertTrue(start.isDisabled(), "blank identity");
        set("#identity", "alice");

        set("#port", "80a80");
        // Typing "80a80" leaves "8080", so the port field drops characters that are not digits.
        assertEquals("8080", field("#port").getText());
        assertFalse(start.isDisabled());
        set("#port", "1024");
        // Ports 1024 and 60000 are rejected, while 8080 and 59999 pass.
        assertTrue(start.isDisabled(), "port below range");
        set("#port", "60000");
        assertTrue(start.isDisabled(), "port above range");
        set("#port", "59999");

        interact(() -> contact.getSelectionModel().select("Manual"));
        assertTrue(start.isDisabled(), "no manual contact");
        set("#contactValue", "127.0.0.1");
        // A manual contact needs host:port; a bare address keeps the button disabled.
        assertTrue(start.isDisabled(), "manual contact without port");
        set("#contactValue", "127.0.0.1:10101");
        assertFalse(start.isDisabled());
        // Choosing None drops the need for a contact value.
        interact(() -> contact.getSelectionModel().select("None"));
        assertFalse(start.isDisabled());
    }

    @Test
    void aSentMessageTopsTheTableAndShowsItsDetails() throws Exception {
        ComboBox<String> interfaces = lookup("#interfaces").queryComboBox();
        interact(() -> {
            interfaces.getSelectionModel().select(interfaces.getItems().filtered(s -> s.startsWith("127.0.0.1 ")).getFirst());
            lookup("#contact").queryComboBox().getSelectionModel().select("None");
        });
        // Binding port 0 borrows a free port from the system; closing the socket frees it for the
        // node.
        try (ServerSocket free = new ServerSocket(0)) {
            set("#port", "" + free.getLocalPort());
        }
        set("#identity", "alice");
        clickOn("#startButton");
        assertEquals("Stop", lookup("#startButton").queryButton().getText());

        set("#input", "hello swarm");
        clickOn("#sendButton");
        TableView<UserMessage> table = lookup("#mainTable").queryTableView();
        // Delivery is asynchronous, so the test waits up to ten seconds for the one row.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems().size() == 1);
        // Sending clears the input field.
        assertEquals("", field("#input").getText());

        // Double-clicking the row's text opens the details dialog.
        doubleClickOn("hello swarm");
        assertEquals("hello swarm", field("#body").getText());
        assertEquals("alice", field("#alias").getText());
        assertEquals(Main.logic.getHost().toString(), field("#host").getText());
        assertEquals(table.getItems().getFirst().getTimeStampRepresentation(), field("#timestamp").getText());
        // With no attachment, the Open and Save buttons stay disabled.
        assertTrue(lookup("#open").queryButton().isDisabled());
        assertTrue(lookup("#save").queryButton().isDisabled());
        clickOn("#ok");
        // OK closes the dialog, so its body field is gone from every window.
        assertTrue(lookup("#body").tryQuery().isEmpty());
    }
}
