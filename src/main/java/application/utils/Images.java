package application.utils;

import java.util.HashMap;

import javafx.scene.image.Image;

public class Images {

	/**
	 * Entries are never removed.
	 */
	private static HashMap<String, Image> loadedImages = new HashMap<String, Image>();
	
	private Images() {}
	
	/**
	 * Get image by name. Image gets loaded if it isnt loaded at the moment
	 * @param name Image source path
	 * @return Image
	 */
	public static Image getImage(String name)
	{
		Image image = loadedImages.get(name);
		if (image == null)
		{
			// Leading slash resolves the name from the classpath root, not this package.
			image = new Image(Images.class.getResourceAsStream("/" + name));
			loadedImages.put(name, image);
		}
		return image;
	}
}
