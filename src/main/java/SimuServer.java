/*
 * Shows a Swing frame with the simulation board, a list of vehicle names, an info area for the
 * selected vehicle, a zoom selector and a status label. It also opens the listening socket and
 * creates the MainServer thread that feeds the board. Components are built lazily by getters, and
 * getJContentPane assembles them once. The order matters: initGraphics runs before initServer,
 * because the MainServer constructor already writes to the status label and starts reading
 * commands. The frame listens to its own list and combo box, and it sizes the window from the
 * "init" dimensions times the zoom plus fixed margins.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * In dieser GUI werden die Fahrzeuge angezeigt
 */
public class SimuServer extends JFrame implements ListSelectionListener, ActionListener {

private JPanel pnlContentPane = null;

private JComboBox cbxZoom = null;

private JLabel lblServerInfo = null;

private JScrollPane scrVehicles = null;

private JList lstVehicles = null;

private JTextArea txtVehicleInfo = null;

private SimulationBoard pnlGround = null;

private static final long serialVersionUID = 1L;

	private ServerSocket sktSocket = null;
	
	private MainServer mainServer = null;
	    
	/**
	 * Index in the board's vehicle list of the highlighted vehicle; MainServer compares it with
	 * updated indices to decide whether the info text needs a refresh.
	 */
	public int	iSelVeh = 0;
	
	/**
	 * Set by the "init" command and zero until then; while zero, scaleWindow falls back to
	 * 400x400.
	 */
	private	int	initWidth,
			initHeight;
	
	private	double	defaultZoom;
	
/**
 * Needs pnlGround to exist already because it calls updateZoom; getJContentPane creates the board
 * before the combo box.
 */
private JComboBox getCbxZoom() {
	if (cbxZoom == null) {
		cbxZoom = new JComboBox();
		cbxZoom.addItem("Zoom 100%");
		cbxZoom.addItem("Zoom 80%");
		cbxZoom.addItem("Zoom 60%");
		cbxZoom.addItem("Zoom 40%");
		cbxZoom.addItem("Zoom 20%");
		cbxZoom.setSelectedIndex(0);
		defaultZoom = 1.0;
		// Without this call the board's zoom would stay at the default 0.0 and everything would be
		// drawn at the origin with zero size.
		pnlGround.updateZoom(defaultZoom);
		// The listener is added after setSelectedIndex, so the initial selection does not trigger
		// actionPerformed.
		cbxZoom.addActionListener(this);
	}
	return cbxZoom;
}

private JScrollPane getScrVehicles() {
	if (scrVehicles == null) {
		scrVehicles = new JScrollPane();
		scrVehicles.setViewportView(getLstVehicles());
		scrVehicles.setPreferredSize(new Dimension(150, 100));
	}
	return scrVehicles;
}

private JList getLstVehicles() {
	if (lstVehicles == null) {
		lstVehicles = new JList();
		lstVehicles.addListSelectionListener(this);
	}
	return lstVehicles;
}

private JTextArea getTxtVehicleInfo() {
	if (txtVehicleInfo == null) {
		txtVehicleInfo = new JTextArea();
		txtVehicleInfo.setPreferredSize(new Dimension(149, 180));
		txtVehicleInfo.setBorder(BorderFactory.createLineBorder(new Color(122, 138, 153), 1));
	}
	return txtVehicleInfo;
}

private JPanel getPnlGround() {
	if (pnlGround == null) {
		pnlGround = new SimulationBoard();
		// The small preferred size is only a minimum; the board's cell fills its space in both
		// directions.
		pnlGround.setPreferredSize(new Dimension(30, 30));		
	}
	return pnlGround;
}

/**
 * This method initializes the content pane
 */
private void initGraphics() {
	this.setContentPane(getJContentPane());	
}

/**
 * This method initializes jPanel	
 * 	
 * @return javax.swing.JPanel	
 */
private JPanel getJContentPane() {
	// Column 0 holds the zoom box (row 0), the board (rows 1–2) and the status label (row 3);
	// column 2 holds the vehicle list (row 1) and the info area (row 2).
	if (pnlContentPane == null) {
		GridBagConstraints consVehicleInfo = new GridBagConstraints();
		consVehicleInfo.fill = GridBagConstraints.NONE;
		consVehicleInfo.gridy = 2;
		consVehicleInfo.weightx = 0.0;
		consVehicleInfo.weighty = 0.0;
		consVehicleInfo.anchor = GridBagConstraints.NORTHEAST;
		consVehicleInfo.insets = new Insets(0, 0, 0, 3);
		consVehicleInfo.ipadx = 0;
		consVehicleInfo.gridx = 2;
		GridBagConstraints consPnlGround = new GridBagConstraints();
		consPnlGround.gridx = 0;
		consPnlGround.fill = GridBagConstraints.BOTH;
		consPnlGround.gridheight = 2;
		consPnlGround.anchor = GridBagConstraints.NORTHWEST;
		consPnlGround.gridwidth = 1;
		consPnlGround.weightx = 0.0;
		consPnlGround.insets = new Insets(5, 5, 5, 5);
		consPnlGround.gridy = 1;
		GridBagConstraints consEmptySpace = new GridBagConstraints();
		consEmptySpace.fill = GridBagConstraints.VERTICAL;
		consEmptySpace.gridy = 2;
		consEmptySpace.weightx = 1.0;
		consEmptySpace.weighty = 1.0;
		consEmptySpace.anchor = GridBagConstraints.NORTHEAST;
		consEmptySpace.gridx = 1;
		GridBagConstraints consScrVehicles = new GridBagConstraints();
		consScrVehicles.fill = GridBagConstraints.VERTICAL;
		consScrVehicles.gridy = 1;
		consScrVehicles.weightx = 0.0;
		consScrVehicles.weighty = 1.0;
		consScrVehicles.anchor = GridBagConstraints.NORTHEAST;
		consScrVehicles.insets = new Insets(0, 0, 3, 2);
		consScrVehicles.gridx = 2;
		GridBagConstraints consLblServerInfo = new GridBagConstraints();
		consLblServerInfo.gridx = 0;
		consLblServerInfo.anchor = GridBagConstraints.SOUTHWEST;
		consLblServerInfo.fill = GridBagConstraints.HORIZONTAL;
		consLblServerInfo.insets = new Insets(0, 3, 3, 0);
		consLblServerInfo.gridwidth = 1;
		consLblServerInfo.gridy = 3;
		GridBagConstraints consCbxZoom = new GridBagConstraints();
		consCbxZoom.fill = GridBagConstraints.VERTICAL;
		consCbxZoom.gridy = 0;
		consCbxZoom.weightx = 1.0;
		consCbxZoom.anchor = GridBagConstraints.NORTHWEST;
		consCbxZoom.insets = new Insets(3, 3, 0, 0);
		consCbxZoom.gridx = 0;
		lblServerInfo = new JLabel();
		pnlContentPane = new JPanel();
		pnlContentPane.setLayout(new GridBagLayout());
		pnlContentPane.add(lblServerInfo, consLblServerInfo);
		pnlContentPane.add(getScrVehicles(), consScrVehicles);
		pnlContentPane.add(getPnlGround(), consPnlGround);
		pnlContentPane.add(getCbxZoom(), consCbxZoom);
		pnlContentPane.add(getTxtVehicleInfo(), consVehicleInfo);
	}
	return pnlContentPane;
}

	public SimuServer() {
		super();
		initGraphics();
		// 7654 is the same default port that main uses.
		initServer(7654);
	}

	public SimuServer(int port) {
		super();
		initGraphics();
		initServer(port);
	}

	/**
	 *  Erstellt einen MainServer
	 */
	public static void main(String[] args) {
		int port = 7654;     // Standardportnummer
		
		// The first argument is the port; a non-numeric value makes parseInt throw before any
		// window exists.
		if (args.length > 0) port = Integer.parseInt(args[0]);
		
		SimuServer server = new SimuServer(port);
		server.setTitle("SimuServer");

		server.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		server.setVisible(true);
		// The frame starts at 400x400 until an "init" command resizes it; a second argument names
		// a file whose commands are then replayed on the main thread while the socket thread keeps
		// running.
		server.setSize(400,400);
		// Befehlsfolgen aus einer Datei wiederholen
		if (args.length > 1) server.mainServer.runDebug(args[1]);
	}
		
	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent event) {     
		// Called by the list and also by MainServer with a null event; the event is never read.
		int iVeh = lstVehicles.getSelectedIndex();
		
		// -1 means no selection, for example while setListData replaces the entries.
		if (iVeh < 0) return;
				
		Vehicle v0 = pnlGround.getVehicle(iSelVeh);		
		Vehicle v1 = pnlGround.getVehicle(iVeh);     

		// The old vehicle is deactivated before the new one is activated, so when iVeh equals
		// iSelVeh that vehicle ends up active.
		v0.isActive = false;
		v1.isActive = true;			

		iSelVeh = iVeh;

		txtVehicleInfo.setText("F\u00e4hrt auf:\n" + v1.stHomeStreet.getName() + "\n\n");
		txtVehicleInfo.append("Rel. Position auf Weg:\n" + v1.dRelPosition + "\n\n");
		// Speed is truncated for display, e.g. 49.9 shows as 49km/h; the tank line follows only
		// for cars.
		txtVehicleInfo.append("Geschwindigkeit:\n" + (int) v1.dSpeed + "km/h\n\n");
		
		if (v1.isCar) {
			txtVehicleInfo.append("Tankinhalt:\n" + v1.dTankInhalt + "L");
		}		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {		
		// Index maps to factor in the item order of getCbxZoom: 0→1.0, 1→0.8, 2→0.6, 3→0.4, 4→0.2.
		int comboPick = cbxZoom.getSelectedIndex();
		
		switch (comboPick) {
			case 0: pnlGround.updateZoom(1);
					scaleWindow(1);
					break;
			case 1: pnlGround.updateZoom(.8);
					scaleWindow(.8);
					break;
			case 2: pnlGround.updateZoom(.6);
					scaleWindow(.6);
					break;
			case 3: pnlGround.updateZoom(.4);
					scaleWindow(.4);
					break;
			case 4: pnlGround.updateZoom(.2);
					scaleWindow(.2);
					break;
			default:
					System.out.println("Wrong index for Zoomfactor: " + comboPick);
					break;
		}
	}

	private void initServer(int port) {
		try {
			// The second argument is the backlog of pending connections.
			sktSocket = new ServerSocket(port, 2000);
			mainServer = new MainServer(sktSocket, port, pnlGround, this);			
		} catch (IOException ex) {						
			// When this fails, no MainServer is created and no commands are received.
			this.showServerStatus("Initialisierung des Servers fehlgeschlagen.");
		}
	}

	public void closeServer() {
		try {
			sktSocket.close();			
		} catch (IOException ex) {						
			this.showServerStatus("Schliessen des Servers fehlgeschlagen.");
		}
		// Exits the JVM even when closing the socket failed.
		System.exit(0);
	}
	
	public void showServerStatus(String sText) {		
		lblServerInfo.setText(sText);
	}
	
	public void initGraphics(StringTokenizer sz) {
    	// Both values are parsed as doubles and truncated, e.g. "800.7" becomes 800; missing
    	// tokens throw, and MainServer reports the exception.
    	this.initWidth = (int)Double.parseDouble(sz.nextToken());
    	this.initHeight = (int)Double.parseDouble(sz.nextToken());	    	    	
    	// Scales with defaultZoom (1.0), not with the current combo selection.
    	scaleWindow(defaultZoom);
	}
	
	private void scaleWindow(double factor) {
		if (initWidth > 0) {
			// 162 px are added for the right-hand column and 57 px for the zoom and status rows;
			// e.g. init 800x600 at 0.6 gives 642x417.
			this.setSize((int)(initWidth*factor) + 162, (int)(initHeight*factor) + 57);
		} else this.setSize(400,400);
	}
	
	public void updateList(String[] sListExt) {
		lstVehicles.setListData(sListExt);
		// Selecting index 0 triggers valueChanged, which moves the highlight to the first vehicle.
		lstVehicles.setSelectedIndex(0);
	}
}
