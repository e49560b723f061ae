/*
 * Runs a k-in-a-row game between the user and an external program picked from disk, which is
 * started as a child process and talks over its standard streams. Starting a game checks the
 * sizes, builds a padded integer board and a matching grid of toggle buttons, launches the program
 * and sends it the board size, line length and the user's symbol. Moves then alternate: a click
 * records and sends the user's move, and allowMove starts a thread whose run reads one reply,
 * records it and calls allowMove again. Every game-ending path goes through endGame, which stops
 * the process and turns the main button into a restart.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Serves as both the listener for every button and the Runnable that waits for the program's move.
 */
public class MainWindow extends JFrame implements ActionListener, Runnable {
	private static final long serialVersionUID = 1L;
	// Lentelės išmatavimai
	private final int maxWidth = 10;
	private final int maxHeight = 10;
	/**
	 * Current board size and required line length; these 3s are only defaults, overwritten from
	 * the text fields when a game starts.
	 */
	private int width = 3;
	private int height = 3;
	private int inRow = 3;

	// Reikšmė, nurodanti, kad langelis laisvas
	private final int cellEmpty = -1;

	// Žaidėjas, nurodantis indeksą iš sąrašo icons[]
	private int player;

	// Nurodo, ar šiuo metu žaidėjo eilė
	private boolean myTurn;

	// Ikonos, atitinkančios žaidėjus
	private Icon[] icons = { new ImageIcon(ClassLoader.getSystemResource("x.gif")),
			new ImageIcon(ClassLoader.getSystemResource("o.gif")) };

	// Kintamieji grafinio interfeiso komponentams
	private JTextField programField;
	/**
	 * Their text is parsed only on "start", so edits during a game take effect only in the next
	 * one.
	 */
	private JTextField widthField;
	private JTextField heightField;
	private JTextField inRowField;
	private JComboBox<String> chooseCombo;
	private JButton startBtn;
	private JButton chooseBtn;
	/**
	 * Indexed [row][column] with no padding, unlike board, so button [i][j] matches board[i + 1][j
	 * + 1].
	 */
	private JToggleButton[][] btns;
	private JLabel statusLabel;
	private JPanel statusPanel;
	private JPanel optionsPanel;
	private JPanel gamePanel;

	// Diskretinis modelis
	private int[][] board;

	// Procesai valdyti
	private Process process;
	/**
	 * Reads the program's standard output, one move per line; used only by run.
	 */
	private BufferedReader in;
	/**
	 * Drained by a separate thread so the program's error output is logged as it arrives.
	 */
	private BufferedReader err;
	/**
	 * Created with auto-flush, so each println reaches the program at once instead of waiting in a
	 * buffer.
	 */
	private PrintWriter out;

	public MainWindow() {
		super("Kryžiukai nuliukai.");
	}

	/**
	 * Išveda diagnostinę eilutę apie programos proceso vykdymą.
	 * 
	 * @param line - loguojama eilutė
	 */
	private void log(final String line) {
		System.out.println(line);
	}

	/**
	 * PIRMA, kas atliekama: kuriamas grafinis interfeisas.
	 */
	public void createAndShowGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(e.getLocalizedMessage(), "Klaida", true);
		}

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(400, 300);
		setLocationRelativeTo(null);

		statusPanel = new JPanel();
		statusPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		statusPanel.setBackground(Color.yellow);
		statusLabel = new JLabel("Pasirinkite, ir spauskite \"Pradėti žaidimą\"");

		final JPanel topPanel = new JPanel();
		topPanel.add(statusPanel);
		topPanel.add(statusLabel);

		startBtn = new JButton("Pradėti žaidimą");
		startBtn.setActionCommand("start");
		startBtn.addActionListener(this);
		startBtn.setEnabled(false);

		programField = new JTextField("<pasirinkite savo programą>", 20);
		programField.setEditable(false);

		chooseBtn = new JButton("...");
		chooseBtn.setActionCommand("selectProgram");
		chooseBtn.addActionListener(this);

		chooseCombo = new JComboBox<String>(new String[] { "Kryžiukais", "Nuliukais" });

		optionsPanel = new JPanel(new SpringLayout());
		optionsPanel.add(programField);
		optionsPanel.add(chooseBtn);

		optionsPanel.add(new JLabel("Lentelės plotis:"));
		widthField = new JTextField("3");
		optionsPanel.add(widthField);

		optionsPanel.add(new JLabel("Lentelės aukštis:"));
		heightField = new JTextField("3");
		optionsPanel.add(heightField);

		optionsPanel.add(new JLabel("Iš eilės padėti:"));
		inRowField = new JTextField("3");
		optionsPanel.add(inRowField);

		optionsPanel.add(new JLabel("Kuo norite žaisti:"));
		optionsPanel.add(chooseCombo);

		// Lays out the ten components added above as 5 rows by 2 columns, in the order they were
		// added.
		SpringUtilities.makeCompactGrid(optionsPanel, 5, 2, 10, 10, 10, 10);

		gamePanel = new JPanel();

		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(startBtn, BorderLayout.SOUTH);
		add(optionsPanel, BorderLayout.CENTER);

		// Nothing is clickable but the "..." button until a program is chosen, since startBtn
		// starts disabled.
		setVisible(true);
	}

	public void start() {
		try {
			// Blocks the calling thread until the window is fully built on the Swing event thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					/** Visada gerai būtų įsiminti, kad GUI komponentus
					 * rašančios gijos tai pat turi būti Swing Event Dispatch
					 */
					
					createAndShowGUI();
				}
			});
		} catch (InterruptedException | InvocationTargetException e1) {
		}
	}

	public static void main(final String[] args) {
		new MainWindow().start();
	}

	/**
	 * Įvykių apdorojimas.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("selectProgram")) {
			JFileChooser chooser = new JFileChooser();

			// The start button is enabled only after a file is approved, so "start" never runs
			// with the placeholder path.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				programField.setText(chooser.getSelectedFile().getAbsolutePath());
				startBtn.setEnabled(true);
			}
		} else if (e.getActionCommand().equals("start")) {
			gamePanel.removeAll();
			remove(optionsPanel);
			add(gamePanel, BorderLayout.CENTER);
			repaint();

			startBtn.setText("Nutraukti žaidimą");
			startBtn.setActionCommand("stop");

			try {
				// A non-numeric or out-of-range value goes to terminateGame, which leaves the
				// empty game panel shown and offers a restart.
				width = Integer.parseInt(widthField.getText());
				if (width < 1 || width > maxWidth)
					throw new NumberFormatException("Netinkamas lentelės ilgis.");

				height = Integer.parseInt(heightField.getText());
				if (height < 1 || height > maxHeight)
					throw new NumberFormatException("Netinkamas lentelės plotis.");

				inRow = Integer.parseInt(inRowField.getText());
				// The line length cannot exceed the longer side; otherwise no line of that length
				// would fit on the board.
				if (inRow < 1 || inRow > Math.max(width, height))
					throw new NumberFormatException("Netinkamas INROW parametras.");
			} catch (NumberFormatException e1) {
				terminateGame(e1);
				return;
			}

			// Gives each cell about 80 pixels, e.g. a 3 by 5 board makes a 240 by 400 window.
			setSize(80 * width, 80 * height);
			setLocationRelativeTo(null);

			// Sukuriam modelį: kiekviename krašte pridedam po vieną papildomą
			// langelį.
			board = new int[height + 2][width + 2];

			// Visi langeliai, įskaitant krašto langelius, pažymimi laisvais:
			for (int i = 0; i <= height + 1; i++)
				for (int j = 0; j <= width + 1; j++)
					board[i][j] = cellEmpty;

			// GridLayout takes rows first, so height comes before width to match
			// btns[row][column].
			gamePanel.setLayout(new GridLayout(height, width));
			btns = new JToggleButton[height][width];

			/**
			 * Suprojektavau taip, kad nuoroda į langelį JToggleButton[y][x], o ne
			 * JToggleButton[x][y] (norint suderinti lentelių brėžimo konvenciją su
			 * matematikos konvencija: antroje koordinatė yra x, o ne y).
			 */
			for (int i = 0; i < height; i++)
				for (int j = 0; j < width; j++) {
					btns[i][j] = new JToggleButton();
					// The row and column are packed into the command string and parsed back in the
					// final branch below.
					btns[i][j].setActionCommand("pressed " + i + " " + j);
					btns[i][j].addActionListener(this);
					btns[i][j].setEnabled(false);
					gamePanel.add(btns[i][j]);
				}

			// Index 0 plays x (icons[0]) and moves first; index 1 plays o and the program moves
			// first.
			player = chooseCombo.getSelectedIndex();

			try {
				process = Runtime.getRuntime().exec(new String[] { programField.getText() });
				in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				out = new PrintWriter(process.getOutputStream(), true);

				// The program first gets "width height inRow", e.g. "3 3 3", then its opponent's
				// symbol; ">>>" marks lines sent in the log.
				out.println(width + " " + height + " " + inRow);
				log(">>> " + width + " " + height + " " + inRow);

				if (player == 0) {
					myTurn = true;
					out.println("x");
					log(">>> x");
				} else {
					myTurn = false;
					out.println("o");
					log(">>> o");
				}

				/**
				 * Atskira gija skaito programos standartinę klaidų išvestį ir
				 * užrašo ją į log.
				 */
				new Thread(new Runnable() {
					// Runs until the program closes its error stream, which happens when it exits
					// or endGame closes it.
					public void run() {
						String line = null;

						try {
							while ((line = err.readLine()) != null)
								log("<-< " + line);
						} catch (IOException e) {
							terminateGame(e);
						}
					}
				}).start();
			} catch (IOException e1) {
				terminateGame(e1);
				return;
			}

			// With myTurn false this immediately hands the first move to the program.
			allowMove();
		} else if (e.getActionCommand().equals("restart")) {
			remove(gamePanel);
			add(optionsPanel, BorderLayout.CENTER);
			setSize(400, 300);
			setLocationRelativeTo(null);
			repaint();
			statusLabel.setText("Pasirinkite, ir spauskite \"Pradėti žaidimą\"");
			startBtn.setText("Pradėti žaidimą");
			startBtn.setActionCommand("start");
		} else if (e.getActionCommand().equals("stop"))
			endGame();
		else {
			// Any command not matched above is treated as a cell click of the form "pressed row
			// column".
			final String[] tokens = e.getActionCommand().split(" ");
			if (tokens[0].equals("pressed")) {
				final int y = Integer.parseInt(tokens[1]);
				final int x = Integer.parseInt(tokens[2]);

				// Stores the move with the +1 offset for the border and sends it as "column row",
				// 1-based; clicking row 0, column 2 sends "3 1".
				board[y + 1][x + 1] = player;
				out.println((x + 1) + " " + (y + 1));
				log(">>> " + (x + 1) + " " + (y + 1));
				myTurn = false;

				// The clicked cell needs no manual disabling: reflectState in allowMove disables
				// every occupied cell.
				allowMove();
			}
		}
	}

	/**
	 * Nutraukia žaidimą, kai įvyksta klaida.
	 */
	private void terminateGame(final Exception e) {
		showMessage("Programos klaida: žaidimas nutraukiamas.\nDetalės: " + e.getLocalizedMessage(), "Klaida", true);
		endGame();
	}

	/**
	 * Atnaujina lentelę, patikrina žaidimo pabaigą ir perduoda ėjimą.
	 */
	private void allowMove() {
		// Syncs buttons before the checks, so the final move is visible when a result dialog
		// appears.
		reflectState();

		// Checks the user's win first; if both had lines at once the user would be reported as the
		// winner.
		if (wins(player)) {
			showMessage("Jūs laimėjote!", ":)", false);
			endGame();
		} else if (wins(other(player))) {
			showMessage("Kompiuteris laimėjo!", ":D", false);
			endGame();
		} else if (full()) {
			showMessage("Lygiosios.", ":|", false);
			endGame();
		} else if (!myTurn) {
			statusPanel.setBackground(Color.red);
			statusLabel.setText("Eina kompiuteris.");

			// reflectState has just re-enabled every empty cell, so they are disabled again while
			// the program thinks.
			for (int i = 0; i < height; i++)
				for (int j = 0; j < width; j++)
					btns[i][j].setEnabled(false);

			// Starts a thread running this.run, which blocks on the program's reply off the event
			// thread.
			new Thread(this).start();
		} else {
			statusPanel.setBackground(Color.green);
			statusLabel.setText("Jūsų ėjimas");
		}
	}

	private void endGame() {
		// Destroys the process before closing its streams, which also ends the blocked readers
		// with end-of-stream or an error.
		if (process != null) {
			try {
				process.destroy();

				if (in != null)
					in.close();

				if (out != null)
					out.close();

				if (err != null)
					err.close();
			} catch (IOException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage(), "Klaida", true);
			}
		}

		// Null only if no board was built yet, e.g. when "stop" arrives before any game.
		if (btns != null)
			for (int i = 0; i < btns.length; i++)
				for (int j = 0; j < btns[i].length; j++)
					btns[i][j].setEnabled(false);

		startBtn.setText("Žaisti iš naujo");
		startBtn.setActionCommand("restart");

		statusPanel.setBackground(Color.yellow);
		statusLabel.setText("Žaidimas baigtas.");
	}

	private void reflectState() {
		// Enables exactly the empty cells and shows the owner's icon on taken ones, since board
		// values 0 and 1 index icons.
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++)
				if (board[i + 1][j + 1] == cellEmpty) {
					btns[i][j].setIcon(null);
					btns[i][j].setSelected(false);
					btns[i][j].setEnabled(true);
				} else {
					btns[i][j].setIcon(icons[board[i + 1][j + 1]]);
					btns[i][j].setSelected(true);
					btns[i][j].setEnabled(false);
				}
	}

	private boolean wins(final int p) {
		// Four directions cover every line once: along a row, down a column and both diagonals,
		// each walked forward from its start cell.
		final Point[] dirs = { new Point(0, 1), new Point(1, 0), new Point(1, 1), new Point(-1, 1) };

		// The walk needs no bounds check because it stops at the first cell not equal to p, and
		// the border cells hold cellEmpty; with inRow 3, cells (1,1), (2,1), (3,1) give a match at
		// k = 2 in direction (1,0).
		for (int y = 1; y <= height; y++)
			for (int x = 1; x <= width; x++)
				for (int i = 0; i < dirs.length; i++)
					for (int k = 0; board[y + k * dirs[i].y][x + k * dirs[i].x] == p; k++)
						if (k >= inRow - 1)
							return true;

		return false;
	}

	/**
	 * Scans only inner cells, skipping the always-empty border.
	 */
	private boolean full() {
		for (int i = 1; i <= height; i++)
			for (int j = 1; j <= width; j++)
				if (board[i][j] == cellEmpty)
					return false;

		return true;
	}

	/**
	 * Maps 0 to 1 and anything else to 0, giving the program's symbol from the user's.
	 */
	private int other(final int p) {
		return p == 0 ? 1 : 0;
	}

	/**
	 * Gija, nuskaitanti kompiuterio ėjimą.
	 */
	public void run() {
		try {
			// Expects "column row", 1-based, the same form used for the user's moves; "<<<" marks
			// replies in the log.
			final String line = in.readLine();
			log("<<< " + line);

			// If the program exits, readLine returns null and split throws NullPointerException; a
			// line with one token throws ArrayIndexOutOfBoundsException; both end the game below.
			final String[] tokens = line.split(" ");
			final int x = Integer.parseInt(tokens[0]);
			final int y = Integer.parseInt(tokens[1]);

			// Range-checks before indexing, since a 0 or width + 1 coordinate would hit the border
			// rather than fail.
			if (x < 1 || x > width || y < 1 || y > height)
				throw new NumberFormatException("Klaida: netinkamas langelio adresas!");

			if (board[y][x] != cellEmpty)
				throw new NumberFormatException("Klaida: pasirinktas užimtas langelis");

			// board is indexed [row][column], so y comes first; the padding makes the 1-based
			// coordinates usable as they are.
			board[y][x] = other(player);
			myTurn = true;

			allowMove();

		} catch (IOException e) {
			e.printStackTrace();
			terminateGame(e);
		} catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			terminateGame(e);
		}
	}

	/**
	 * The error flag only picks the dialog icon; the dialog is modal and blocks its caller until
	 * dismissed.
	 */
	private void showMessage(final String message, final String header, final boolean error) {
		JOptionPane.showMessageDialog(this, message, header,
				error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
}
