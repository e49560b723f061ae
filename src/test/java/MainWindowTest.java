import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainWindowTest {
	private MainWindow window;

	@BeforeEach
	void open() throws Exception {
		MainWindow.main(new String[0]);
		for (Frame frame : Frame.getFrames())
			if (frame instanceof MainWindow && frame.isShowing())
				window = (MainWindow) frame;
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Test
	void startShowsOptionsForm() throws Exception {
		assertEquals("Kryžiukai nuliukai.", window.getTitle());
		final List<JTextField> fields = find(window, JTextField.class);
		assertEquals("<pasirinkite savo programą>", fields.get(0).getText());
		for (int i = 1; i <= 3; i++)
			assertEquals("3", fields.get(i).getText());
		assertFalse(button("Pradėti žaidimą").isEnabled());
	}

	private AbstractButton button(final String text) throws Exception {
		return edt(() -> {
			for (AbstractButton b : find(window, AbstractButton.class))
				if (text.equals(b.getText()))
					return b;
			throw new AssertionError("Nėra mygtuko " + text);
		});
	}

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
		final AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}
}
