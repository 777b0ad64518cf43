/*
 * Simulates a Turing machine in a Swing window: a text area holds the program, Machine parses it
 * into a hash table keyed by state and read symbol and steps a character tape, Toile draws the
 * cells around the cursor and lets the keyboard edit them, and Pilote's buttons run, single-step
 * or reset. The classes share the static fields of Turing, so init must create source and pilote
 * before Machine, whose constructor reads both. A run executes on its own thread that checks the
 * volatile stop flag before each step; Pilote ends it by setting the flag, interrupting and
 * joining that thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Compilation : javac Turing.java
// Exécution : java Turing

// ********************************************************************

public class Turing {

  static final long serialVersionUID = 2;

  /**
   * Shared by the nested classes: Machine reads source and pilote.etapeTexte, Toile and Pilote
   * read and change machine, and both repaint toile.
   */
  static JTextArea source;
  static Machine machine;
  static Toile toile;
  static Pilote pilote;

  // ********************************************************************

  static String programmeInitial() {
    // Each rule line is "state read newstate write move", so "1 . 2 x Left" means that in state 1
    // reading '.', the machine enters state 2, writes 'x' and moves left, since only the first
    // character of each symbol and move token counts. The Init line gives the tape left of the
    // cursor, the start state and the tape from the cursor on.
    String p = "Titre Castor (5 états)\n";
    p += "Init . 1 .\n";
    p += "1 . 2 x Left\n";
    p += "2 . 3 x Right\n";
    p += "3 . 1 x L\n";
    p += "4 . 1 x L\n";
    p += "1 x 1 - L\n";
    p += "2 x 2 - R\n";
    p += "3 x 4 - R\n";
    p += "4 x 5 - R\n";
    p += "5 x 3 . R\n";
    return p;
  }

  // ********************************************************************

  static void init() {
    // If the system look and feel cannot be set, the exception is ignored and the default one
    // stays.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }
    // The frame's preferred height is the sum of both strips, so the tape gets 250 pixels and the
    // controls 54.
    int hauteurPilote = 54;
    int hauteurToile = 250;
    JFrame cadre = new JFrame("Machine de Turing");
    cadre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    cadre.setPreferredSize(new Dimension(800, hauteurToile + hauteurPilote));
    // Order matters: the Machine constructor calls lire, which reads source and pilote.etapeTexte,
    // so both must exist before machine is built.
    source = new JTextArea(programmeInitial());
    toile = new Toile();
    pilote = new Pilote();
    machine = new Machine();
    source.setFont(new Font("Courier", Font.PLAIN, 12));
    source.setBackground(new Color(255, 250, 235));
    pilote.setBackground(new Color(192, 192, 192));
    toile.setBackground(new Color(238, 242, 250));
    JPanel fenetrePrincipale = new JPanel();
    fenetrePrincipale.setLayout(new BoxLayout(fenetrePrincipale, BoxLayout.PAGE_AXIS));
    fenetrePrincipale.add(toile);
    fenetrePrincipale.add(pilote);
    toile.setMaximumSize(new Dimension(2048, hauteurToile));
    pilote.setMaximumSize(new Dimension(2048, hauteurPilote));
    JScrollPane fenetreSource = new JScrollPane(source);
    JSplitPane fenetre = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fenetrePrincipale, fenetreSource);
    fenetrePrincipale.setMinimumSize(new Dimension(520, 0));
    fenetreSource.setMinimumSize(new Dimension(150, 0));
    // A weight of 1.0 gives all extra width to the left pane with the tape, leaving the source
    // pane at its current width.
    fenetre.setResizeWeight(1.0);
    Container global = cadre.getContentPane();
    global.add(fenetre, BorderLayout.CENTER);
    cadre.pack();
    cadre.setVisible(true);
  }

  // ********************************************************************

  public static void main(String[] args) {
    // The whole interface is built on the Swing event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        init();
      }
    });
  }

  // ********************************************************************

  static class Machine implements Runnable {

    // Table de hachage contenant le programme de la machine
    Hashtable prog;
    // Ruban d'exécution
    final int longueur_bande = 10000;
    /**
     * Number of stop cells at each end of the tape: indexes 0 to 4 and 9995 to 9999.
     */
    final int butee = 5;
    /**
     * With zero delay the run loop repaints only once per million steps.
     */
    final int periode = 1000000;
    char bande[];
    // Caractères particuliers de la bande d'exécution
    final char blanc = '.';
    final char butoir = '!';
    /**
     * As a read symbol it matches any character lacking an exact rule, and as a write symbol it
     * leaves the cell unchanged.
     */
    final Character any = new Character('-');
    // Etat initial de la machine
    Integer etatInitial;
    // Etat actuel de la machine
    Integer etat;
    // Position du curseur
    int origine;
    /**
     * curseur is an absolute index into bande, and origine is the index shown to the user as
     * position 0.
     */
    int curseur;
    // Nombre d'étapes d'exécution
    int etape;
    // Pause entre deux étapes
    int delai;
    // Exécution en cours ?
    volatile boolean stop;
    // Titre du programme de la machine
    String titre;
    // Contenu initial du ruban, avant et après le curseur
    String initu, initv;
    /**
     * Set only when an Init line yields all four tokens; initBande copies initu and initv onto the
     * tape only then.
     */
    boolean initValide;

    // ------------------------------------------------------------------

    Machine() {
      prog = new Hashtable();
      etape = 0;
      titre = "";
      stop = true;
      etatInitial = new Integer(0);
      // lire only parses text into prog and the Init fields, so it can run before the tape array
      // exists.
      lire();
      bande = new char[longueur_bande];
      initBande();
    }

    // ------------------------------------------------------------------

    void initBande() {
      int i, j;
      // origine is 1000, leaving 995 blank cells to its left before the stop cells.
      origine = longueur_bande / 10;
      for (i = 0; i < butee; i++) {
        bande[i] = butoir;
      }
      for (i = butee; i < longueur_bande - butee; i++) {
        bande[i] = blanc;
      }
      for (i = longueur_bande - butee; i < longueur_bande; i++) {
        bande[i] = butoir;
      }
      etat = etatInitial;
      curseur = origine;
      // With "Init ab 1 cd", bande[1000..1003] becomes a, b, c, d and the cursor lands on index
      // 1002, the 'c'.
      if (initValide) {
        for (i = 0; i < initu.length(); i++) {
          bande[i + origine] = initu.charAt(i);
        }
        j = i + origine;
        for (i = 0; i < initv.length(); i++) {
          bande[i + j] = initv.charAt(i);
        }
        curseur = origine + initu.length();
      }

    }

    // ------------------------------------------------------------------

    void lire() {
      String ligne = null;
      char c;
      // Every call re-parses the whole text area, so edits take effect at the next run, step or
      // reset.
      BufferedReader lecteur = new BufferedReader(new StringReader(source.getText()));
      int d, nl = 0;

      // Lecture du nombre d'étapes
      try {
        // A non-numeric field leaves etape unchanged; paint writes etape back into this field, so
        // a typed count is picked up here.
        etape = Integer.parseInt(pilote.etapeTexte.getText());
      } catch (NumberFormatException e) {
      }

      // Lecture du programme
      prog.clear();
      // Reset before parsing, so removing the Init line falls back to state 0 with a blank tape.
      initValide = false;
      etatInitial = new Integer(0);
      for (;;) {
        try {
          ligne = lecteur.readLine();
        } catch (IOException e) {
        }
        // nl counts every physical line, blank and comment lines included, so error messages point
        // to the right line in the text.
        nl++;
        if (ligne == null)
          break;
        if (ligne.length() == 0)
          continue;
        if (ligne.startsWith("//"))
          continue;
        c = ligne.charAt(0);
        // Any line starting with t or T is a title: its first word and the spaces after it are
        // dropped, so "Titre Castor (5 états)" becomes "Castor (5 états)", and a line with no
        // space gives an empty title.
        if (c == 't' || c == 'T') {
          titre = ligne;
          int i = 0, n = titre.length();
          for (;;) {
            if (i >= n)
              break;
            c = titre.charAt(i);
            if (c == ' ')
              break;
            i++;
          }
          for (;;) {
            if (i >= n)
              break;
            c = titre.charAt(i);
            if (c != ' ')
              break;
            i++;
          }
          titre = titre.substring(i);
          continue;
        }
        StringTokenizer lex = new StringTokenizer(ligne);
        if (c == 'i' || c == 'I') {
          // Il y a une ligne commençant par "Init"
          try {
            // The first token, the Init word itself, is skipped.
            lex.nextToken();
            initu = lex.nextToken();
            etatInitial = new Integer(lex.nextToken());
            initv = lex.nextToken();
            // Les différents champs ont été lus correctement
            initValide = true;
          } catch (NumberFormatException e) {
            // Errors are appended to the source as "//" lines, which the next parse skips; a bad
            // Init line does not stop the parse.
            source.append("// Init : " + e.toString() + "\n");
          } catch (NoSuchElementException e) {
            source.append("// Init trop court\n");
          }
          continue;
        }
        // Vector compares and hashes element by element, so the fresh key built in executer finds
        // this entry; the value holds new state, written char and move.
        Vector gauche = new Vector(2);
        Vector droite = new Vector(3);
        try {
          // Integer parsing accepts a sign, so a rule may target a negative state, which executer
          // treats as a pause.
          gauche.add(new Integer(lex.nextToken()));
          gauche.add(new Character(lex.nextToken().charAt(0)));
          droite.add(new Integer(lex.nextToken()));
          droite.add(new Character(lex.nextToken().charAt(0)));
          c = lex.nextToken().charAt(0);
          // L, l, G, g, '-' and '<' move left, S, s and '=' stay, and anything else moves right,
          // so "Right", "R" and ">" all move right.
          switch (c) {
          case 'L':
          case 'l':
          case 'G':
          case 'g':
          case '-':
          case '<':
            d = -1;
            break;
          case 'S':
          case 's':
          case '=':
            d = 0;
            break;
          default:
            d = 1;
            break;
          }
          droite.add(new Integer(d));
        } catch (NumberFormatException e) {
          source.append("// Ligne " + nl + ": " + e.toString() + "\n");
          // A bad rule line ends parsing: rules read before it stay in prog, later lines are
          // ignored.
          break;
        } catch (NoSuchElementException e) {
          source.append("// Ligne " + nl + " trop courte\n");
          break;
        }
        // A duplicate state and symbol pair replaces the earlier rule.
        prog.put(gauche, droite);
      }
    }

    // ------------------------------------------------------------------

    boolean executer() {
      char c = bande[curseur];
      Character caractere = new Character(c);
      int n = etat;
      Vector gauche = new Vector(2);
      Vector droite;
      Object t;

      // Etat bloqué ?
      if (n < 0) {
        etat = new Integer(-n);
        return false;
      }
      // Bord de la bande ?
      if (c == butoir) {
        // Inutile de préciser : execution arrêtée
        return false;
      }
      // Quel est l'état suivant ?
      gauche.add(etat);
      gauche.add(caractere);
      t = prog.get(gauche);
      if (t == null) {
        // Non : envisager le cas en aveugle
        gauche.set(1, any);
        t = prog.get(gauche);
      }
      if (t == null) {
        // Arrêt
        return false;
      }
      droite = (Vector) t;
      etat = (Integer) droite.get(0);
      caractere = (Character) droite.get(1);
      if (!caractere.equals(any)) {
        bande[curseur] = caractere.charValue();
      }
      Integer d = (Integer) droite.get(2);
      // The move is not bounded here; reaching a stop cell halts the machine on the next call.
      curseur += d.intValue();
      // Only steps that applied a rule are counted.
      etape++;
      return true;
    }

    // ------------------------------------------------------------------

    public void run() {
      // stop is checked before each step, so a stop request takes effect after at most one more
      // step.
      while (!stop && executer()) {
        if (delai > 0) {
          try {
            // An interrupt from stopper ends this sleep early so the join there does not wait out
            // a long delay.
            Thread.sleep(delai);
          } catch (InterruptedException e) {
          }
          toile.repaint();
        } else if (etape % periode == 0) {
          // Ne réafficher qu'occasionnellement si le délai est nul
          toile.repaint();
        }
      }
      // Resets the button on the event thread whether the loop ended on request or because the
      // machine halted, unless a newer run has started since.
      final Thread fin = Thread.currentThread();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // exec is never cleared, so after a user stop this calls stopper again, whose join on
          // the finished thread returns at once.
          if (pilote.exec == fin)
            pilote.stopper();
          toile.repaint();
        }
      });
    }

  };

  // ********************************************************************

  static class Pilote extends JPanel implements ActionListener, ChangeListener {

    static final long serialVersionUID = 2;
    /**
     * The speed slider runs from 0 to 9 and starts at 3, which calculDelai turns into 125 ms per
     * step.
     */
    static final int rmin = 0, rmax = 9, rinit = 3;

    TextField etapeTexte;
    JSlider vitesse;
    /**
     * The latest run thread; stopper joins it and Machine.run compares it to itself.
     */
    Thread exec = null;
    JButton auto, pas, nettoyer;
    ImageIcon play, pause, step, clean;

    Pilote() {
      ClassLoader cl = this.getClass().getClassLoader();
      play = new ImageIcon(cl.getResource("icons/player_play.png"));
      pause = new ImageIcon(cl.getResource("icons/player_pause.png"));
      step = new ImageIcon(cl.getResource("icons/player_end.png"));
      clean = new ImageIcon(cl.getResource("icons/player_rew.png"));
      auto = new JButton(play);
      pas = new JButton(step);
      nettoyer = new JButton(clean);
      etapeTexte = new TextField(8);
      auto.addActionListener(this);
      pas.addActionListener(this);
      nettoyer.addActionListener(this);
      auto.setToolTipText("Lancer la simulation");
      pas.setToolTipText("Simulation pas à pas");
      nettoyer.setToolTipText("Rétablir la configuration initiale");
      vitesse = new JSlider(JSlider.HORIZONTAL, rmin, rmax, rinit);
      vitesse.setMajorTickSpacing(2);
      vitesse.setMinorTickSpacing(1);
      vitesse.setPaintTicks(true);
      vitesse.setSnapToTicks(true);
      vitesse.setToolTipText("Régler la vitesse d'exécution");
      vitesse.addChangeListener(this);
      add(vitesse);
      add(auto);
      add(pas);
      add(etapeTexte);
      add(nettoyer);
    }

    // ------------------------------------------------------------------

    void lancer() {
      // stop is cleared before the thread starts, otherwise the run loop would exit at once.
      machine.stop = false;
      auto.setIcon(pause);
      auto.setToolTipText("Interrompre la simulation");
    }

    // ------------------------------------------------------------------

    void stopper() {
      // Set before interrupting, so when the sleep ends the run loop sees the flag and exits.
      machine.stop = true;
      // Waits for the run thread to end its step, so no two threads move the tape at once.
      if (exec != null) {
        exec.interrupt();
        try {
          exec.join();
        } catch (InterruptedException e) {
        }
      }
      auto.setIcon(play);
      auto.setToolTipText("Lancer la simulation");
    }

    // ------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
      Object bouton = e.getSource();
      if (bouton == auto) {
        // A run re-parses the program but keeps the current tape, state and cursor, so it
        // continues where the machine stands.
        if (machine.stop) {
          machine.delai = calculDelai(vitesse.getValue());
          lancer();
          machine.lire();
          exec = new Thread(machine);
          exec.start();
        } else {
          stopper();
        }
      } else if (bouton == nettoyer) {
        // lire first reads the step field, then etape is forced to 0 after the tape and state are
        // rebuilt.
        stopper();
        machine.lire();
        machine.initBande();
        machine.etape = 0;
      } else if (bouton == pas) {
        // Any running thread is stopped first, so only one thread moves the tape during the single
        // step.
        stopper();
        machine.lire();
        machine.executer();
      }
      toile.repaint();
      // Focus goes back to the tape so typed keys edit it after a button click.
      toile.requestFocus();
    }

    // ------------------------------------------------------------------

    int calculDelai(int r) {
      // Below the top position the delay is 1000 ms divided by 2 to the power r: r = 0 gives 1000,
      // r = 3 gives 125, r = 8 gives 3 after integer division.
      int ips = 1;
      if (r == rmax) {
        return 0;
      }
      for (int i = 0; i < r; i++)
        ips *= 2;
      return (1000 / ips);
    }

    // ------------------------------------------------------------------

    public void stateChanged(ChangeEvent e) {
      // The delay changes only once the drag ends; a running loop reads delai at every step, so
      // speed changes apply live.
      if (!vitesse.getValueIsAdjusting()) {
        machine.delai = calculDelai(vitesse.getValue());
      }
    }

  };

  // ********************************************************************

  static class Toile extends JComponent implements KeyListener {

    static final long serialVersionUID = 2;
    final int marge = 32;
    /**
     * Each tape cell is 12 by 18 pixels.
     */
    final int largeur_case = 12;
    final int hauteur_case = 18;
    final int marge_haut = 32;
    Font TMfont = new Font("Courier", Font.BOLD, 18);
    Color TMcolor = new Color(248, 160, 64);

    // ------------------------------------------------------------------

    Toile() {
      addKeyListener(this);
    }

    // ------------------------------------------------------------------

    public void keyTyped(KeyEvent e) {
      // Backspace moves left and blanks that cell; any other character is written at the cursor,
      // which then moves right, with space stored as the blank '.'.
      char c = e.getKeyChar();
      if (c == '\b') {
        if (machine.curseur > 0)
          machine.bande[--machine.curseur] = machine.blanc;
      } else if (machine.curseur < machine.longueur_bande - 1) {
        if (c == ' ')
          c = machine.blanc;
        machine.bande[machine.curseur++] = c;
      }
    }

    // ------------------------------------------------------------------

    public void keyPressed(KeyEvent e) {
      int code = e.getKeyCode();
      switch (code) {
      // Arrow keys move the cursor without touching the tape, bounded to the array.
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_KP_LEFT:
        if (machine.curseur > 0)
          machine.curseur--;
        break;
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_KP_RIGHT:
        if (machine.curseur < machine.longueur_bande - 1)
          machine.curseur++;
      }
      repaint();
    }

    // ------------------------------------------------------------------

    public void keyReleased(KeyEvent e) {
    }

    // ------------------------------------------------------------------

    void ombre(String s, int x, int y, Graphics g) {
      // A black copy one pixel down and right sits beneath the text drawn in the current color,
      // giving a shadow.
      Color temp = g.getColor();
      g.setColor(Color.black);
      g.drawString(s, x + 1, y + 1);
      g.setColor(temp);
      g.drawString(s, x, y);
    }

    // ------------------------------------------------------------------

    void afficherBande(int x, int y, int nc, Graphics g) {
      int x0, y0;
      Font Bfont = new Font("Courier", Font.BOLD, 14);
      x0 = x;
      y0 = y;
      // The white strip starts half a cell left of x0 and spans nc + 1 cells.
      int largeur_bande = (nc + 1) * largeur_case;

      // Remplissage de la bande
      g.setColor(Color.white);
      x = x0 - largeur_case / 2;
      g.fillRect(x, y, largeur_bande, hauteur_case);

      // Tracé des cases
      g.setColor(TMcolor);
      y = y0;
      g.drawLine(x, y, x + largeur_bande, y);
      y += hauteur_case;
      g.drawLine(x, y, x + largeur_bande, y);
      x = x0;
      // nc + 1 separators at x0, x0 + 12 and so on bound the nc cells.
      for (int i = 0; i <= nc; i++) {
        g.drawLine(x, y0, x, y);
        x += largeur_case;
      }

      // Remplissage de la case sous le curseur
      g.setColor(new Color(128, 240, 128));
      // The highlighted cell is index nc / 2, the same slot where the loop below draws
      // bande[curseur]: at i = nc / 2, cellule equals curseur.
      x = x0 + (nc / 2) * largeur_case;
      g.fillRect(x, y0, largeur_case, hauteur_case);

      // Affichage de la bande
      g.setFont(Bfont);
      g.setColor(Color.black);
      y = y0 + hauteur_case - 4;
      x = x0 + 2;
      // Cells left of the tape start or past its end are left empty.
      int cellule = machine.curseur - nc / 2;
      for (int i = 0; i < nc; i++) {
        if (cellule >= 0 && cellule < machine.longueur_bande)
          g.drawChars(machine.bande, cellule, 1, x, y);
        x += largeur_case;
        cellule++;
      }
    }

    // ------------------------------------------------------------------

    public void paint(Graphics g) {
      Dimension r = getSize();
      int milieu = r.width / 2;
      int yb = (r.height - hauteur_case) / 2;
      // With a width of 800 pixels this gives (800 - 64) / 12 = 61 cells, the cursor in cell 30.
      int nc = (r.width - 2 * marge) / largeur_case;
      g.setFont(TMfont);
      g.setColor(TMcolor);
      ombre(machine.titre, marge, marge, g);

      // Tracé de la bande
      afficherBande(marge, yb, nc, g);

      // Affichage de l'état et de la position du curseur
      g.setColor(Color.gray);
      g.drawString("Etat : " + machine.etat, milieu - 60, yb - 9);
      // Positions are shown relative to origine, so 0 is the first Init character; paint also
      // copies the step count into Pilote's field, which lire reads back.
      int curseurUtilisateur = machine.curseur - machine.origine;
      g.drawString("Curseur : " + curseurUtilisateur, milieu - 84, yb + 36);
      // Décompte d'étapes
      pilote.etapeTexte.setText("" + machine.etape);
    }

  };
}
