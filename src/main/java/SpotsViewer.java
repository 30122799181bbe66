import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Stands in for the applet viewer, which JDK 17 no longer has: it puts Spots in a window and calls
// init() then start() on it, as an applet host would.
public class SpotsViewer {

  public static void main(String[] args) {
    Frame frame = new Frame("Spots");
    Spots spots = new Spots();
    frame.add(spots);
    // init before start, the order an applet host uses.
    spots.init();
    spots.start();
    // the window holds the grid area and every control where position() puts it
    spots.position();
    int right = spots.XOFF+spots.SIZE_X;
    // The width is the farthest right edge of the grid or of any control.
    for (Component c : spots.getComponents()) right = Math.max(right,c.getX()+c.getWidth());
    spots.setPreferredSize(new Dimension(right,spots.YOFF+spots.SIZE_Y));
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole JVM.
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }
}
