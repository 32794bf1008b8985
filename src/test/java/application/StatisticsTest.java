/*
 * Checks the statistics window against a node from LogicTest.node with contact none, stored in
 * Main.logic before the window loads. start also watches each new window and, on the one holding a
 * #hyparviewHost text field, records whether that text ever changes off the FX application thread.
 * The test checks the three host fields and a neighbour process shown first green, then red. It
 * also closes and reopens the window and expects one daemon updater thread.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

import tardis.app.Logic;
import tardis.app.LogicTest;

class StatisticsTest extends ApplicationTest {

    private StatisticsController statistics;
    /**
     * Volatile because the text listener may run on any thread while the test thread reads the
     * flag; |= keeps it true once set.
     */
    private volatile boolean renderedOffFxThread;

    @Override
    public void start(Stage stage) throws Exception {
        Main.logic = LogicTest.node("none", new LinkedBlockingQueue<>());
        statistics = StatisticsController.loadScene();
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            // ListChangeListener requires next() before each getAddedSubList.
            while (c.next()) for (Window w : c.getAddedSubList())
                if (w.getScene().lookup("#hyparviewHost") instanceof TextField t)
                    t.textProperty().addListener((o, was, now) -> renderedOffFxThread |= !Platform.isFxApplicationThread());
        });
        statistics.show();
    }

    /** The colour of the neighbour's host cell, once the table shows one. */
    private Color hostColour() throws Exception {
        // Waits up to 20 seconds for the cell, then reads its text fill; a paint that is not a
        // Color would throw ClassCastException.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(HOST).tryQuery().isPresent());
        return (Color) lookup(HOST).queryAs(Labeled.class).getTextFill();
    }

    /**
     * Text fields are not Labeled, so the three own-host fields never match; only table cells
     * holding a loopback host do.
     */
    private static final Predicate<Node> HOST = n -> n instanceof Labeled c && c.getText() != null && c.getText().startsWith("127.0.0.1:");

    @Test
    void listsTheHostsAndANeighbourUpThenDown() throws Exception {
        Logic logic = Main.logic;
        String self = logic.getHost().toString();
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> self.equals(lookup("#hyparviewHost").queryTextInputControl().getText()));
        assertEquals(self, lookup("#eagerGossipHost").queryTextInputControl().getText());
        assertEquals(self, lookup("#antiEntropyHost").queryTextInputControl().getText());
        assertFalse(renderedOffFxThread);

        // Starts a separate JVM that dials this node's host.
        Process peer = LogicTest.peer(self);
        try {
            assertEquals(Color.GREEN, hostColour());
            // destroy ends the process as a user's exit would, dropping its connection; the row
            // then turns red instead of leaving the table.
            peer.destroy();
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> hostColour().equals(Color.RED));
            assertEquals(1, lookup("#neighbors").queryTableView().getItems().size());
        } finally {
            // Makes sure the peer ends even when an assertion failed.
            peer.destroyForcibly();
        }

        clickOn("#ok");
        assertFalse(statistics.isOpen());

        // Reopened, the window keeps its one updater, which does not hold the program open.
        interact(statistics::show);
        // Updaters are found as threads not named JavaFX that run code of a nested or anonymous
        // StatisticsController class, whose names carry a $.
        List<Thread> updaters = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !t.getName().startsWith("JavaFX") && Arrays.stream(t.getStackTrace())
                        .anyMatch(f -> f.getClassName().startsWith(StatisticsController.class.getName() + "$")))
                .toList();
        assertEquals(1, updaters.size());
        assertTrue(updaters.getFirst().isDaemon());
    }
}
