/*
 * Runs a cellular automaton on a wrap-around grid of 0/1 cells. Each step sums, for every cell,
 * the live cells within radius R1: each counts +1 within R2 and -lambda in the ring beyond. The
 * cell becomes 1 if the sum is positive and 0 if it is negative. The sum is found either directly
 * or as a circular convolution through 2D FFT with a precomputed kernel spectrum, and the row and
 * column passes can be spread over a thread pool. AWT controls edit the parameters, and a
 * background thread calls evolve in a loop. Handlers and that thread coordinate through volatile
 * flags, and init must run before anything else.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the listener for every control and as the Runnable of the animation thread; event
 * sources are told apart by comparing getSource with the component fields.
 */
public class Spots extends Base
    implements ActionListener,ItemListener,MouseListener,Runnable, FocusListener {

  public Button		 evoButton;
  public Button		 resetButton;
  public Button		 randButton;
  public Button		 emptyButton;
  public Button		 runButton;
  public Checkbox		 invertBox;
  public Checkbox               fftBox;
  public Checkbox               multicoreBox;
  public Checkbox               rainBox;
  public TextField		 lawText;
  public TextField		 widthText;
  public TextField	 	 heightText;
  public TextField		 dodoText;
  public TextField		 lambdaText;
  public TextField		 R1Text;
  public TextField		 R2Text;
  public TextField		 aleaText;
  public TextField            rainText;
  public Label			 lawLabel;
  public Label			 widthLabel;
  public Label		  	 heightLabel;
  public Label			 dodoLabel;
  public Label			 lambdaLabel;
  public Label			 R1Label;
  public Label			 R2Label;
  public Label			 aleaLabel;
  public Label                rainLabel;

  /**
   * Set by stopRun to ask the run loop to exit; cleared again by stopRun once the thread has
   * ended.
   */
  public volatile boolean	 stopThread;
  /**
   * True whenever no animation thread is running; startRun clears it before launching one, and run
   * sets it as its very last flag write.
   */
  public volatile boolean       threadStopped;
  /**
   * True only inside the body of evolve; handlers spin until it is false before they touch the
   * grid or kernel.
   */
  public volatile boolean       evolving;
  /**
   * Raised by a handler that needs exclusive access; evolve and run yield while it is set.
   */
  public volatile boolean       threadShallWait;

  /**
   * Sleep between animation steps, clamped to 0..20000 by the dodoText handler and read by run on
   * every loop.
   */
  public int                    dodo; // en ms
  
  public boolean inited = false;
  
  // parametres

  public int width,height; // taille de la grille

  /**
   * Row-major cells, index x+y*width, each 0 or 1.
   */
  public int[] world;

  /**
   * Transform of the kernel, same layout as world; it must be rebuilt whenever width, height, R1,
   * R2 or lambda changes.
   */
  public Complex[] convolutor;
  /**
   * Complex work buffer shared by recomputeConvolutor and the FFT passes of evolve, which is one
   * reason those two must never overlap.
   */
  public Complex[] temp;

  public double R1; // rayon exterieur
  public double R2; // rayon interieur
  public double lambda;
  public double alea; // taux de noir à l'aléatoire
  public double rainRate; // nombre moyen de cellules inversees par etape
  public boolean rain;

  public boolean multicore;
  public boolean invert;
  public boolean fft;
  
  /**
   * Pixel size of one cell on screen, set by reset.
   */
  public int box; // taille d'une boite (1 ou plus)

  public Random rand = new Random();

  public int DEFAULT_WIDTH = 256;
  public int DEFAULT_HEIGHT = 256;
  public double DEFAULT_LAMBDA = 0.42;
  public double DEFAULT_R1 = 12.0;
  public double DEFAULT_R2 = 6.0;
  public int DEFAULT_DODO = 10;
  public boolean DEFAULT_FFT = true;
  public double DEFAULT_ALEA = 0.1;
  public boolean DEFAULT_RAIN = false;
  public double DEFAULT_RAIN_RATE = 0.33;
  public boolean DEFAULT_MULTICORE = true;

  public int BOX_MAX=40; // taille max d'une case

  public int XOFF=30; // x et y du coin supérieur gauche de la grille
  public int YOFF=50;
  public int YOFF2=80;
  public int SIZE_X=900; // largeur utilisable pour la grille
  public int SIZE_Y=700; // hauteur utilisable pour la grille

  public int BX=15;
  public int XOFF4=950; // x des champs du menu de droite
  public int XOFF5=1040; // x des labels du menu de droite

  public int M=5;

  /**
   * Transform for columns (length height); fftW below is for rows (length width).
   */
  public FFT fftH;
  public FFT fftW;

  // fin parametres

  public void init() {
    super.init();
    setLayout(this);

    emptyButton = new Button("Vider");
    randButton = new Button("Aléatoire");
    widthText = new TextField();
    heightText = new TextField();
    dodoText = new TextField();
    lambdaText = new TextField();
    R1Text = new TextField();
    R2Text = new TextField();
    aleaText = new TextField();
    widthLabel = new Label("largeur");
    heightLabel = new Label("hauteur");
    dodoLabel = new Label("délai (ms)");
    lambdaLabel = new Label("lambda");
    R1Label = new Label("R1");
    R2Label = new Label("R2(<R1)");
    aleaLabel = new Label("aléa: tx de noir");
    invertBox = new Checkbox("inverser N&B");
    fftBox = new Checkbox("FFT  (accél.)");
    evoButton = new Button("Temps + 1");
    runButton = new Button("Animer");
    rainBox = new Checkbox("Pluie");
    rainLabel = new Label("taux de pluie");
    rainText = new TextField();

    multicoreBox = new Checkbox("Multicoeur (accél.)");

    // Any exception while loading or deriving the font is only printed, and the controls keep
    // their default font.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("FreeSans.ttf")) {
      Font f = Font.createFont(Font.TRUETYPE_FONT, in);
      Font font = f.deriveFont(13f);
      evoButton.setFont(font);
      runButton.setFont(font);
      randButton.setFont(font);
      emptyButton.setFont(font);
      widthText.setFont(font);
      heightText.setFont(font);
      dodoText.setFont(font);
      lambdaText.setFont(font);
      R1Text.setFont(font);
      R2Text.setFont(font);
      aleaText.setFont(font);
      widthLabel.setFont(font);
      heightLabel.setFont(font);
      dodoLabel.setFont(font);
      lambdaLabel.setFont(font);
      R1Label.setFont(font);
      R2Label.setFont(font);
      aleaLabel.setFont(font);
      invertBox.setFont(font);
      fftBox.setFont(font);
      rainBox.setFont(font);
      rainText.setFont(font);
      rainLabel.setFont(font);
      multicoreBox.setFont(font);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }

    // layout


    add(emptyButton);
    add(randButton);
    add(aleaText);
    add(widthText);
    add(heightText);
    add(lambdaText);
    add(R1Text);
    add(R2Text);
    add(invertBox);
    add(evoButton);
    add(runButton);
    add(dodoText);
    add(fftBox);
    add(rainBox);
    add(rainText);
    add(multicoreBox);
    add(lambdaLabel);
    add(dodoLabel);
    add(R1Label);
    add(R2Label);
    add(widthLabel);
    add(heightLabel);
    add(aleaLabel);
    add(rainLabel);

    evoButton.addActionListener(this);
    runButton.addActionListener(this);
    randButton.addActionListener(this);
    emptyButton.addActionListener(this);

    widthText.addActionListener(this);
    heightText.addActionListener(this);
    dodoText.addActionListener(this);
    lambdaText.addActionListener(this);
    R1Text.addActionListener(this);
    R2Text.addActionListener(this);
    aleaText.addActionListener(this);
    rainText.addActionListener(this);

    addMouseListener(this);

    invertBox.addItemListener(this);
    fftBox.addItemListener(this);
    rainBox.addItemListener(this);
    multicoreBox.addItemListener(this);

    // Leaving a field applies its value just as Enter does, through focusLost.
    widthText.addFocusListener(this);
    heightText.addFocusListener(this);
    dodoText.addFocusListener(this);
    lambdaText.addFocusListener(this);
    R1Text.addFocusListener(this);
    R2Text.addFocusListener(this);
    aleaText.addFocusListener(this);
    rainText.addFocusListener(this);

    //-----------------------------------------------------------------
    // configuration par defaut

    width = DEFAULT_WIDTH;
    height = DEFAULT_HEIGHT;
    dodo = DEFAULT_DODO;
    lambda = DEFAULT_LAMBDA; 
    R1 = DEFAULT_R1;
    R2 = DEFAULT_R2;
    fft = DEFAULT_FFT;
    alea = DEFAULT_ALEA;
    invert = false;
    rain = DEFAULT_RAIN;
    rainRate = DEFAULT_RAIN_RATE;
    multicore = DEFAULT_MULTICORE;

    // No thread exists yet, so the first startRun will launch one.
    threadStopped = true;
    stopThread = false;
    evolving = false;
    threadShallWait = false;

    widthText.setText(new Integer(width).toString());      
    heightText.setText(new Integer(height).toString());
    dodoText.setText(new Integer(dodo).toString());
    lambdaText.setText(new Double(lambda).toString());
    R1Text.setText(new Double(R1).toString());
    R2Text.setText(new Double(R2).toString());
    aleaText.setText(new Double(alea).toString());
    rainText.setText(new Double(rainRate).toString());
    rainBox.setState(rain);
    fftBox.setState(fft);
    invertBox.setState(invert);
    multicoreBox.setState(multicore);

    // reset must come first: it allocates world, which random then fills.
    reset();
    random();

    // Set last so that position returns early while the components are still being created.
    inited = true;
  }

  /**
   * Busy-waits until run reports that it has ended; if no thread is running, threadStopped is
   * already true and it returns at once. The caller can block for up to one step plus dodo ms.
   * stopThread is cleared afterwards so that the next thread does not exit immediately.
   */
  public void stopRun() {
    stopThread = true;
    while (! threadStopped) Thread.yield();
    stopThread = false;
  }

  public void startRun() {
    // threadStopped is cleared before the start, so a second call made before the thread runs
    // cannot launch another one.
    if (threadStopped) {
      threadStopped = false;
      runButton.setLabel("Stop");
      new Thread(this).start();
    }
  }

  /**
   * Builds the kernel on a width×height torus centred on index 0, then stores its 2D transform.
   * For example, with R1=12 and R2=6, offset (3,4) gives t=25≤36 and adds +1. Offset (8,0) gives
   * t=64 and adds -lambda. Offset (9,9) gives t=162>144 and is skipped. Needs fftH and fftW for
   * the current size.
   */
  public void recomputeConvolutor( ) {
    int rx = (int)Math.ceil(R1);
    int ry = rx;

    convolutor = new Complex[width*height];
    temp = new Complex[width*height];
    Complex[] in_x = new Complex[width];
    Complex[] out_x = new Complex[width];
    Complex[] in_y = new Complex[height];
    Complex[] out_y = new Complex[height];

    for (int x=0;x<width;x++) for (int y=0;y<height;y++) temp[x+y*width] = new Complex(0.0);
    
    for (int dy = -ry; dy <= ry; dy++) {
      for (int dx = -rx; dx <= rx; dx++) {
        int nx;
        nx = 0 + dx;

        // Java % keeps the sign of the dividend, so one added width always makes the index
        // non-negative: width 10 and nx=-25 give -15%10=-5, and -5+10=5.
        nx = (nx+width)%width; // pour modulo positif
        if (nx < 0) nx += width;

        int ny;
        ny = 0 + dy;
        ny = (ny+height)%height;
        if (ny < 0) ny += height;

        double t = dx*dx+dy*dy;

        if (t>R1*R1) continue; 

        // Values are added rather than assigned because, when R1 reaches half the grid, several
        // offsets wrap onto the same slot.
        if (t<=R2*R2) temp[nx+ny*width] = Complex.add(temp[nx+ny*width],new Complex(1.0));
        else temp[nx+ny*width] = Complex.add(temp[nx+ny*width],new Complex(-lambda));
      }
    }

    // Columns are transformed first with fftH, then rows with fftW, the same order evolve uses for
    // world.
    for (int x=0;x<width;x++) {
      for (int y=0;y<height;y++) in_y[y] = temp[x+y*width];
      fftH.transform(in_y,out_y);
      for (int y=0;y<height;y++) temp[x+y*width] = out_y[y];    
    }

    for (int y=0;y<height;y++) {
      for (int x=0;x<width;x++) in_x[x] = temp[x+y*width];
      fftW.transform(in_x,out_x);
      for (int x=0;x<width;x++) convolutor[x+y*width] = out_x[x];
    }
  }

  public void reset() {
    // The FFTs must be rebuilt before recomputeConvolutor, which uses them. All cells are
    // discarded: world is reallocated as zeros.
    fftH = new FFT(height);
    fftW = new FFT(width);

    recomputeConvolutor();
        
    world = new int[width*height];

    // The smaller quotient wins: 900/256=3 and 700/256=2 give box=2. It is clamped to 1..BOX_MAX.
    box = SIZE_X/width;
    int boxy = SIZE_Y/height;
    if (boxy < box) box = boxy;
    if (box > BOX_MAX) box = BOX_MAX;
    if (box < 1) box = 1;
  }

  public void random() {
    // Each cell is 1 with probability alea, so 0.1 makes about a tenth of the grid live.
    for (int i = 0; i<width*height; i++) world[i] = rand.nextDouble() < alea ? 1 : 0;
  }

  public void empty() {
    for (int i = 0; i<width*height; i++) world[i] = 0;
  }

  /**
   * i is the column and j the row; no wrapping or bounds check is done here.
   */
  public int getState(int i,int j) {
    return world[j*width+i];
  }

  public void setState(int i,int j,int b) {
    world[j*width+i] = b;
  }

  /**
   * Writes into a caller-supplied array with world's layout; the direct step uses it to build the
   * next generation while reading the old one.
   */
  public void setState(int[] temp,int i,int j,int b) {
    temp[j*width+i] = b;
  }

  /**
   * The ++ is done under a lock on this because incrementing a volatile is not atomic; evolve
   * spins until the count equals the number of tasks it submitted.
   */
  public volatile int multiCount; // compte les taches multicoeur effectuees

  // tache pour le pool de threads: une passe de work sur une ligne ou colonne
  public class Task implements Runnable {
    int doWhat;
    int index;

    public Task(int d,int i) {
      doWhat = d;
      index = i;
    }

    public void run() {
      work(doWhat,index);
    }	
  }

  // une passe de la fft 2D (directe ou inverse) sur la colonne ou ligne index
  public void work(int doWhat,int index) {
    if (doWhat == 1) { // transform h
      Complex[] in_y = new Complex[height];
      Complex[] out_y = new Complex[height];
      for (int y=0;y<height;y++) in_y[y] = new Complex(getState(index,y));
      fftH.transform(in_y,out_y);
      for (int y=0;y<height;y++) temp[index+y*width] = out_y[y];    
    }
    else if (doWhat == 2) { // transform w
      Complex[] in_x = new Complex[width];
      Complex[] out_x = new Complex[width];
      for (int x=0;x<width;x++) in_x[x] = temp[x+index*width];
      fftW.transform(in_x,out_x);
      for (int x=0;x<width;x++) temp[x+index*width] = out_x[x];    
    }
    else if (doWhat == 3) { // transformee inverse w (par conjugaison)
      Complex[] in_x = new Complex[width];
      Complex[] out_x = new Complex[width];
      // The inverse is taken as the conjugate of the forward transform of the conjugated data,
      // scaled by 1/length, so a single FFT object serves both directions.
      for (int x=0;x<width;x++) in_x[x] = Complex.conj(temp[x+index*width]);
      fftW.transform(in_x,out_x);
      double f = 1.0/width; // pour normer
      for (int x=0;x<width;x++) temp[x+index*width] = Complex.mul(Complex.conj(out_x[x]),f);
    }
    else if (doWhat == 4) { // transformee inverse h (par conjugaison)
      Complex[] in_y = new Complex[height];
      Complex[] out_y = new Complex[height];
      for (int y=0;y<height;y++) in_y[y] = Complex.conj(temp[index+y*width]);
      fftH.transform(in_y,out_y);
      double f = 1.0/height; // pour normer
      for (int y=0;y<height;y++) temp[index+y*width] = Complex.mul(Complex.conj(out_y[y]),f);    
    }
    synchronized(this) {
      multiCount ++;
    }

  }

  /**
   * evolving is polled by the UI handlers, which change state only while it is false. A handler
   * sets threadShallWait before it reads evolving, and a step sets evolving before it reads
   * threadShallWait, so one of the two always sees the other.
   */
  public void evolve() {
    evolving = true;
    // If a handler is waiting, the step withdraws evolving, yields until the handler is done, then
    // claims it again; it loops in case another handler raises the flag meanwhile.
    while (threadShallWait) {
      evolving = false;
      while (threadShallWait) Thread.yield();
      evolving = true;
    }

    ExecutorService e = null;
    if (multicore) {
        // A fresh pool, one thread per reported processor, is made for each step and shut down at
        // its end.
        e = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    if (fft) {     
      temp = new Complex[width*height];

      if (multicore) {
        // passe 1: remplit temp avec transformees fft de world[][] par colonnes   
    	  multiCount = 0;
        for (int x=0;x<width;x++) {
        	e.execute(new Task(1,x));
        }
        while (multiCount < width) Thread.yield();

        // passe 2: transforme temp en fft 2D
        multiCount = 0;
        for (int y=0;y<height;y++) {
          e.execute(new Task(2,y));
        } 
        while (multiCount < height) Thread.yield();
      }
      else {
        // passe 1: remplit temp avec transformees fft de world[][] par colonnes
        for (int x=0;x<width;x++) work(1,x);

        // passe 2: transforme temp en fft 2D
        for (int y=0;y<height;y++) work(2,y);
      }

      // processus de convolution
      for (int x=0;x<width;x++) {
        for (int y=0;y<height;y++) {
          // The product of the spectra is the transform of the circular convolution of world with
          // the kernel. Because the kernel depends only on dx²+dy², this equals the weighted
          // neighbour sum.
          temp[x+y*width] = Complex.mul(temp[x+y*width],convolutor[x+y*width]);
        }
      }

      if (multicore) {
        // passe 3: fft inverse par lignes
    	  multiCount = 0;
        for (int y=0;y<height;y++) e.execute(new Task(3,y));
        while (multiCount < height) Thread.yield();

        // passe 4: fft inverse par colonnes
        multiCount = 0;
        for (int x=0;x<width;x++) e.execute(new Task(4,x));
        while (multiCount < width) Thread.yield();
      }
      else {
        // passe 3: fft inverse par lignes
        for (int y=0;y<height;y++) work(3,y);

        // passe 4: fft inverse par colonnes
        for (int x=0;x<width;x++) work(4,x);
      }

      // seuils
      for (int y=0;y<height;y++) {
        for (int x=0;x<width;x++) {      
          // The ±1e-6 band absorbs rounding from the transforms; a cell whose result falls inside
          // it keeps its current state.
          if (temp[x+y*width].re > 1e-6) setState(x,y,1);
          else if (temp[x+y*width].re < -1e-6)  setState(x,y,0);
        }
      }
    }
    else { // non-fft
      // Direct sum costs width·height·(2·ceil(R1)+1)² checks per step; 256×256 with R1=12 gives
      // 65536·625 ≈ 41 million.
      int rx = (int)Math.ceil(R1);
      int ry = rx;

      // This local int array shadows the complex field temp; the next generation is built here so
      // that every cell reads the old world.
      int[] temp = new int[width*height];
    
      for (int y=0;y<height;y++) {
        for (int x=0;x<width;x++) {
          double c=0; // convolution

          for (int dy = -ry; dy <= ry; dy++) {
            for (int dx = -rx; dx <= rx; dx++) {
              int nx;
              nx = x + dx;

              nx = (nx+width)%width; // pour modulo positif
              if (nx < 0) nx += width;

              int ny;
              ny = y + dy;
              ny = (ny+height)%height;
              if (ny < 0) ny += height;

              // Dead neighbours add nothing, so the distance test is skipped for them.
              if (getState(nx,ny)==0) continue;

              double t = dx*dx+dy*dy;

              if (t>R1*R1) continue; 

              if (t<=R2*R2) c += 1.0;
              else c -= lambda;

            }
          }

          if (c > 0.0) {
            setState(temp,x,y,1);
          }
          else if (c < 0.0) {
            setState(temp,x,y,0);
          }

        }
      }

      // The new generation replaces world only after every cell has been computed.
      System.arraycopy(temp,0,world,0,width*height);
    }

    // Flips on average rainRate random cells. Each whole unit flips one cell for sure, and the
    // leftover fraction flips one more with that probability. For 2.3: flip, flip, then with r=0.3
    // a flip with chance 0.3. Cells are drawn independently, so one cell can flip twice.
    if (rain) {
      double r = rainRate;
      while (r > 0) {
        double thresh = 1.0;
        if (r-thresh < 0 && rand.nextDouble()>=r) break;
        r -= thresh;

        int x = rand.nextInt(width);
        int y = rand.nextInt(height);
        setState(x,y,1-getState(x,y));
      }
    }

    if (e != null) e.shutdown();

    // Cleared only after world is final, so a waiting handler sees the finished step.
    evolving = false;
  }

  // offscreen image painting method
  public void offPaint(Graphics g) {

    //paint background
    g.setColor(Color.black);
    if (box > 0) {
      g.setColor(Color.white);
      g.fillRect(XOFF,YOFF,box*width,box*height);
      g.setColor(Color.black);
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          if ( (getState(x,y) == 1) ^ invert ) {
            g.fillRect(XOFF+box*x,YOFF+y*box,box,box);
          }
    }
  
  }

  /**
   * Rejects a width whose cell size, taken as the minimum over both axes, falls outside
   * 1..BOX_MAX, and restores the old text. With height 256, w=1000 gives 900/1000=0 and is
   * rejected, while w=20 gives min(45,2)=2 and is accepted.
   */
  public void updateWidth() {
    int w;
    try {
      w = new Integer(widthText.getText()).intValue();
    }
    catch (NumberFormatException e) {
      widthText.setText(new Integer(width).toString());
      repaint();
      return;
    }	
    if (w<1) {
      w = 1;
    }

    int box = SIZE_X/w;
    int boxy = SIZE_Y/height;
    if (boxy < box) box = boxy;
    if (box > BOX_MAX) {
      widthText.setText(new Integer(width).toString());
      repaint();
      return;
    }
    if (box < 1) {
      widthText.setText(new Integer(width).toString());
      repaint();
      return;
    }
    
    // An unchanged width keeps the current world instead of reseeding it.
    if (w == width) return;

    // Read before stopRun, which always leaves threadStopped true, so that a running animation is
    // restarted after the resize.
    boolean wasStopped = threadStopped;
    stopRun();
    width = w;
    reset();
    random();
    if (!wasStopped) startRun();

    repaint();
  }

  /**
   * Same checks and restart sequence as updateWidth, with the axes swapped.
   */
  public void updateHeight() {
    int h;
    try {
      h = new Integer(heightText.getText()).intValue();
    }
    catch (NumberFormatException e) {
      heightText.setText(new Integer(height).toString());
      return;
    }	
    if (h<1) {
      h = 1;
    }    

    int box = SIZE_Y/h;
    int boxx = SIZE_X/width;
    if (boxx < box) box = boxx;
    if (box > BOX_MAX) {
      heightText.setText(new Integer(height).toString());
      return;
    }
    if (box < 1) {
      heightText.setText(new Integer(height).toString());
      return;
    }

    if (h == height) return;

    boolean wasStopped = threadStopped;
    stopRun();
    height = h;
    // Writes back the value actually used, for example 1 when 0 or a negative number was typed.
    heightText.setText(new Integer(height).toString());      
    reset();
    random();
    if (!wasStopped) startRun();
    repaint();
  }

  /**
   * Does not stop the animation: it raises threadShallWait, waits for the current step to leave,
   * and swaps the kernel between steps, because recomputeConvolutor rewrites temp and convolutor,
   * which a step uses.
   */
  public void updateLambda() {
    double h;
    try {
      h = new Double(lambdaText.getText()).doubleValue();
    }
    catch (NumberFormatException e) {
      lambdaText.setText(new Double(lambda).toString());
      return;
    }	
   
    threadShallWait = true;
    while (evolving) Thread.yield();
    lambda = h;
    recomputeConvolutor();
    threadShallWait = false;

    lambdaText.setText(new Double(lambda).toString());
  }

  /**
   * Same handshake as updateLambda. R1 also sets the scan square of the direct path, so its cost
   * grows with the square of R1.
   */
  public void updateR1() {
    double h;
    try {
      h = new Double(R1Text.getText()).doubleValue();
    }
    catch (NumberFormatException e) {
      R1Text.setText(new Double(R1).toString());
      return;
    }	
   
    threadShallWait = true;
    while (evolving) Thread.yield();
    R1 = h;
    recomputeConvolutor();
    threadShallWait = false;

    R1Text.setText(new Double(R1).toString());
  }

  public void updateR2() {
    double h;
    try {
      h = new Double(R2Text.getText()).doubleValue();
    }
    catch (NumberFormatException e) {
      R2Text.setText(new Double(R2).toString());
      return;
    }	
   
    threadShallWait = true;
    while (evolving) Thread.yield();
    R2 = h;
    recomputeConvolutor();
    threadShallWait = false;

    R2Text.setText(new Double(R2).toString());
  }

  /**
   * Clamped to [0,1]; the live grid is unchanged until the next random.
   */
  public void updateAlea() {
    double h;
    try {
      h = new Double(aleaText.getText()).doubleValue();
    }
    catch (NumberFormatException e) {
      aleaText.setText(new Double(alea).toString());
      return;
    }	
   if (h<0) h = 0;
   if (h>1) h = 1;
   alea = h;
  }

  /**
   * Clamped to [0,1e6]; read by the next step that has rain enabled.
   */
  public void updateRain() {
    double h;
    try {
      h = new Double(rainText.getText()).doubleValue();
    }
    catch (NumberFormatException e) {
      rainText.setText(new Double(rainRate).toString());
      return;
    }	
   if (h<0) h = 0;
   if (h>1e6) h = 1e6;
   rainRate = h;
  }

  // implementation de l'interface ActionListener
  public void actionPerformed(ActionEvent e) {

    // Stops the animation first so that this single step cannot overlap a step of the thread.
    if (e.getSource() == evoButton) {
      stopRun();
      evolve();
      repaint();
    }

    if (e.getSource() == resetButton) {
      stopRun();
      reset();
      repaint();
    }

    if (e.getSource() == randButton) {
      // Uses the handshake instead of stopRun, so a running animation continues from the new grid.
      threadShallWait = true;
      while (evolving) Thread.yield();
      random();
      threadShallWait = false;
      repaint();
    }

    if (e.getSource() == emptyButton) {
      threadShallWait = true;
      while (evolving) Thread.yield();
      empty();
      threadShallWait = false;
      repaint();
    }

    if (e.getSource() == heightText) {
      updateHeight();		
    }

    if (e.getSource() == widthText) {
      updateWidth();		
    }

    if (e.getSource() == lambdaText) {
      updateLambda();		
    }

    if (e.getSource() == R1Text) {
      updateR1();		
    }

    if (e.getSource() == R2Text) {
      updateR2();		
    }

    if (e.getSource() == runButton) {
      // The same button both starts and stops, depending on whether a thread is running.
      if (threadStopped) startRun();
      else stopRun();
    }

    if (e.getSource() == dodoText) {
      int n;
      try {
        // Unparsable text is ignored and left in the field as typed; dodo keeps its old value.
        n = new Integer(dodoText.getText()).intValue();
      }
      catch (NumberFormatException f) {
        return;
      }	

      if (n<0) n = 0;
      if (n>20000) n = 20000;

      dodo = n;
      dodoText.setText(new Integer(dodo).toString());

    }

    if (e.getSource() == aleaText) {
      updateAlea();		
    }

    if (e.getSource() == rainText) {
      updateRain();		
    }

  }

  // implementation de l'interface ItemListener
  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == invertBox) {
      // Affects only painting, so a repaint is enough.
      invert = invertBox.getState();
      repaint();
    }
    if (e.getSource() == fftBox) {
      fft = fftBox.getState();
    }

    if (e.getSource() == rainBox) {
      rain = rainBox.getState();
    }

    if (e.getSource() == multicoreBox) {
      // evolve reads multicore both when it creates the pool and again at each pass; a change in
      // mid-step could make it submit tasks with no pool, so the switch waits for the step to end.
      threadShallWait = true;
      while (evolving) Thread.yield();
      multicore = multicoreBox.getState();
      threadShallWait = false;
    }

  }

  // implementation de l'interface MouseListener
  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  /**
   * Toggles the cell under the pointer. It waits for any step first because the step would
   * overwrite world and lose the toggle. With box 2 and XOFF 30, a click at x=35 maps to column
   * (35-30)/2=2.
   */
  public void mouseReleased(MouseEvent e) {
    int x = e.getX(); // coordonnees du click
    int y = e.getY();

    threadShallWait = true;
    while (evolving) Thread.yield();

    if ((XOFF<=x) && (x<XOFF+width*box) && (YOFF<=y) && (y<YOFF+height*box)) {
      int i = (x-XOFF)/box;
      int j = (y-YOFF)/box;

      setState(i,j,1-getState(i,j));
      repaint();
    }

    threadShallWait = false;
  }

  // implementation de l'interface Runnable
  public void run() {
    // Each loop does one step, a repaint and a sleep of dodo ms, then holds while a handler has
    // threadShallWait raised.
    while (! stopThread) {

      evolve();
      repaint();

      try { 
        Thread.sleep(dodo);
      }
      catch (InterruptedException e) {
        System.out.println("oops");
      }

      while (threadShallWait) {
        // Lets stopRun end the thread even while the wait flag is still raised.
        if (stopThread) break;
        Thread.yield();
      }
    }
    // This is what releases the spin in stopRun.
    threadStopped = true;
    runButton.setLabel("Animer");
  }

  // implementation de l'interface FocusListener
  public void focusGained(FocusEvent e) {
  }

  /**
   * Applies the same updates as Enter in actionPerformed, except dodoText, which changes only on
   * Enter.
   */
  public void focusLost(FocusEvent e) {
    if (e.getSource() == heightText) {
      updateHeight();		
    }

    if (e.getSource() == widthText) {
      updateWidth();		
    }

    if (e.getSource() == lambdaText) {
      updateLambda();		
    }

    if (e.getSource() == R1Text) {
      updateR1();		
    }

    if (e.getSource() == R2Text) {
      updateR2();		
    }

    if (e.getSource() == aleaText) {
      updateAlea();		
    }

    if (e.getSource() == rainText) {
      updateRain();		
    }

  }

    // positionnement des boutons
  public void position() {
    // Places the right-hand controls in one column starting at XOFF4, moving y down after each
    // row.
    if (!inited) return; // les composants n'existent qu'apres init
    int y = YOFF+15;

    emptyButton.setBounds(XOFF4+00,y,60,20);
    randButton.setBounds(XOFF4+70,y,60,20);
    y += 25;

    aleaText.setBounds(XOFF4+70,y,60,20);
    aleaLabel.setBounds(XOFF4+135,y,100,20);
    y += 30;

    widthText.setBounds(XOFF4,y,80,20);
    widthLabel.setBounds(XOFF5,y,100,20);
    y += 25;
    
    heightText.setBounds(XOFF4,y,80,20);
    heightLabel.setBounds(XOFF5,y,100,20);
    y += 25;

    lambdaText.setBounds(XOFF4,y,80,20);
    lambdaLabel.setBounds(XOFF5,y,100,20);
    y += 25;

    R1Text.setBounds(XOFF4,y,80,20);
    R1Label.setBounds(XOFF5,y,100,20);
    y += 25;

    R2Text.setBounds(XOFF4,y,80,20);
    R2Label.setBounds(XOFF5,y,100,20);
    y += 25;

    invertBox.setBounds(XOFF4,y,120,20);
    y += 25;

    evoButton.setBounds(XOFF4,y,120,20);
    y += 30;

    runButton.setBounds(XOFF4,y,120,20);
    y += 30;

    dodoText.setBounds(XOFF4,y,80,20);
    dodoLabel.setBounds(XOFF5,y,100,20);
    y += 30;

    fftBox.setBounds(XOFF4,y,80,20);
    y += 30;

    rainBox.setBounds(XOFF4,y,60,20);
    rainText.setBounds(XOFF4+70,y,60,20);
    rainLabel.setBounds(XOFF4+70+70,y,80,20);
    y += 30;

    multicoreBox.setBounds(XOFF4,y,60,20);
    
  }

  // applet information method
  public String getAppletInfo() {
    return "Spots, ©2013 Paul Martin";
  }

}
