import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// Class: Splash
// The picture shown at start-up, gone by itself after a few seconds or when clicked
public class Splash extends CWindow implements Runnable {

	// Method: Splash Constructor
	// Called: by dixie, at start and from Options > Show Splash Screen
	public Splash() {
		super(new Frame());
		ImageComponent picture = new ImageComponent(Toolkit.getDefaultToolkit().getImage(setup.getIcon()));
		try {
			picture.imageTracker.waitForID(0); // know the size before packing
		} catch (InterruptedException e) {
		}
		picture.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		});
		add(picture);
		setAlwaysOnTop(true); // over the main window, which shows after it
		pack();
		center();
		show();
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(5000); // 5 seconds
		} catch (InterruptedException e) {
		}
		dispose();
	}
}
