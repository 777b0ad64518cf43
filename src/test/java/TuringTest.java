/*
 * Tests a Swing Turing machine simulator through its real window. Each test reinitialises the
 * program, then loads sources into the text pane and presses reset, clicks the step, run and reset
 * buttons, feeds key events to the canvas and paints it into an image. It then reads the static
 * machine state: tape, cursor, state, step count and the transition map. Every action goes through
 * invokeAndWait, so the state read afterwards already includes its effects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

// Drives the real window on the Swing event thread, as the program does. Needs a display (Xvfb).

public class TuringTest {

  /**
   * Captured right after init; later loads, steps and keys are checked through this same
   * reference.
   */
  Turing.Machine m;

  /**
   * invokeAndWait blocks until the runnable has run on the event thread, and rethrows its failures
   * wrapped in InvocationTargetException.
   */
  static void swing(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  // Each click in its own event, so the repaint between two clicks updates the step field.
  static void cliquer(JButton bouton, int fois) throws Exception {
    for (int i = 0; i < fois; i++)
      swing(bouton::doClick);
  }

  // Puts a program in the text pane and presses reset, as a user does.
  void charger(String texte) throws Exception {
    swing(() -> Turing.source.setText(texte));
    cliquer(Turing.pilote.nettoyer, 1);
  }

  /**
   * Keys are two-element lists, and List equality compares elements, so a boxed Integer and
   * Character match a stored key; null means no rule. Values read like [next state, written
   * symbol, move], e.g. [3, 'x', 1].
   */
  Object transition(int etat, char lu) {
    return m.prog.get(Arrays.asList(etat, lu));
  }

  /**
   * Calls the canvas listeners directly, so focus is not needed; KEY_TYPED goes to keyTyped, any
   * other id to keyPressed.
   */
  static void touche(int id, int code, char c) throws Exception {
    swing(() -> {
      KeyEvent e = new KeyEvent(Turing.toile, id, 0, 0, code, c);
      for (KeyListener l : Turing.toile.getKeyListeners()) {
        if (id == KeyEvent.KEY_TYPED)
          l.keyTyped(e);
        else
          l.keyPressed(e);
      }
    });
  }

  /**
   * Runs before each test, so every test starts again from the initial program.
   */
  @Before
  public void demarrer() throws Exception {
    swing(Turing::init);
    m = Turing.machine;
  }

  // ------------------------------------------------------------------

  @Test
  public void demarrageAvecLeProgrammeInitial() {
    assertTrue(Turing.toile.isShowing());
    assertEquals(Turing.programmeInitial(), Turing.source.getText());
    assertEquals("Castor (5 états)", m.titre);
    assertEquals(1, (int) m.etat);
    assertEquals(m.origine + 1, m.curseur);
  }

  @Test
  public void lectureDuProgramme() throws Exception {
    // Init reads as left symbols, state, then right symbols: "ab" fills origin and origin+1, "cd"
    // starts at origin+2, where the cursor lands.
    charger("Titre Essai de lecture\nInit ab 2 cd\n2 c 3 x R\n");
    assertEquals("Essai de lecture", m.titre);
    assertEquals("abcd", new String(m.bande, m.origine, 4));
    assertEquals(2, (int) m.etat);
    assertEquals(m.origine + 2, m.curseur);
    assertEquals(List.of(3, 'x', 1), transition(2, 'c'));
    assertEquals(1, m.prog.size());
  }

  @Test
  public void unPasEtDecompte() throws Exception {
    charger("Init . 1 a\n1 a 2 b R\n2 . 1 c L\n");
    cliquer(Turing.pilote.pas, 1);
    assertEquals('b', m.bande[m.origine + 1]);
    assertEquals(m.origine + 2, m.curseur);
    assertEquals(2, (int) m.etat);
    assertEquals(1, m.etape);
    // Both steps run in one event, so no repaint can refresh the field before the click reads 41;
    // that step then counts as 42.
    swing(() -> {
      Turing.pilote.etapeTexte.setText("41");
      Turing.pilote.pas.doClick();
    });
    assertEquals(42, m.etape);
    assertEquals('c', m.bande[m.origine + 2]);
  }

  @Test
  public void lancerInterrompreEtArret() throws Exception {
    // A loop that never halts, at the initial speed, until the button pauses it.
    charger("Init . 1 .\n1 . 1 . S\n");
    cliquer(Turing.pilote.auto, 1);
    assertSame(Turing.pilote.pause, Turing.pilote.auto.getIcon());
    assertEquals(125, m.delai);
    // Pause then play at once: the first run has ended before the second starts, which goes on.
    Thread premier = Turing.pilote.exec;
    // Both clicks run in one event; when the second returns, the first worker has already ended.
    swing(() -> {
      Turing.pilote.auto.doClick();
      Turing.pilote.auto.doClick();
    });
    assertFalse(premier.isAlive());
    Thread.sleep(300);
    // Empty event flushes updates queued before it, so the icon and stop flag are current.
    swing(() -> {});
    assertFalse(m.stop);
    assertSame(Turing.pilote.pause, Turing.pilote.auto.getIcon());
    cliquer(Turing.pilote.auto, 1);
    assertFalse(Turing.pilote.exec.isAlive());
    // At the fastest speed, a run to the right halts on its own at the stop cells, which "-" reads.
    swing(() -> Turing.pilote.vitesse.setValue(Turing.Pilote.rmax));
    assertEquals(0, m.delai);
    charger("Init . 1 .\n1 - 1 x R\n");
    cliquer(Turing.pilote.auto, 1);
    // The timeout makes a run that never halts fail instead of hanging the build.
    Turing.pilote.exec.join(20000);
    assertFalse(Turing.pilote.exec.isAlive());
    // The button is reset on the event thread once the run has ended.
    swing(() -> {});
    assertTrue(m.stop);
    assertSame(Turing.pilote.play, Turing.pilote.auto.getIcon());
    assertEquals(m.longueur_bande - m.butee, m.curseur);
    assertEquals(m.butoir, m.bande[m.curseur]);
    // Starting at origin+1 and moving one cell per step, n steps end at origin+1+n, so n = curseur
    // - origine - 1.
    assertEquals(m.curseur - m.origine - 1, m.etape);
  }

  @Test
  public void retourALaConfigurationInitiale() throws Exception {
    cliquer(Turing.pilote.pas, 3);
    assertEquals(3, m.etape);
    cliquer(Turing.pilote.nettoyer, 1);
    assertEquals(0, m.etape);
    assertEquals(1, (int) m.etat);
    assertEquals(m.origine + 1, m.curseur);
    // Reset restores the tape as well as the state, step and cursor.
    assertEquals("...", new String(m.bande, m.origine - 1, 3));
  }

  @Test
  public void editionAuClavier() throws Exception {
    int o = m.origine;
    touche(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'a');
    touche(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'b');
    assertEquals("ab", new String(m.bande, o + 1, 2));
    assertEquals(o + 3, m.curseur);
    touche(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    touche(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    // After two lefts the cursor is at origin+1; a space writes the blank '.' there and advances
    // to origin+2.
    touche(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ' ');
    assertEquals("..b", new String(m.bande, o, 3));
    touche(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    // From origin+3, backspace moves left to origin+2 and blanks it, giving "..." and a cursor at
    // origin+2.
    touche(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\b');
    assertEquals("...", new String(m.bande, o, 3));
    assertEquals(o + 2, m.curseur);
  }

  @Test
  public void affichageDuDecompteEtDuCurseur() throws Exception {
    cliquer(Turing.pilote.pas, 2);
    BufferedImage image = new BufferedImage(Turing.toile.getWidth(), Turing.toile.getHeight(),
        BufferedImage.TYPE_INT_RGB);
    swing(() -> {
      // Painting refills the step field from the step count, so clearing it first shows that the
      // paint did it.
      Turing.pilote.etapeTexte.setText("");
      Turing.toile.paint(image.getGraphics());
    });
    assertEquals("2", Turing.pilote.etapeTexte.getText());
    // The cursor cell is the green one in the middle of the tape.
    Turing.Toile t = Turing.toile;
    // Cells that fit between the two margins; nc/2 is the middle one. With a width of 800, a
    // margin of 10 and 30-pixel cells, nc is 26 and the sampled x is 10 + 13*30 + 1 = 401.
    int nc = (image.getWidth() - 2 * t.marge) / t.largeur_case;
    int yb = (image.getHeight() - t.hauteur_case) / 2;
    // The mask drops the alpha byte from getRGB.
    assertEquals(0x80f080, image.getRGB(t.marge + (nc / 2) * t.largeur_case + 1, yb + 1) & 0xffffff);
  }

  // ------------------------------------------------------------------

  @Test
  public void symboleQuelconqueEtDeplacements() throws Exception {
    charger("Init . 1 ab\n1 - 1 - R\n2 a 1 a G\n3 a 1 a -\n4 a 1 a <\n5 a 1 a S\n6 a 1 a =\n");
    // '-' matches any symbol and writes it back unchanged, so 'a' stays while the cursor moves
    // right.
    cliquer(Turing.pilote.pas, 1);
    assertEquals('a', m.bande[m.origine + 1]);
    assertEquals(m.origine + 2, m.curseur);
    // G, - and < move left; S and = stay in place.
    int[] attendu = { -1, -1, -1, 0, 0 };
    for (int etat = 2; etat <= 6; etat++)
      assertEquals(attendu[etat - 2], ((List<?>) transition(etat, 'a')).get(2));
  }

  @Test
  public void etatNegatifArreteUneFois() throws Exception {
    charger("Init . 1 a\n1 a -2 b R\n2 . 3 c R\n");
    cliquer(Turing.pilote.pas, 1);
    assertEquals(-2, (int) m.etat);
    // A negative state holds for one click: the next click turns -2 into 2 without stepping, so
    // the step count and cursor stay the same.
    cliquer(Turing.pilote.pas, 1);
    assertEquals(2, (int) m.etat);
    assertEquals(1, m.etape);
    assertEquals(m.origine + 2, m.curseur);
    cliquer(Turing.pilote.pas, 1);
    assertEquals(3, (int) m.etat);
    assertEquals('c', m.bande[m.origine + 2]);
  }

  @Test
  public void lignesFautivesSignalees() throws Exception {
    // Source lines count from 1, Titre included. The short Init is flagged and marked invalid, yet
    // the rule after it loads. The rule count stays 1 although "2 a 3 b R" is well formed.
    charger("Titre E\nInit . 1\n1 a 2 b R\n1 b\n2 a 3 b R\n");
    String texte = Turing.source.getText();
    assertTrue(texte.contains("// Init trop court\n"));
    assertFalse(m.initValide);
    assertTrue(texte.contains("// Ligne 4 trop courte\n"));
    assertEquals(1, m.prog.size());
    charger("1 a 2 b R\nx a 2 b R\n2 a 3 b R\n");
    // A non-numeric state reports the NumberFormatException inline with its line number.
    assertTrue(Turing.source.getText().contains("// Ligne 2: java.lang.NumberFormatException"));
    assertEquals(1, m.prog.size());
  }
}
