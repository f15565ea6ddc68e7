import java.net.URL;

// Class: setup
// Where the program finds its picture, for the window icon and the splash screen.
// dixie.gif, beside the classes, is a blank placeholder image.
public class setup {
	static URL getIcon() {
		return setup.class.getResource("dixie.gif");
	}
}
