/*
 * Loads the settings from the classpath resource config.properties into one Logic, then loads the
 * main window from FXML and shows it. Closing the window first runs the controller's shutdown.
 */
package application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import tardis.app.Logic;

/**
 * Starts the program: the settings, the logic and the main window.
 */
public class Main extends Application {

    /**
     * Static so that other classes reach the one Logic; the tests also assign it directly.
     */
    public static Logic logic;

    @Override
    public void start(Stage stage) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Main.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        }
        // Built before the FXML load, so any controller code run during the load already finds it.
        logic = new Logic(properties);

        FXMLLoader loader = new FXMLLoader(Main.class.getResource("MainWindow.fxml"));
        Parent root = loader.load();
        MainWindowController controller = loader.getController();
        stage.setTitle("Swarm Messenger");
        stage.setScene(new Scene(root));
        stage.setOnCloseRequest(event -> controller.shutdown());
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
