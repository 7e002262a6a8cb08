/*
 * Runs a background thread that accepts one client connection on the given server socket and reads
 * text commands from it, cutting the byte stream at CR, LF or '#'. The first token of each command
 * picks the action: vehicle updates ("sc"/"sb"), window sizing ("init"), crossings, streets,
 * closing or repainting. The remaining tokens go to the board or frame, which parse them. Commands
 * from the socket run on the Swing event thread through invokeAndWait. runDebug replays the same
 * commands from a file split at '#', directly on the calling thread.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Nimmt Nachrichten des Client entgegen
 * 
 */

public class MainServer extends Thread {
	private ServerSocket sSocket;
    private Socket sktConnection;
	private SimulationBoard simBoard;
	private SimuServer simServer;
	
	
	/**
	 * Konstruktor: speichert Objektzeiger und startet Verbindung 
	 * @param s   Serversocket
	 * @param port Portnummer des Servers
	 */
	public MainServer(ServerSocket s, int port, SimulationBoard b, SimuServer ss) {
		sSocket = s;   
    	simBoard = b;
    	simServer = ss;
		simServer.showServerStatus("Server bereit auf Port " + port + ".");
		// The thread starts inside the constructor, so runSimu may begin before the caller gets
		// the reference; the fields are assigned first so the new thread sees them.
		start();
	}
    

    /*
     * Loest Befehlsfolgen aus einer Datei im Debugmodus aus
     */
    public void runDebug(String sFile) {
		String  sText; 
    	Scanner scanner = null;    
    	try {
			// Each chunk between '#' characters is one command; line breaks inside a chunk become
			// token separators at the tokenizer below.
			scanner = new Scanner(new File(sFile)).useDelimiter("#");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}    
    	// If the file could not be opened, nothing is replayed and the printed stack trace is the
    	// only report.
    	if (scanner == null) return;

    	while(scanner.hasNext()) {
    		sText = scanner.next();
    		// eine fehlerhafte Befehlszeile beendet die Wiederholung nicht
    		try {
    		StringTokenizer sz = new StringTokenizer(sText," \r\n");          
		    if (sz.countTokens()>0) {
		    	String command = sz.nextToken();     
				if (command.equals("sc") || command.equals("sb")) {                   
		        	// setVehicle returns the vehicle's list index and sets hasNewVehicle; the list
		        	// is rebuilt only for a new vehicle, and the info text is refreshed only when
		        	// the updated vehicle is the selected one.
		        	int iVeh = simBoard.setVehicle(sz, command.equals("sc"));
		        	if (simBoard.hasNewVehicle) simServer.updateList(simBoard.getNameList());
		        	if (simServer.iSelVeh == iVeh) simServer.valueChanged(null);
		        	// forceRepaint nudges the panel size and sleeps 100 ms, which also paces the
		        	// replay.
		        	simBoard.forceRepaint();
				}
		       	if (command.equals("init")) {
		        	simServer.initGraphics(sz);
		       	}
		       	if (command.equals("crossing")) {
		       	    simBoard.readCrossing(sz);
		       	}
		       	if (command.equals("street")) {
		       	    simBoard.readStreet(sz);
		       	}            
		       	if (command.equals("close")) {
       		    	// In replay mode "close" only prints; it does not shut the server down as the
       		    	// socket path does.
       		    	System.out.println("Close");
		       	}
		    }
    		} catch (RuntimeException ex) {
    			// A short command (NoSuchElementException) or a bad number (NumberFormatException)
    			// is shown in the status label, and the loop goes on with the next chunk.
    			simServer.showServerStatus("Exception: " + ex + " Tokenizer bei " + sText);
    		}
    	}
    }            
    
    /*
     * Loest Befehlsfolgen vom Client aus
     */
    public void runSimu() {
    		
		String	 sReceived = "";
        int	 i;
		
        try {            
	        // accept is called once, so only one client is served; when that connection ends,
	        // runSimu returns and the thread finishes.
	        sktConnection = sSocket.accept();  
			InputStream socketInA = sktConnection.getInputStream();  

	        while (true) {
		    	StringBuffer str = new StringBuffer();
		        // Zeichen einlesen, bis ein Zeilenumbruch oder '#' gefunden wird
		        while ((i = socketInA.read()) != 10 && i != 13 && i != '#') {
		        	// Verbindung vom Client beendet
		        	if (i < 0) return;
		        	// read returns -1 at end of stream, which ends reception (the finally block
		        	// closes the socket); zero bytes are dropped, and each byte becomes one char,
		        	// so only single-byte characters arrive intact.
		        	if (i > 0) str.append((char) i);
		        }

		        sReceived = str.toString();  
		   		simServer.showServerStatus("Empfangen: " + sReceived);		   		

		   		// '#' and NUL also separate tokens; empty lines from consecutive delimiters give
		   		// no tokens and are skipped.
		   		StringTokenizer sz = new StringTokenizer(sReceived, " #\0");          
		    	if (sz.countTokens()>0) {
		    		String command = sz.nextToken();     
		    		// Befehl im Swing-Thread ausfuehren; eine fehlerhafte Nachricht beendet den Empfang nicht
		    		try {
		    			// invokeAndWait blocks this reader until the command has run on the event
		    			// thread, so commands apply in arrival order; an exception inside arrives
		    			// wrapped and is reported below without ending the loop.
		    			SwingUtilities.invokeAndWait(() -> {
					if (command.equals("sc") || command.equals("sb")) {                   
		            	int iVeh = simBoard.setVehicle(sz, command.equals("sc"));
		            	if (simBoard.hasNewVehicle) simServer.updateList(simBoard.getNameList());
		            	if (simServer.iSelVeh == iVeh) simServer.valueChanged(null);
						simBoard.repaint();
					}
		           	if (command.equals("init")) {
		            	simServer.initGraphics(sz);
		           	}
		           	if (command.equals("crossing")) {
		           	    simBoard.readCrossing(sz);
		           	}
		           	if (command.equals("street")) {
		           	    simBoard.readStreet(sz);
		           	}            
		           	if (command.equals("close")) {
		           	    // closeServer closes the listening socket and exits the JVM.
		           	    simServer.closeServer();
		           	}
                   	if (command.equals("paint")) { 
		           		simBoard.repaint();
		           	}
		    			});
		    		} catch (InvocationTargetException | InterruptedException ex) {
		    			simServer.showServerStatus("Exception: " + ex.getCause() + " Tokenizer bei " + sReceived);
		    		}
		    	} 
	        }
        } catch (IOException ex) {
        	// An I/O error ends reception; the status shows its message together with the last
        	// text received.
        	simServer.showServerStatus("Exception: " + ex.getMessage() + " Tokenizer bei " + sReceived);
        } finally {
        	// Verbindung zum Client schliessen
        	try {
        		// Runs on every exit path, including the return at end of stream.
        		if (sktConnection != null) sktConnection.close();
        	} catch (IOException ex) {}
        }        
	}
	
	public void run() {
		runSimu();
	}
}
