/*
 * Drives the main chat window: the user picks a local interface, port, alias and contact mode,
 * starts the node, then sends messages with optional attachments and browses received ones. Every
 * configuration edit runs reevaluateStartCondition, which enables Start only for valid values.
 * Start stores the host and contact in Main.logic, starts it and the statistics window, then
 * starts listUpdater. Incoming messages go through deliverUserMessage into a blocking queue, and
 * listUpdater posts each one to the JavaFX thread, which prepends it to the table. The file button
 * switches between attach and remove handlers, which share the attachment fields with the send
 * handler.
 */
package application;

import application.utils.Images;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import pt.unl.fct.di.novasys.network.data.Host;

import tardis.app.data.UserMessage;

/**
 * Main window controller.
 */
public class MainWindowController implements UserMessageListener {

    @FXML
    public Button startButton;

    @FXML
    public TextArea input;

    @FXML
    public ComboBox<String> interfaces;

    @FXML
    public TextField identity;

    @FXML
    public TableView<UserMessage> mainTable;

    @FXML
    public Button fileButton;

    @FXML
    public Button sendButton;

    @FXML
    public ImageView icon;

    @FXML
    public TextField port;

    @FXML
    public TextField attachInfo;

    @FXML
    public TableColumn<UserMessage, String> tableTimestamp;

    @FXML
    public TableColumn<UserMessage, String> tableSender;

    @FXML
    public TableColumn<UserMessage, String> tableAlias;

    @FXML
    public TableColumn<UserMessage, String> tableMessage;

    @FXML
    public TableColumn<UserMessage, Boolean> tableAttach;

    @FXML
    public ComboBox<String> contact;

    @FXML
    public TextField contactValue;

    /**
     * Backing list of the table, newest message first; it is changed only on the JavaFX
     * application thread.
     */
    private ObservableList<UserMessage> messageList;

    /**
     * Unbounded hand-off between deliverUserMessage and the listUpdater thread.
     */
    private BlockingQueue<UserMessage> queue;

    /**
     * Created in the constructor but started only by the Start button, so messages delivered
     * before that wait in the queue.
     */
    private Thread listUpdater;

    /**
     * The file picked for the next message and its bytes; both are null when nothing is attached,
     * and the send and remove handlers reset them together.
     */
    private File attachment;
    private byte[] attachData;

    private StatisticsController statistics;

    /**
     * Construct the Main Window Controller.
     */
    public MainWindowController() {
        messageList = FXCollections.observableArrayList();
        queue = new LinkedBlockingDeque<>();
        attachment = null;
        attachData = null;

        // Loops forever: take blocks until a message is queued, and the list change is posted with
        // runLater because the table may only be touched on the JavaFX thread. An interrupt is
        // printed and the loop goes back to waiting.
        listUpdater = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        UserMessage um = queue.take();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // addFirst puts the newest message at the top of the table.
                                messageList.addFirst(um);

                                mainTable.setItems(messageList);
                            }
                        });

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Initialize the controller.
     */
    @FXML
    private void initialize() {
        // The host is read first; if one is already set, its port overrides the configured port
        // further down.
        Host h = Main.logic.getHost();

        Main.logic.setUserMessageListener(this);

        icon.setImage(Images.getImage("tgray.png"));
        startButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                icon.setImage(Images.getImage("tcolor.png"));
            }
        });

        // Interfaces and contact choices are filled before the port and identity listeners are
        // attached, because reevaluateStartCondition reads the selected interface and the contact
        // value.
        loadComboBoxWithInterfaces(Main.logic.getHost() != null ?
                Main.logic.getHost().getAddress().getHostAddress() : null);

        loadComboBoxWithContact(Main.logic.getProperties());

        contactValue.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                reevaluateStartCondition();
            }
        });

        port.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // restrict to numbers
                if (!newValue.matches("\\d*")) {
                    // Strips every non-digit, so "80a8" becomes "808"; the setText fires this
                    // listener again with the cleaned text.
                    port.setText(newValue.replaceAll("[^\\d]", ""));
                }
                reevaluateStartCondition();
            }
        });
        // The port defaults to babel.port, then HyParView.Channel.Port, then empty; setting it
        // runs the listener above and so re-checks the Start condition.
        port.setText(Main.logic.getProperties().getProperty("babel.port", Main.logic.getProperties().getProperty("HyParView.Channel.Port", "")));
        if (h != null) {
            port.setText("" + h.getPort());
        }

        identity.setText("");
        identity.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                reevaluateStartCondition();
            }
        });

        input.setWrapText(true);
        Font f = input.getFont();
        // Doubles the input's font size and keeps the same font name.
        input.setFont(new Font(f.getName(), f.getSize() * 2));

        // the columns
        tableTimestamp.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getTimeStampRepresentation()));
        tableSender.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getSender()));
        tableAlias.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getAlias()));
        tableMessage.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getMessage(45)));
        tableAttach.setCellValueFactory(param -> new SimpleBooleanProperty(param.getValue().hasAttachment()));

        tableTimestamp.setSortable(false);
        tableSender.setSortable(false);
        tableAlias.setSortable(false);
        tableMessage.setSortable(false);
        tableAttach.setSortable(false);

        mainTable.setItems(messageList);

        mainTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // The lookup can return null if the table's skin has not been created yet, hence the
        // check; the horizontal bar is hidden because the columns are constrained to the table
        // width.
        ScrollPane sp = (ScrollPane) mainTable.lookup(".scroll-pane"); // for the scrollbar
        if (sp != null) {
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        }

        // allow message viewing
        mainTable.setRowFactory(tv -> {
            TableRow<UserMessage> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Only a double-click on a row that holds a message opens the details; empty
                // filler rows are ignored.
                if (event.getClickCount() == 2 && (!row.isEmpty()) ) {
                    UserMessage m = row.getItem();
                    try {
                        FXMLLoader loader = new FXMLLoader();
                        loader.setLocation(getClass().getResource("Details.fxml"));
                        Parent root = loader.load();
                        DetailsController dc = loader.getController();
                        Stage stage = new Stage();
                        stage.setTitle("Message Details");
                        stage.setScene(new Scene(root));
                        // The message is set before showAndWait, which blocks this handler until
                        // the details window closes.
                        dc.setMessage(m);
                        stage.showAndWait(); // show but stop until we hit ok and shutdown details
                    } catch (IOException e) {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Error");
                        alert.setHeaderText("Unable to view message details");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        alert.setContentText(e.getMessage() + "\n" + sw.toString());
                        alert.showAndWait();
                    }
                }
            });
            return row;
        });

        // user actions
        sendButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                UserMessage um = null;
                // Without an attachment the three-argument constructor is used. With one, the file
                // name and bytes are added, then the attachment state is reset and the button
                // returns to attach mode, so the next message goes out bare.
                if (attachment == null) {
                    um = new UserMessage(Main.logic.getHost().toString(), identity.getText(), input.getText());
                } else {
                    um = new UserMessage(Main.logic.getHost().toString(), identity.getText(), input.getText(), attachment.getName(), attachData);
                    attachment = null;
                    attachData = null;
                    attachInfo.clear();
                    attachInfo.setDisable(true);
                    setAttachButtonCapability();
                }
                input.clear();
                Main.logic.sendUserMessage(um);
            }
        });

        // This handler replaces the icon-only one set earlier.
        startButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                identity.setDisable(true);
                port.setDisable(true);
                interfaces.setDisable(true);
                contact.setDisable(true);
                contactValue.setDisable(true);
                try {
                    Main.logic.setHost(new Host(InetAddress.getByName(interfaces.getSelectionModel().getSelectedItem().split(" ")[0]), Integer.parseInt(port.getText())));

                    // None stores the literal "none", Manual stores the trimmed host:port text,
                    // and Multicast Discovery removes the key from the properties.
                    switch (contact.getValue()) {
                        case CONTACT_NONE -> Main.logic.getProperties().put("HyParView.contact", "none");
                        case CONTACT_MANUAL -> Main.logic.getProperties().put("HyParView.contact", contactValue.getText().trim());
                        default -> Main.logic.getProperties().remove("HyParView.contact");
                    }
                } catch (Exception e) {
                    // Any failure while setting the host or the contact ends the process with
                    // status 1.
                    e.printStackTrace();
                    // Will not propagate this error!
                    System.exit(1);
                }
                icon.setImage(new Image(this.getClass().getResourceAsStream("/tcolor.png")));
                startButton.setText("Stop");
                input.setDisable(false);
                fileButton.setDisable(false);
                sendButton.setDisable(false);

                try {
                    Main.logic.start();
                    statistics = StatisticsController.loadScene();
                    icon.setOnMouseClicked(e -> {
                        // Double-clicking the icon opens the statistics window unless it is
                        // already open.
                        if (e.getClickCount() == 2 && (!statistics.isOpen())) {
                            statistics.show();
                        }
                    });
                    // Started only after Main.logic.start has succeeded, so queued messages begin
                    // flowing into the table from this point.
                    listUpdater.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Will not propagate this error!
                    System.exit(1);
                }

                // change the setOnAction
                startButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // After a successful start the button acts as Stop: it disables the
                        // controls and ends the process with status 0.
                        startButton.setDisable(true);
                        fileButton.setDisable(true);
                        sendButton.setDisable(true);
                        input.setDisable(true);

                        // shutdown
                        System.exit(0);
                    }
                });
            }
        });

        // The file button starts in attach mode, and all sending controls stay disabled until
        // Start is pressed.
        setAttachButtonCapability();

        startButton.setDisable(true);
        fileButton.setDisable(true);
        sendButton.setDisable(true);
        input.setDisable(true);
        attachInfo.setDisable(true);

        // Runs once with the initial values, so the Start button reflects them even if no listener
        // has fired.
        reevaluateStartCondition();
    }

    /**
     * Turn on the attach buttons.
     */
    private void setAttachButtonCapability() {
        fileButton.setText("Attach File");

        fileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Each press builds a new chooser with a single All Files filter.
                FileChooser fileChooser = new FileChooser();

                fileChooser.setTitle("Select file to attach to the message.");

                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All Files", "*.*")
                    );

                attachment = fileChooser.showOpenDialog(fileButton.getScene().getWindow());

                if (attachment == null) {
                    return;
                }
                try {
                    attachData = Files.readAllBytes(attachment.toPath());
                } catch (IOException e) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Unable to open and read attachment");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    alert.setContentText(e.getMessage() + "\n" + sw.toString());
                    alert.showAndWait();
                    // Resetting attachment keeps the button in attach mode and stops the
                    // unreadable file from being sent.
                    attachment = null;
                }
                if (attachment != null) {
                    // On success the button becomes Remove Attachment, and the info field shows
                    // text such as "notes.txt (512 bytes)".
                    setClearButtonCapability();
                    attachInfo.setText(attachment.getName() + " (" + attachData.length + " bytes)");
                    attachInfo.setDisable(false);
                }
            }
        });
    }

    /**
     * Turn on the <code>Remove Attachment</code> button.
     */
    private void setClearButtonCapability() {
        fileButton.setText("Remove Attachment");

        fileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clears both attachment fields and the info field, then puts the button back into
                // attach mode.
                attachment = null;
                attachData = null;
                attachInfo.clear();
                attachInfo.setDisable(true);
                setAttachButtonCapability();
            }
        });
    }

    /**
     * Logic to turn the start button on/off.
     */
    private void reevaluateStartCondition() {
        // Check if all values are valid
        int portNumber = 0;

        try {
            // A non-numeric or empty port disables Start at once, before the other fields are
            // read.
            portNumber = Integer.parseInt(port.getText());
        } catch (Exception e) {
            startButton.setDisable(true);
            return;
        }
        // naive addr check
        String id = identity.getText().trim();
        String ip = interfaces.getSelectionModel().getSelectedItem().split(" ")[0].trim();

        // Discovery and None need no address; Manual needs text of exactly the form host:port.
        boolean validContact = contact.getValue().equals(CONTACT_DISCOVERY) || contact.getValue().equals(CONTACT_NONE);

        if (!validContact) {
            String[] ss = contactValue.getText().split(":");
            if (ss.length == 2) {
                try {
                    new Host(InetAddress.getByName(ss[0]), Integer.parseInt(ss[1]));
                    validContact = true;
                } catch (Exception e) {
                }
            }
        }

        // valid values?
        try {
            // Start is enabled only when the contact is valid, the port is between 1025 and 59999,
            // the identity is not blank and the interface address resolves; an exception while
            // resolving also disables it.
            if (validContact && portNumber > 1024 && portNumber < 60000 && !id.isEmpty() && !id.isBlank() &&
                    !ip.isEmpty() && !ip.isBlank() && InetAddress.getByName(ip) != null)
                startButton.setDisable(false);
            else
                startButton.setDisable(true);
        } catch (Exception e) {
            startButton.setDisable(true);
        }
    }

    /**
     * Contact Discovery by multicast.
     */
    public final String CONTACT_DISCOVERY = "Multicast Discovery";

    /**
     * Contact by hostname and port.
     */
    public final String CONTACT_MANUAL = "Manual";

    /**
     * No contact and we're starting a new swarm.
     */
    public final String CONTACT_NONE = "None";

    /**
     * Populate the contact combo-box with the options avaliable.
     * @param properties the configuration read on start.
     */
    private void loadComboBoxWithContact(Properties properties) {
        // These three strings serve both as the combo items and as the labels matched in the
        // switch statements here and in the Start handler.
        contact.getItems().add(CONTACT_DISCOVERY);
        contact.getItems().add(CONTACT_MANUAL);
        contact.getItems().add(CONTACT_NONE);

        // The configured contact is read once and reused whenever Manual is chosen.
        String c = properties.getProperty("HyParView.contact");

        // The listener is added before the initial selection below, so that selection already sets
        // the state of the contact field.
        contact.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                switch (newValue) {
                    case CONTACT_MANUAL -> {
                        contactValue.setDisable(false);
                        // Manual refills the field with the configured contact unless it was
                        // absent or "none".
                        contactValue.setText(c == null || c.equalsIgnoreCase("none") ? "" : c);
                    }
                    case CONTACT_DISCOVERY -> {
                        contactValue.clear();
                        contactValue.setDisable(true);
                    }
                    case CONTACT_NONE -> {
                        contactValue.clear();
                        contactValue.setDisable(true);
                    }
                    default -> {
                        contactValue.clear();
                        contactValue.setDisable(true);
                    }
                }
                reevaluateStartCondition();
            }
        });

        // No configured contact means discovery, "none" in any letter case means None, and any
        // other value is taken as a manual host:port.
        if (c == null) {
            contact.getSelectionModel().select(CONTACT_DISCOVERY);
        } else if (c.equalsIgnoreCase("none")) {
            contact.getSelectionModel().select(CONTACT_NONE);
        } else {
            contact.getSelectionModel().select(CONTACT_MANUAL);
            contactValue.setText(c);
        }
    }

    /**
     * Fill the combo box with the machine's interfaces up to now.
     * @param address the address to be selected.
     */
    private void loadComboBoxWithInterfaces(String address) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            boolean selected = false;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // Only interfaces that are up are listed, with each of their addresses shown as
                // "address (display name)".
                if (networkInterface.isUp()) {
                    for (InterfaceAddress ifAddr : networkInterface.getInterfaceAddresses()) {
                        String ip = ifAddr.getAddress().getHostAddress();
                        String displayName = ip + " (" + networkInterface.getDisplayName() + ")";
                        interfaces.getItems().add(displayName);
                        // The first listed address that equals the host's address is selected.
                        if (!selected && address != null && address.equals(ip)) {
                            interfaces.getSelectionModel().select(displayName);
                            selected = true;
                        }
                    }
                }
                // Until a match is found, the first entry is selected after each interface. A
                // later match still replaces it, and without any match the first entry stays
                // selected.
                if (!selected && interfaces.getItems().size() != 0) interfaces.getSelectionModel().select(interfaces.getItems().getFirst());
            }
        } catch (SocketException e) {
            // If the interfaces cannot be listed, the error is printed and the combo keeps
            // whatever was already added.
            e.printStackTrace();
        }
    }

    @Override
    public void deliverUserMessage(UserMessage m) {
        // add on the unbounded queue does not block the caller; the message appears only once
        // listUpdater is running.
        queue.add(m); // handed over to the list updater thread
    }

    /**
     * Shut down the application.
     */
    public void shutdown() {
       // Ends the whole process with status 0.
       System.exit(0);
    }
}
