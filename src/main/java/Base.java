import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

// base de l'applet: elle place elle-meme ses composants (position) et peint a travers une image
// hors ecran (offPaint), sans effacer l'ecran avant, donc sans clignotement
public abstract class Base extends Applet implements LayoutManager {

  // offscreen image painting method
  public abstract void offPaint(Graphics g);

  // positionnement des boutons
  public abstract void position();

  /**
   * Calls paint directly instead of the default update, which clears the screen first; skipping
   * that clear is what avoids the flicker.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void paint(Graphics g) {
    // A new offscreen image at the current size on every paint, so a resize needs no extra
    // bookkeeping.
    Image image = createImage(getWidth(),getHeight());
    Graphics og = image.getGraphics();
    og.setColor(getBackground());
    og.fillRect(0,0,getWidth(),getHeight());
    offPaint(og);
    og.dispose();
    g.drawImage(image,0,0,this);
  }

  // implementation de l'interface LayoutManager
  public void addLayoutComponent(String name,Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  /**
   * Preferred and minimum size are both the current size, so layout never asks to resize the
   * applet.
   */
  public Dimension preferredLayoutSize(Container parent) {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(Container parent) {
    return parent.getSize();
  }

  /**
   * Every layout pass runs position(), so controls return to where it puts them.
   */
  public void layoutContainer(Container parent) {
    position();
  }
}
