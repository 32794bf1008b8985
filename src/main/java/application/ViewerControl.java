/*
 * Shows a byte array in a WebView by writing it to a temporary file and loading that file's URI;
 * cleanUp deletes the file again.
 */
package application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javafx.fxml.FXML;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class ViewerControl {

	@FXML private final WebView viewer = new WebView();
	private final WebEngine engine = viewer.getEngine();
	private File f;
	
	@FXML
	public void initialize() {
		
	}
	
	public void render( String filename, byte [] data) throws IOException {
		
		// filename becomes the temp file's suffix, so its extension is kept; f refers only to the
		// latest file, the one cleanUp deletes.
		f = File.createTempFile("tmp", filename );
		Files.write( f.toPath(), data, StandardOpenOption.WRITE);
		System.err.println("Loading file: "+f.getAbsolutePath()+" => "+f.toURI().toString() );
		engine.load( f.toURI().toString() );
	}

	public WebView getViewer() {
		return viewer;
	}
	
	public void cleanUp() {
		
		// Delete errors are ignored and f is cleared, so a second call does nothing.
		if( f == null ) return;
		try {
			Files.delete(f.toPath());
		}catch(Exception e) {}
		f = null;
	}
}
