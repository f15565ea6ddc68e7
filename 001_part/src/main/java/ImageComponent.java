import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

// Class: ImageComponent
// Handles images as a custom AWT component, with an optional
// alternate image selected through useAlt.

public class ImageComponent extends Canvas implements ImageObserver {
	Image image;
	Image altImage;

	MediaTracker imageTracker;

	private String label;  // use getLabel and setLabel
	private int imageHeight;  // use getHeight
	private int imageWidth;  // use getWidth
	private boolean setup = false;
	private boolean altSetup = false; 
	private boolean useAlt = false;  //If altImage should be used instead of image

	// Method: useAlt
	// Determine which image to use
	// Called: by Applications and Applets
	public void useAlt (boolean useAlt) {
		this.useAlt = useAlt;
		repaint();
	}

	// Method: getLabel
	// Called: by Applications and Applets
	public String getLabel () {
		return label;
	}

	// Method: setLabel
	// Called: by Applications and Applets
	public void setLabel (String label) {
		this.label = label;
	}

	// Method: imageUpdate
	// Called: by System
	public boolean imageUpdate (Image image,
	int infoflags,
	int x,
	int y,
	int imageWidth,
	int imageHeight) {
		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;
		repaint();
		// no further updates are requested for this image
		return false;
	}
	    
	// Method: getHeight
	// Called: by Applications and Applets
	// If the image size is not known yet, returns -1
	public int getHeight () {
		// Make sure there is an image
		imageSetup();
		return imageHeight;
	}
	 
	// Method: getWidth
	// Called: by Applications and Applets
	// If the image size is not known yet, returns -1
	public int getWidth () {
		    
		// Make sure there is an image
		imageSetup();
		    
		return imageWidth;
	}

	// Method: setAltImage
	//Called: by Applications and Applets
	//If altImage is setup before the main Image is drawn then signal that you want the
	//altImage to be drawn by setting useAlt to true. 
	public void setAltImage(Image altImage) {
	    if(altSetup == true)
		    imageTracker.removeImage(this.altImage, 1);

	    this.altImage = altImage;

	    altSetup = true;
	    imageTracker.addImage(this.altImage, 1);
	    imageSetup();
	
	}

	// Method: setImage
	// Called: by Applications and Applets
	public void setImage (Image image) {
		if (setup == true)
			imageTracker.removeImage(this.image, 0);
		
		this.image = image;
		
		setup = true;
		
		imageTracker.addImage(this.image, 0);
		
		imageSetup();
	}
	    
	// Method: imageSetup
	// Called: locally
	void imageSetup () {
		// Start the image drawing in case its not already loaded
		repaint();
		
		// Set the size for layout managers
	    imageHeight = image.getHeight(this);
	    imageWidth = image.getWidth(this);
	}
	
	// Method: imageComponent constructor
	// Called: by Applications and Applets
	public ImageComponent(Image image) {
		// Create the imageTracker
		imageTracker = new MediaTracker(this);
		
		setImage(image);
	}
	 
	// Method: paint
	// Called: by System
	public void paint(Graphics graphics) {
		setBackground(Color.black);
		if(useAlt == true) {
			if( altImage != null )
					graphics.drawImage(altImage,0,0,this);
			else
				setBackground(Color.red);
		}
		else {
			graphics.drawImage(image,0,0,this);
		}
		
		// check to see if the image is ready or not
		if (imageTracker.checkID(0, true)) {
			// set the dimensions
			setSize(image.getWidth(this), image.getHeight(this));
		}
	}
	
	// Method: update
	// Called: by System
	public void update (Graphics graphics) {
		paint(graphics);
	}

	// Method: getPreferredSize
	// Called: by AWT
	public Dimension getPreferredSize () {
		return new Dimension(imageWidth, imageHeight);
	}
}
