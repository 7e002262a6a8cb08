/*
 * These tests drive a SimuServer window through a real TCP socket. Each test picks a free port,
 * starts the server, writes '#'-separated commands and then polls the Swing components (label,
 * list, text area, combo box, board) until the expected state shows. The helpers locate components
 * by type with a depth-first search of the content pane. Two tests start the server in other ways:
 * through main with a command file, and as a separate JVM that must exit on close.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Prueft die Befehle des Clients ueber einen echten Socket am SimuServer
 */
public class SimuServerTest {

	/**
	 * The street command must arrive before any sc or sb command that names Weg1 or Weg2, so tests
	 * prepend this string.
	 */
	private static final String STREETS = "street Weg1 Weg2 500 2 100 100 700 100#crossing 700 100#";

	private SimuServer simServer;
	private OutputStream out;

	private static int freePort() throws Exception {
		// Binding port 0 lets the operating system choose an unused port, which is released again
		// when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The server applies socket input asynchronously, so state is polled every 20 ms instead
		// of read once, failing after ten seconds.
		while (!condition.getAsBoolean()) {
			assertTrue("Zeitlimit ueberschritten", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type) {
		// Depth-first in child order: returns the first matching component found, or null if there
		// is none.
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp)) return (T) comp;
			if (comp instanceof Container) {
				T t = find((Container) comp, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	private void connect() throws Exception {
		int port = freePort();
		simServer = new SimuServer(port);
		// Only the output stream is kept, since the tests never read replies from the server.
		out = new Socket("localhost", port).getOutputStream();
	}

	private void send(String sCommands) throws Exception {
		// ISO-8859-1 maps each character, including umlauts, to exactly one byte.
		out.write(sCommands.getBytes("ISO-8859-1"));
		out.flush();
	}

	private JList<?> list() {
		return find(simServer.getContentPane(), JList.class);
	}

	private String info() {
		return find(simServer.getContentPane(), JTextArea.class).getText();
	}

	private Vehicle vehicle(int i) {
		// Vehicle indices follow the order of first appearance: Golf is 0 and Rad is 1 in these
		// tests.
		return find(simServer.getContentPane(), SimulationBoard.class).getVehicle(i);
	}

	private String listEntry(int i) {
		return String.valueOf(list().getModel().getElementAt(i));
	}

	@Test
	public void startShowsPortAndSecondServerOnSamePortFails() throws Exception {
		int port = freePort();
		SimuServer first = new SimuServer(port);
		assertEquals("Server bereit auf Port " + port + ".", find(first.getContentPane(), JLabel.class).getText());
		// Binding the same port fails inside the constructor, which reports this in its label
		// instead of throwing.
		SimuServer second = new SimuServer(port);
		assertEquals("Initialisierung des Servers fehlgeschlagen.", find(second.getContentPane(), JLabel.class).getText());
	}

	@Test
	public void initSizesWindowAndZoomScalesIt() throws Exception {
		connect();
		send("init 500 300#");
		// init 500 300 yields a 662x357 window, so the frame adds 162 by 57. At 60% zoom the board
		// is 300x180, giving 462x237.
		waitFor(() -> simServer.getWidth() == 662 && simServer.getHeight() == 357);
		SwingUtilities.invokeAndWait(() -> find(simServer.getContentPane(), JComboBox.class).setSelectedItem("Zoom 60%"));
		assertEquals(462, simServer.getWidth());
		assertEquals(237, simServer.getHeight());
	}

	@Test
	public void vehiclesStandOnTheirStreetsAndShowTheirInfo() throws Exception {
		connect();
		send("init 800 500#" + STREETS + "sc Golf Weg1 0.5 50 30#sb Rad Weg2 0.25 20#\n");
		waitFor(() -> list().getModel().getSize() == 2);
		assertEquals("Golf", listEntry(0));
		assertEquals("Rad", listEntry(1));

		Vehicle car = vehicle(0), bike = vehicle(1);
		assertEquals("Weg1", car.stHomeStreet.getName());
		assertTrue(car.isCar);
		assertEquals(car.stHomeStreet.calcVehicleCoords(0.5, SimulationBoard.carSize), car.pXY);
		assertEquals("Weg2", bike.stHomeStreet.getName());
		assertFalse(bike.isCar);
		assertEquals(new Point(700, 100), bike.stHomeStreet.getPoint(0));
		assertEquals(bike.stHomeStreet.calcVehicleCoords(0.25, SimulationBoard.bikeSize), bike.pXY);
		// Weg2 starts at (700,100), so a bike a quarter of the way along it lies right of x=500.
		assertTrue(bike.pXY.x > 500);

		assertEquals("F\u00e4hrt auf:\nWeg1\n\nRel. Position auf Weg:\n0.5\n\nGeschwindigkeit:\n50km/h\n\nTankinhalt:\n30.0L", info());
		SwingUtilities.invokeAndWait(() -> list().setSelectedIndex(1));
		// Bikes have no tank, so their info ends after the speed block without a Tankinhalt
		// section.
		assertEquals("F\u00e4hrt auf:\nWeg2\n\nRel. Position auf Weg:\n0.25\n\nGeschwindigkeit:\n20km/h\n\n", info());
	}

	@Test
	public void secondMessageMovesVehicleWithoutNewEntry() throws Exception {
		connect();
		send(STREETS + "sc Golf Weg1 0.5 50 30#sb Rad Weg2 0.25 20#");
		waitFor(() -> list().getModel().getSize() == 2);
		send("sc Golf Weg1 0.75 60 29.5#");
		// A second message for an existing name updates that vehicle in place, which is why the
		// list stays at two entries.
		waitFor(() -> info().contains("0.75"));
		assertEquals(2, list().getModel().getSize());
		assertEquals(vehicle(0).stHomeStreet.calcVehicleCoords(0.75, SimulationBoard.carSize), vehicle(0).pXY);
		assertTrue(info().contains("60km/h") && info().contains("29.5L"));
	}

	@Test
	public void vehicleAtPositionZeroStandsAtStreetStart() throws Exception {
		connect();
		send(STREETS + "sc Golf Weg1 0 50 30#");
		waitFor(() -> info().contains("Tankinhalt"));
		assertTrue(vehicle(0).isCar);
		assertEquals(vehicle(0).stHomeStreet.calcVehicleCoords(0, SimulationBoard.carSize), vehicle(0).pXY);
		// A later message naming another street moves the same car onto Weg2.
		send("sc Golf Weg2 0 50 29#");
		waitFor(() -> info().contains("Weg2"));
		assertEquals(vehicle(0).stHomeStreet.calcVehicleCoords(0, SimulationBoard.carSize), vehicle(0).pXY);
	}

	@Test
	public void emptyUnknownAndFaultyMessagesAreIgnored() throws Exception {
		connect();
		// Trace: the CR/LF and the empty segment are skipped, unknown is ignored, sc Golf Weg1
		// lacks fields and sb with x fails to parse, so only Rad is added.
		send("\r\n##unbekannt 1 2#" + STREETS + "sc Golf Weg1#sb Golf Weg1 x 20#sb Rad Weg1 0.5 20#");
		waitFor(() -> list().getModel().getSize() == 1);
		assertEquals("Rad", listEntry(0));
	}

	@Test
	public void mainReplaysCommandFile() throws Exception {
		int port = freePort();
		File file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), ("init 600 400#\n" + STREETS + "sc Golf Weg1 x 50 30#\nsc Golf Weg1 0.5 50 30#\nsb Rad Weg2 0.25 20#\n").getBytes("ISO-8859-1"));
		// The assertions follow without waitFor, so the file has been replayed by the time main
		// returns. The x line raises NumberFormatException, shown in the label, and the following
		// lines still apply.
		SimuServer.main(new String[] {"" + port, file.getPath()});
		// main returns no instance, so the window is found by type and title among this JVM's
		// frames.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SimuServer && "SimuServer".equals(frame.getTitle())) simServer = (SimuServer) frame;
		}
		assertTrue(find(simServer.getContentPane(), JLabel.class).getText().startsWith("Exception: java.lang.NumberFormatException"));
		assertEquals(762, simServer.getWidth());
		assertEquals(457, simServer.getHeight());
		assertEquals("Golf", listEntry(0));
		assertEquals("Rad", listEntry(1));
		assertTrue(info().startsWith("F\u00e4hrt auf:\nWeg1\n") && info().endsWith("Tankinhalt:\n30.0L"));
	}

	@Test
	public void closeEndsTheProgram() throws Exception {
		int port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// A child JVM with the same classpath is used, so the exit triggered by close does not end
		// the test JVM.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "SimuServer", "" + port).inheritIO().start();
		try {
			Socket s = null;
			long end = System.currentTimeMillis() + 20000;
			// The child needs time to open its port, so connecting is retried every 100 ms for up
			// to 20 seconds.
			while (s == null && System.currentTimeMillis() < end) {
				try {
					s = new Socket("localhost", port);
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			s.getOutputStream().write("close#".getBytes("ISO-8859-1"));
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child if an assertion failed before it exited.
			p.destroy();
		}
	}
}
