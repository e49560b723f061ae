/*
 * Drives MainWindow end to end through its Swing components. Each test starts it through main,
 * then fills fields, picks the side and clicks buttons found by their text. It polls the component
 * tree until status labels, cell icons or dialogs appear. Every component read and write goes
 * through edt, and clicks are queued with invokeLater, so the test thread stays free to poll
 * dialogs a click opens. The opponent is either the executable at stubs/opponent or a shell script
 * written to a temp directory, and every window is disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {
	private MainWindow window;

	@BeforeEach
	void open() throws Exception {
		// Frame.getFrames also returns disposed frames from earlier tests, so only a showing
		// MainWindow is kept.
		MainWindow.main(new String[0]);
		for (Frame frame : Frame.getFrames())
			if (frame instanceof MainWindow && frame.isShowing())
				window = (MainWindow) frame;
	}

	@AfterEach
	void close() throws Exception {
		// Disposes dialogs too, so a leftover chooser or message cannot be picked up by the next
		// test's inDialog.
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Test
	void startShowsOptionsForm() throws Exception {
		assertEquals("Kryžiukai nuliukai.", window.getTitle());
		// Fields are found depth-first: index 0 is the program path, and 1 to 3 are width, height
		// and count in a row, as start fills them.
		final List<JTextField> fields = find(window, JTextField.class);
		assertEquals("<pasirinkite savo programą>", fields.get(0).getText());
		for (int i = 1; i <= 3; i++)
			assertEquals("3", fields.get(i).getText());
		assertFalse(button("Pradėti žaidimą").isEnabled());
	}

	@Test
	void chooseProgram() throws Exception {
		choose(OPPONENT);
		assertEquals(OPPONENT.getAbsolutePath(), find(window, JTextField.class).get(0).getText());
		assertTrue(button("Pradėti žaidimą").isEnabled());
	}

	@Test
	void startOnEitherSide(@TempDir final Path dir) throws Exception {
		choose(OPPONENT);
		start("3", "3", "3", 0);
		awaitStatus("Jūsų ėjimas");
		for (JToggleButton cell : cells())
			assertTrue(cell.isEnabled());

		stopAndRestart();
		// Programos kelyje yra tarpas
		choose(Files.copy(OPPONENT.toPath(), dir.resolve("mano programa"), StandardCopyOption.COPY_ATTRIBUTES).toFile());
		// Side index 1 lets the program move first; it puts x in cell 0, which is disabled while
		// cell 1 stays open.
		start("3", "3", "3", 1);
		awaitStatus("Jūsų ėjimas");
		assertEquals("x", icon(cells().get(0)));
		assertFalse(cells().get(0).isEnabled());
		assertTrue(cells().get(1).isEnabled());
	}

	@Test
	void replyLandsInNamedCell() throws Exception {
		choose(OPPONENT);
		start("3", "3", "3", 0);
		play(1, 0);
		awaitStatus("Jūsų ėjimas");
		// Row 1, column 0 is cell 1 × 3 + 0 = 3.
		assertEquals("x", icon(cells().get(3)));
		// Programa atsakė "1 1": pirmas stulpelis, pirma eilutė
		assertEquals("o", icon(cells().get(0)));
		assertNull(icon(cells().get(1)));
	}

	@Test
	void gameEnds() throws Exception {
		choose(OPPONENT);
		start("3", "3", "3", 0);
		play(2, 0, 2, 1, 1, 1);
		assertEquals("Kompiuteris laimėjo!", message());
		awaitEnded();

		stopAndRestart();
		start("3", "3", "3", 0);
		// Five user moves plus the replies fill all nine cells, and the expected result is a draw.
		play(0, 1, 1, 0, 1, 1, 2, 0, 2, 2);
		assertEquals("Lygiosios.", message());
		awaitEnded();
	}

	@Test
	void userWinsInEachDirection() throws Exception {
		choose(OPPONENT);
		// Each game is three user moves: row 1, column 2, the main diagonal and the anti-diagonal.
		final int[][] games = { { 1, 0, 1, 1, 1, 2 }, { 0, 2, 1, 2, 2, 2 }, { 0, 0, 1, 1, 2, 2 }, { 0, 2, 1, 1, 2, 0 } };
		for (int[] game : games) {
			start("3", "3", "3", 0);
			play(game);
			assertEquals("Jūs laimėjote!", message());
			awaitEnded();
			stopAndRestart();
		}
	}

	@Test
	@Timeout(20)
	void stopEndsProcess(@TempDir final Path dir) throws Exception {
		// Antra programa nesibaigia, kai jos įvestis uždaroma
		final Path idle = Files.writeString(dir.resolve("idle"), "#!/bin/sh\nexec sleep 60\n");
		idle.toFile().setExecutable(true);
		for (File file : new File[] { OPPONENT, idle.toFile() }) {
			choose(file);
			// The children are snapshotted before the start, so the started program is the one new
			// child afterwards.
			final List<ProcessHandle> before = ProcessHandle.current().children().toList();
			start("3", "3", "3", 0);
			awaitStatus("Jūsų ėjimas");
			final ProcessHandle program = ProcessHandle.current().children().filter(p -> !before.contains(p))
					.findFirst().get();
			click(button("Nutraukti žaidimą"));
			awaitEnded();
			await(() -> !program.isAlive());
			stopAndRestart();
		}
	}

	@Test
	void playAgainShowsOptions() throws Exception {
		choose(OPPONENT);
		start("3", "3", "3", 0);
		awaitStatus("Jūsų ėjimas");
		stopAndRestart();
		// After a restart the options form must be back and no board cells left.
		awaitStatus("Pasirinkite, ir spauskite \"Pradėti žaidimą\"");
		assertTrue(edt(() -> find(window, JTextField.class).get(1).isShowing()));
		assertTrue(cells().isEmpty());
	}

	@Test
	void logsWhatIsSentAndRead() throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes each logged line reach the buffer at once, and the finally block
		// restores the real stdout for later tests.
		System.setOut(new PrintStream(log, true));
		try {
			choose(OPPONENT);
			start("3", "3", "3", 0);
			play(1, 0);
			awaitStatus("Jūsų ėjimas");
			// Waits for the "<-< " line as well, since it can arrive after the status has already
			// changed.
			await(() -> log.toString().contains("<-< "));
		} finally {
			System.setOut(stdout);
		}
		// ">>> " lines are sent to the program and "<<< " lines are read from it. The move at row
		// 1, column 0 goes out as "1 2", column first and one-based.
		assertEquals(List.of(">>> 3 3 3", ">>> x", ">>> 1 2", "<<< 1 1"),
				log.toString().lines().filter(l -> !l.startsWith("<-< ")).toList());
		assertTrue(log.toString().contains("<-< pirmas laisvas langelis: 1 1"));
	}

	@Test
	void badOptionsEndGame() throws Exception {
		choose(OPPONENT);
		// Rejected option sets: a non-number width, width 11, height 0, and a count in a row of 6
		// on a 5 × 3 board.
		final String[][] options = { { "a", "3", "3" }, { "11", "3", "3" }, { "3", "0", "3" }, { "5", "3", "6" } };
		for (String[] o : options) {
			start(o[0], o[1], o[2], 0);
			assertTrue(message().startsWith("Programos klaida: žaidimas nutraukiamas."));
			awaitEnded();
			stopAndRestart();
		}
	}

	@Test
	void badAnswersEndGame(@TempDir final Path dir) throws Exception {
		// Ėjimas už lentelės ribų, ėjimas į vartotojo užimtą langelį, atsakymas be y ir programos pabaiga
		final String[] answers = { "echo 4 1", "echo 1 1", "echo 1", "exit" };
		for (int i = 0; i < answers.length; i++) {
			final Path program = Files.writeString(dir.resolve("program" + i),
					"#!/bin/sh\nread a; read b; read c; " + answers[i] + "; cat\n");
			program.toFile().setExecutable(true);
			choose(program.toFile());
			start("3", "3", "3", 0);
			play(0, 0);
			assertTrue(message().startsWith("Programos klaida: žaidimas nutraukiamas."));
			awaitEnded();
			stopAndRestart();
		}
	}

	/**
	 * Resolved against the working directory, so tests must run from the project root.
	 */
	private static final File OPPONENT = new File("stubs/opponent");

	private void choose(final File program) throws Exception {
		click(button("..."));
		// The chooser opens in a dialog, so it is polled for rather than looked up inside the main
		// window.
		final JFileChooser chooser = inDialog(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(program.getAbsoluteFile());
			chooser.approveSelection();
			return null;
		});
		await(() -> button("Pradėti žaidimą").isEnabled());
	}

	private void start(final String width, final String height, final String inRow, final int side) throws Exception {
		edt(() -> {
			final List<JTextField> fields = find(window, JTextField.class);
			fields.get(1).setText(width);
			fields.get(2).setText(height);
			fields.get(3).setText(inRow);
			find(window, JComboBox.class).get(0).setSelectedIndex(side);
			return null;
		});
		// The click is queued after the field updates on the event thread, so the game starts with
		// these values.
		click(button("Pradėti žaidimą"));
	}

	/**
	 * Paspaudžia langelius [eilutė][stulpelis], kiekvieną savo eilės sulaukus.
	 */
	private void play(final int... moves) throws Exception {
		for (int i = 0; i < moves.length; i += 2) {
			awaitStatus("Jūsų ėjimas");
			// The cell index assumes 3 columns.
			final JToggleButton cell = cells().get(moves[i] * 3 + moves[i + 1]);
			click(cell);
			// Waiting for the clicked cell to disable keeps the next awaitStatus from matching the
			// status shown before this move.
			await(() -> !cell.isEnabled());
		}
	}

	private void stopAndRestart() throws Exception {
		final AbstractButton stop = button("Nutraukti žaidimą");
		// The stop button is absent once the game has ended on its own.
		if (stop != null)
			click(stop);
		click(await(() -> button("Žaisti iš naujo")));
		await(() -> button("Pradėti žaidimą"));
	}

	private void awaitEnded() throws Exception {
		awaitStatus("Žaidimas baigtas.");
		for (JToggleButton cell : cells())
			assertFalse(cell.isEnabled());
		assertNotNull(button("Žaisti iš naujo"));
	}

	private void awaitStatus(final String text) throws Exception {
		await(() -> find(window, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
	}

	/**
	 * Laukia pranešimo lango, grąžina jo tekstą ir jį uždaro.
	 */
	private String message() throws Exception {
		final JOptionPane pane = inDialog(JOptionPane.class);
		// Clicks the pane's first button to close it; the message is read from the pane object,
		// which stays valid afterwards.
		click(edt(() -> find(pane, AbstractButton.class).get(0)));
		return String.valueOf(pane.getMessage());
	}

	private static <T> T inDialog(final Class<T> type) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, type).isEmpty())
					return find((JDialog) w, type).get(0);
			return null;
		});
	}

	private List<JToggleButton> cells() throws Exception {
		return edt(() -> find(window, JToggleButton.class));
	}

	private static String icon(final JToggleButton cell) throws Exception {
		final ImageIcon icon = edt(() -> (ImageIcon) cell.getIcon());
		// Keeps only the base name of the icon description. Example: "img/o.gif" becomes "o".
		return icon == null ? null : icon.getDescription().replaceAll(".*/|\\.gif$", "");
	}

	private static void click(final AbstractButton button) {
		// invokeLater rather than invokeAndWait, so a dialog the click opens cannot block the test
		// thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	private static <T> T await(final Callable<T> condition) throws Exception {
		// 600 tries 50 ms apart give about 30 seconds. null and Boolean.FALSE mean not ready; any
		// other value is returned.
		for (int i = 0; i < 600; i++) {
			final T value = edt(condition);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("Nesulaukta");
	}

	private AbstractButton button(final String text) throws Exception {
		return edt(() -> {
			for (AbstractButton b : find(window, AbstractButton.class))
				if (text.equals(b.getText()))
					return b;
			return null;
		});
	}

	/**
	 * Searches pre-order and recurses into every container, matches included, so nested components
	 * are found in on-screen tree order.
	 */
	private static <T> List<T> find(final Container parent, final Class<T> type) {
		final List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	private static <T> T edt(final Callable<T> task) throws Exception {
		// invokeAndWait throws an Error if called on the event thread itself, so the task runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		final AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				// invokeAndWait wraps this again in InvocationTargetException, and that exception
				// reaches the caller.
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}
}
