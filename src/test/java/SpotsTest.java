/*
 * Drives Spots through its own listener methods (actionPerformed, focusLost, itemStateChanged,
 * mouseReleased) with hand-built AWT events, then checks the world array, the text fields, the
 * layout and the painted pixels. make() builds and inits a Spots with no window, while open() goes
 * through SpotsViewer.main, so each test that opens a window disposes it in finally. step() copies
 * one start world in, sets the FFT and multicore boxes, and presses the step button, so the direct
 * sum, the FFT and the multicore path can be compared on the same start. The last test checks FFT
 * alone against the plain discrete sum.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

// Each job of Spots driven through its own handlers; AWT needs a display (Xvfb in CI).
class SpotsTest {

  /**
   * init() without start(), and with no frame around it, so no animation runs until a test asks
   * for one.
   */
  static Spots make() {
    Spots s = new Spots();
    s.init();
    return s;
  }

  // the window that the start class opens
  static Spots open() {
    SpotsViewer.main(new String[0]);
    // The last frame in the list is taken as the one main just created, and its first child is the
    // Spots that main added.
    Frame[] frames = Frame.getFrames();
    return (Spots) frames[frames.length - 1].getComponent(0);
  }

  static void close(Spots s) {
    ((Frame) s.getParent()).dispose();
  }

  /**
   * The action command is empty, so the handler can only tell buttons and fields apart by the
   * event source.
   */
  static void act(Spots s, Object source) {
    s.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
  }

  /**
   * Sets the text, then fires the action that Enter in the field would send.
   */
  static void type(Spots s, TextField field, String text) {
    field.setText(text);
    act(s, field);
  }

  /**
   * Same text change, committed by focus loss instead of Enter, so both paths of each field get
   * tested.
   */
  static void leave(Spots s, TextField field, String text) {
    field.setText(text);
    s.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
  }

  /**
   * setState fires no event by itself, so the handler gets an event whose SELECTED or DESELECTED
   * matches the new state.
   */
  static void tick(Spots s, Checkbox box, boolean on) {
    box.setState(on);
    s.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
                                     on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
  }

  /**
   * One release at panel coordinates with no modifiers, the only mouse event the click tests send.
   */
  static void click(Spots s, int x, int y) {
    s.mouseReleased(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
  }

  /**
   * Every cell holds 0 or 1, so the sum is the number of black cells.
   */
  static int black(Spots s) {
    return Arrays.stream(s.world).sum();
  }

  // one Temps + 1 from the given world
  static int[] step(Spots s, int[] start, boolean fft, boolean multicore) {
    // Copies into the existing world, so start must have exactly the current world length.
    System.arraycopy(start, 0, s.world, 0, start.length);
    tick(s, s.fftBox, fft);
    tick(s, s.multicoreBox, multicore);
    act(s, s.evoButton);
    // A copy, so the next step cannot change the result the caller holds.
    return s.world.clone();
  }

  @Test
  void startOpensTheWindowWithARandomWorldAndTheDefaults() {
    Spots s = open();
    try {
      assertEquals(256 * 256, s.world.length);
      double share = black(s) / (double) s.world.length;
      // With the default alea of 0.1, about 6554 of the 65536 cells should be black, well inside 9
      // to 11 percent.
      assertTrue(share > 0.09 && share < 0.11, "black share " + share);
      assertEquals(Arrays.asList("256", "256", "0.42", "12.0", "6.0", "0.1", "10", "0.33"),
          Arrays.asList(s.widthText.getText(), s.heightText.getText(), s.lambdaText.getText(),
              s.R1Text.getText(), s.R2Text.getText(), s.aleaText.getText(),
              s.dodoText.getText(), s.rainText.getText()));
      assertTrue(s.fftBox.getState() && s.multicoreBox.getState());
      assertEquals("FreeSans", s.evoButton.getFont().getFontName());
      // laid out by position() through Base, inside the window
      s.evoButton.setLocation(0, 0);
      s.invalidate();
      s.validate();
      assertEquals(s.XOFF4, s.evoButton.getX());
      assertTrue(s.getWidth() >= s.aleaLabel.getX() + s.aleaLabel.getWidth());
      assertTrue(s.getHeight() >= s.YOFF + s.SIZE_Y);
    } finally {
      close(s);
    }
  }

  @Test
  void stepGrowsADiscAndFftMatchesTheDirectSum() {
    Spots s = make();
    act(s, s.emptyButton);
    s.setState(100, 100, 1);
    int[] one = s.world.clone();
    for (boolean fft : new boolean[] {true, false}) {
      int[] after = step(s, one, fft, true);
      for (int y = 0; y < 256; y++)
        for (int x = 0; x < 256; x++) {
          // With the default R2 of 6, a lone cell leaves a disc of radius 6: the cell (106,100)
          // has d2 = 36 and stays black, while (107,100) has d2 = 49 and does not.
          int d2 = (x - 100) * (x - 100) + (y - 100) * (y - 100);
          assertEquals(d2 <= 36 ? 1 : 0, after[x + y * 256], "fft " + fft + " at " + x + "," + y);
        }
    }

    s.rand = new Random(1);
    // The seeded generator makes the random worlds repeatable; 257 is prime and 300 is no power of
    // two, so the FFT takes its general-factor path.
    for (String[] size : new String[][] {{"256", "256"}, {"257", "300"}}) {
      type(s, s.widthText, size[0]);
      type(s, s.heightText, size[1]);
      act(s, s.randButton);
      int[] start = s.world.clone();
      int[] direct = step(s, start, false, false);
      // Makes sure the step changed something, so the equalities below are not trivially true.
      assertTrue(!Arrays.equals(start, direct));
      assertArrayEquals(direct, step(s, start, true, false), "fft at " + size[0]);
      assertArrayEquals(direct, step(s, start, true, true), "multicoeur at " + size[0]);
    }
  }

  @Test
  void animerStepsUntilStop() throws InterruptedException {
    Spots s = make();
    int[] start = s.world.clone();
    // a handler (a click, a field) holds threadShallWait: the first step waits for it
    s.threadShallWait = true;
    act(s, s.runButton);
    assertEquals("Stop", s.runButton.getLabel());
    Thread.sleep(300);
    assertTrue(!s.evolving);
    assertArrayEquals(start, s.world);
    s.threadShallWait = false;
    long end = System.currentTimeMillis() + 10000;
    while (Arrays.equals(start, s.world) && System.currentTimeMillis() < end) Thread.sleep(10);
    assertTrue(!Arrays.equals(start, s.world), "no step while animating");
    act(s, s.runButton);
    // The handler sets threadStopped itself, before the thread has finished.
    assertTrue(s.threadStopped);
    // the animation thread sets the label just after it stops
    while (s.runButton.getLabel().equals("Stop") && System.currentTimeMillis() < end) Thread.sleep(10);
    assertEquals("Animer", s.runButton.getLabel());
    int[] stopped = s.world.clone();
    Thread.sleep(100);
    // No step may land once the thread has stopped.
    assertArrayEquals(stopped, s.world);
  }

  @Test
  void viderEmptiesAndAleatoireRefillsAtAlea() {
    Spots s = make();
    act(s, s.emptyButton);
    assertEquals(0, black(s));
    type(s, s.aleaText, "0.5");
    act(s, s.randButton);
    double share = black(s) / (double) s.world.length;
    // Half of 65536 cells, with a margin of 2 percent.
    assertTrue(share > 0.48 && share < 0.52, "black share " + share);
  }

  @Test
  void sizeFieldsMakeANewWorldOrPutTheOldValueBack() {
    Spots s = make();
    Complex[] convolutor = s.convolutor;
    type(s, s.widthText, "300");
    // Changing the height through focus loss also rebuilds the world and the convolution array at
    // the new size.
    leave(s, s.heightText, "10");
    assertEquals(300 * 10, s.world.length);
    assertEquals(300 * 10, s.convolutor.length);
    assertNotSame(convolutor, s.convolutor);

    leave(s, s.widthText, "abc");
    assertEquals("300", s.widthText.getText());
    type(s, s.widthText, "20"); // box 45 > 40
    assertEquals("300", s.widthText.getText());
    type(s, s.widthText, "901"); // box 0
    assertEquals("300", s.widthText.getText());
    type(s, s.heightText, "701");
    assertEquals("10", s.heightText.getText());
    // Refused sizes leave the world as it was.
    assertEquals(300 * 10, s.world.length);
  }

  @Test
  void lambdaR1R2ChangeTheNextStep() {
    Spots s = make();
    act(s, s.emptyButton);
    s.setState(20, 20, 1);
    s.setState(28, 20, 1); // 8 away: in the ring between R2 and R1
    int[] start = s.world.clone();
    assertEquals(1, step(s, start, true, true)[20 + 20 * 256]); // 1 - 0.42
    type(s, s.lambdaText, "2");
    assertEquals(0, step(s, start, true, true)[20 + 20 * 256]); // 1 - 2
    type(s, s.R1Text, "7");
    int[] after = step(s, start, true, true);
    assertEquals(1, after[20 + 20 * 256]); // the other cell is out of R1
    assertEquals(1, after[24 + 20 * 256]); // both within R2
    type(s, s.R2Text, "3");
    assertEquals(0, step(s, start, true, true)[24 + 20 * 256]); // both in the ring

    // Bad numbers are replaced by the last good values, written back as doubles.
    leave(s, s.lambdaText, "x");
    leave(s, s.R1Text, "x");
    leave(s, s.R2Text, "x");
    assertEquals(Arrays.asList("2.0", "7.0", "3.0"),
        Arrays.asList(s.lambdaText.getText(), s.R1Text.getText(), s.R2Text.getText()));
  }

  @Test
  void aleaRainAndDelayAreClamped() {
    Spots s = make();
    type(s, s.aleaText, "5");
    // Values above 1 are clamped to 1.0.
    assertEquals(1.0, s.alea);
    leave(s, s.aleaText, "-1");
    assertEquals(0.0, s.alea);
    type(s, s.rainText, "2e6");
    assertEquals(1e6, s.rainRate);
    leave(s, s.rainText, "-3");
    assertEquals(0.0, s.rainRate);
    type(s, s.dodoText, "30000");
    // The delay is capped at 20000 and the capped value is written back into the field.
    assertEquals(20000, s.dodo);
    assertEquals("20000", s.dodoText.getText());
    type(s, s.dodoText, "-5");
    assertEquals(0, s.dodo);
  }

  @Test
  void pluieFlipsRainRateCells() {
    Spots s = make();
    // Seed 2 makes the rain positions repeatable: at rate 2, two distinct cells turn black on the
    // empty world.
    s.rand = new Random(2);
    act(s, s.emptyButton);
    tick(s, s.rainBox, true);
    type(s, s.rainText, "2");
    act(s, s.evoButton);
    assertEquals(2, black(s));
    act(s, s.emptyButton);
    tick(s, s.rainBox, false);
    act(s, s.evoButton);
    assertEquals(0, black(s));
  }

  @Test
  void clickTogglesTheCellUnderThePointer() {
    Spots s = make();
    act(s, s.emptyButton);
    // One pixel inside cell (5,7), past its top-left corner.
    int x = s.XOFF + s.box * 5 + 1, y = s.YOFF + s.box * 7 + 1;
    click(s, x, y);
    assertEquals(1, s.getState(5, 7));
    assertEquals(1, black(s));
    click(s, x, y);
    assertEquals(0, black(s));
    // One pixel left of the grid, then the first pixel past its right edge: both clicks leave the
    // world unchanged.
    click(s, s.XOFF - 1, y);
    click(s, s.XOFF + s.box * s.width, y);
    assertEquals(0, black(s));
  }

  @Test
  void paintDrawsBlackCellsBlackOrInverted() {
    Spots s = open();
    try {
      act(s, s.emptyButton);
      s.setState(3, 4, 1);
      for (boolean invert : new boolean[] {false, true}) {
        tick(s, s.invertBox, invert);
        BufferedImage image = new BufferedImage(s.getWidth(), s.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        // Paints straight into an image through Base's offscreen path, with no screen needed.
        s.paint(image.getGraphics());
        int on = image.getRGB(s.XOFF + s.box * 3, s.YOFF + s.box * 4);
        int off = image.getRGB(s.XOFF + s.box * 4, s.YOFF + s.box * 4);
        assertEquals(invert ? Color.white.getRGB() : Color.black.getRGB(), on);
        assertEquals(invert ? Color.black.getRGB() : Color.white.getRGB(), off);
        // The pixel (2,2) lies outside the grid and keeps the background colour.
        assertEquals(s.getBackground().getRGB(), image.getRGB(2, 2));
      }
    } finally {
      close(s);
    }
  }

  @Test
  void fftIsTheDiscreteTransformForAnyLength() {
    Random rand = new Random(3);
    for (int n : new int[] {1, 12, 257}) {
      Complex[] in = new Complex[n];
      for (int i = 0; i < n; i++) in[i] = new Complex(rand.nextDouble(), rand.nextDouble());
      Complex[] out = new Complex[n];
      new FFT(n).transform(in, out);
      for (int k = 0; k < n; k++) {
        double re = 0, im = 0;
        for (int j = 0; j < n; j++) {
          // The product j*k is taken in long and reduced mod n before the angle is formed, so it
          // cannot overflow and the angle stays small.
          double a = -2 * Math.PI * ((long) j * k % n) / n;
          re += in[j].re * Math.cos(a) - in[j].im * Math.sin(a);
          im += in[j].re * Math.sin(a) + in[j].im * Math.cos(a);
        }
        assertEquals(re, out[k].re, 1e-9, "n " + n + " k " + k);
        assertEquals(im, out[k].im, 1e-9, "n " + n + " k " + k);
      }
    }
  }
}
