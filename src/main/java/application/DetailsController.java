/*
 * Shows one received message in a details window and lets the user open or save its attachment.
 * setMessage stores the message and fills the fields through render, which also turns the three
 * attachment controls on or off through enableAttach. The handlers wired in initialize all read
 * the stored msg, so setMessage has to run before Open or Save can be pressed. OK drops the
 * reference and closes the window. Viewing hands the attachment name and bytes to a ViewerControl
 * in a new stage, and saving writes the bytes to a file picked in a reused FileChooser.
 */
package application;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import tardis.app.data.UserMessage;

/**
 * Message Details form.
 */
public class DetailsController {

    /**
     * Open the attachment in an internal frame (viewer) button.
     */
    @FXML
    public Button open;

    /**
     * Save the attachment button.
     */
    @FXML
    public Button save;

    /**
     * Close the window button.
     */
    @FXML
    public Button ok;

    /**
     * The body of the message to display.
     */
    @FXML
    public TextArea body;

    /**
     * The alias of the sender as per the message.
     */
    @FXML
    public TextField alias;

    /**
     * The timestamp of the message.
     */
    @FXML
    public TextField timestamp;

    /**
     * The sender host of the message.
     */
    @FXML
    public TextField host;

    /**
     * The attachment information.
     */
    @FXML
    public TextField attachInfo;

    /**
     * A reference to the message.
     */
    private UserMessage msg = null;

    /**
     * Used to prompt to save the attachment.
     */
    private FileChooser fileChooser;

    /**
     * Construct the controller.
     */
    public DetailsController() {
        // One chooser lasts for the controller's lifetime; the Save handler rebuilds its filters
        // on every use.
        fileChooser = new FileChooser();
        fileChooser.setTitle("Save attachment as...");
    }

    /**
     * Initialize the controller.
     */
    @FXML
    public void initialize() {
        ok.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clearing msg before closing leaves the controller holding no message; the window
                // is reached through the button's scene, so no stage reference is kept.
                msg = null;
                Stage stage = (Stage) ok.getScene().getWindow();
                stage.close();
            }
        });

        open.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    ViewerControl vc = new ViewerControl();
                    Stage stage = new Stage();
                    // When the user closes the viewer window, cleanUp is called on the viewer.
                    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            vc.cleanUp();
                        }
                    });
                    stage.setTitle("Attachment Viewer: " + msg.getAttachmentName());
                    stage.setScene(new Scene(new BorderPane(vc.getViewer()), 800, 600));
                    // The stage is shown before render, so the viewer node is already in a visible
                    // scene when content is loaded into it.
                    stage.show();
                    vc.render(msg.getAttachmentName(), msg.getAttach());
                } catch (Exception e) {
                    // Any failure while building or rendering the viewer opens a modal error alert
                    // whose body is the full stack trace, which is also printed to standard error.
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Unable to view attachment: " + msg.getAttachmentName());
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    alert.setContentText(sw.toString());
                    e.printStackTrace();
                    alert.showAndWait();
                }
            }
        });

        save.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The last dot-separated piece of the attachment name becomes the extension:
                // "report.final.pdf" splits into [report, final, pdf], so the second filter is
                // labelled pdf and matches *.pdf.
                String[] name = msg.getAttachmentName().split("\\.");
                // Clearing first leaves exactly these two filters each time the reused chooser
                // opens.
                fileChooser.getExtensionFilters().clear();
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All Files", "*.*"),
                        new FileChooser.ExtensionFilter(name[name.length-1], "*." + name[name.length-1])
                    );

                fileChooser.setInitialFileName(msg.getAttachmentName());

                File selectedFile = fileChooser.showSaveDialog(save.getScene().getWindow());

                // A null result means the dialog was cancelled, so nothing is written.
                if (selectedFile == null) {
                    return;
                }

                // A chosen name without a dot gets the attachment's extension: choosing "copy" for
                // report.pdf writes copy.pdf.
                if (!selectedFile.getName().contains(".")) {
                    selectedFile = new File(selectedFile.getAbsolutePath() + "." + name[name.length-1]);
                }

                try {
                    // CREATE_NEW makes the write fail with an IOException when the file already
                    // exists, so an existing file is never overwritten; that failure is reported
                    // in the alert below.
                    Files.write(selectedFile.toPath(), msg.getAttach(), StandardOpenOption.CREATE_NEW);
                } catch (IOException e) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Unable to save attachment to: " + selectedFile.toPath().toString());
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    alert.setContentText(e.getMessage() + "\n" + sw.toString());
                    alert.showAndWait();
                }
            }
        });
    }

    /**
     * Keep the reference of the message localy and render it.
     * @param msg the message to render.
     */
    public void setMessage(UserMessage msg) {
        // The reference is kept because the Open and Save handlers read the attachment from it
        // later.
        this.msg = msg;
        render();
    }

    /**
     * Render the message.
     */
    private void render() {
        // With no message, the fields keep whatever they already showed.
        if (msg == null) return;

        body.setText(msg.getMessage());
        alias.setText(msg.getAlias());
        timestamp.setText(msg.getTimeStampRepresentation());
        host.setText(msg.getSender());
        if (msg.hasAttachment()) {
            // Shows text such as "photo.jpg (2048 bytes)", using the size the message reports.
            attachInfo.setText(msg.getAttachmentName() + " (" + msg.getAttachSize() + " bytes)");
        } else {
            attachInfo.clear();
        }

        // Open, Save and the info field are enabled only when the message has an attachment.
        enableAttach(msg.hasAttachment());
    }

    /**
     * Allow or disallow the attachment actions.
     * @param enable <code>true</code> enables if there is an actual attachment.
     */
    private void enableAttach(boolean enable) {
        open.setDisable(!enable);
        save.setDisable(!enable);
        attachInfo.setDisable(!enable);
    }
}
