/*
 * Holds streets, crossing points and vehicles parsed from command tokens and paints them scaled by
 * zoom, with colours that pulse a little on each repaint. Each street is stored as a pair: the
 * given direction and a reversed copy, and painting reads only the first of each pair. setVehicle
 * finds or creates a vehicle by name, attaches it to its home street by name, and lets that street
 * compute the drawing point. Callers read hasNewVehicle right after setVehicle, and updateZoom
 * must have set zoom before painting shows anything.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class SimulationBoard extends JPanel {
	
    static final long serialVersionUID = 1L;
    
    /** Abstand von der Strassenmitte bis zum Rand */
    public static final int streetWidth = 15;
	/** Zeichengroesse des Radfahrers in px */
	public static final int bikeSize = 8;
	/** Zeichengroesse des Autos in px */
	public static final int carSize = 10;
	
    /**
     * True after setVehicle added a vehicle, false after it found an existing one.
     */
    public boolean hasNewVehicle;
    
    /**
     * 0.0 until updateZoom is called.
     */
    private double zoom;
    
	// ArrayListen fuer Strassen, Kreuzungen und Fahrzeuge
    private ArrayList arlStreets = null;
    private ArrayList arlCrossings = null;
    private ArrayList arlVehicles = null;
    
    
	/**
	 * Konstruktor: erzeugen drei Listen fuer die Verwaltung der Komponenten
	 */
	public SimulationBoard() {
		super();
		
		hasNewVehicle = true;
		
		this.arlStreets = new ArrayList();
		this.arlCrossings = new ArrayList();
		this.arlVehicles = new ArrayList();
	}
    
	// Empfangen der Koordinaten der Strassen
    public void readStreet(StringTokenizer sz) {		
	// Lesen der Information eines neuen Strassen-Objektes
	String stName = sz.nextToken();
	// Token order: name, reverse name, width, point count, then that many x/y pairs; width and
	// count are parsed as doubles and truncated.
	String stNegativName = sz.nextToken();
	int width = (int) Double.parseDouble(sz.nextToken());
	int numPoints = (int) Double.parseDouble(sz.nextToken());

	Street rs = new Street(stName, width, numPoints);
	Street vs = new Street(stNegativName, width, numPoints);
    double p1x, p1y;
    int i;
    
    // Lesen der Punkte der Strassenbeschreibung
    for (i = 0; i < numPoints; i++) {
    	p1x = Double.parseDouble(sz.nextToken());
    	p1y = Double.parseDouble(sz.nextToken());			    		
    	rs.setPoint((int) p1x, (int) p1y, i);
    	// The reversed street gets the same points in opposite order: with 3 points, point 0 goes
    	// to index 2 and point 2 to index 0.
    	vs.setPoint((int) p1x, (int) p1y, numPoints - 1 - i);				    		
    }
    // Zeichenkoordinaten erzeugen
    rs.calcStreetCoords(SimulationBoard.streetWidth);
    // Streifen fuer Gegenverkehr erzeugen
    rs.fill(vs);

    // Strassen-Eintrag in die ArrayList
    this.arlStreets.add(rs);
    // The forward street sits at an even index with its reverse right after it; paintComponent
    // relies on this by stepping through the list by 2.
    this.arlStreets.add(vs);
    }
    
    // Empfangen der Koordinaten der Kreuzungen
    public void readCrossing(StringTokenizer sz) {
    	// Two numbers, x then y, truncated to int; Java evaluates the arguments left to right.
    	this.arlCrossings.add(new Point((int)Double.parseDouble(sz.nextToken()), (int)Double.parseDouble(sz.nextToken())));
    }
    
    /**
     * Tokens: name, home street name, relative position, speed, and for cars also the tank value;
     * returns the vehicle's index in the list.
     */
    public int setVehicle(StringTokenizer sz, boolean isCar) {
    	String	sName = sz.nextToken();
    	String	sHome = sz.nextToken();
    	double	relPos = Double.parseDouble(sz.nextToken());
    	double	dSpeed = Double.parseDouble(sz.nextToken());

    	Vehicle	v = null;
    	int		i;
    	
    	// Linear search by name; the first match wins.
    	for (i = 0; i < this.arlVehicles.size(); i++) {
    		if (((Vehicle)this.arlVehicles.get(i)).sName.equals(sName)) {
            	v = (Vehicle)this.arlVehicles.get(i);
            	hasNewVehicle = false;
            	break;
    		}
    	}
    	
    	if (v == null) {
    		// Neues Fahrzeug
    		v = new Vehicle(sName, dSpeed);
            this.arlVehicles.add(v);
            hasNewVehicle = true;
            i = this.arlVehicles.size() - 1;
    	}
    	
        // The home street is looked up again when there is none, when the name changed, or when
        // relPos is 0.0; a match sets dRelPosition to -1, so the check below sees a change for any
        // relPos other than -1.
        if ((v.stHomeStreet == null) || !sHome.equals(v.stHomeStreet.getName()) || (relPos == 0.0)) {
    		for (int j = 0; j < arlStreets.size(); j++) {
    			if (((Street)arlStreets.get(j)).getName().equals(sHome)) {
            		v.stHomeStreet = ((Street)arlStreets.get(j));    			
    	        	v.dRelPosition = -1;
    	        	break;
    			}
    		}
        }       

        // Neue Position?
        if ((relPos - v.dRelPosition) == 0) return i;

        // Reached only when the position differs; for an unchanged position the method already
        // returned, leaving speed, coordinates and the unread tank token as they were.
        v.dRelPosition = relPos;
        v.dSpeed = dSpeed;
          
        if (isCar) {
        	v.dTankInhalt = Double.parseDouble(sz.nextToken());
        	v.isCar = true;
        	// The home street turns the relative position and marker size into the drawing point.
        	v.pXY = v.stHomeStreet.calcVehicleCoords(v.dRelPosition, SimulationBoard.carSize);
        } else {
        	v.isCar = false;
        	v.pXY = v.stHomeStreet.calcVehicleCoords(v.dRelPosition, SimulationBoard.bikeSize);
        }
        
    	return i;
    }
    
    public Vehicle getVehicle(int i) {
    	return (Vehicle)this.arlVehicles.get(i);
    }
	
	// Farbwert der pulsierenden Farbanimation und Richtung seiner Aenderung
	private int direction = 0;
	/**
	 * direction 0 means colorValue is rising, 1 means falling.
	 */
	private int colorValue = 1;
	
	// Anhand der Koordinaten in 'arlStreets',
	// der Kreuzungskoordinaten in 'arlCrossings' und
	// der Fahrzeuge in 'arlVehicles' werden Strassen, Kreuzungen
	// und Fahrzeuge angezeigt
	public void paintComponent(Graphics pG) {

		// Steps by 4 per paint and reverses at the bounds, e.g. 253 becomes 257, is clamped to 254
		// and direction flips to falling; -3 is clamped to 1 and flips back.
		if (direction == 0) colorValue += 4;
		else colorValue -= 4;

		if (colorValue >= 255 || colorValue <= 0) direction = 1 - direction;
		if (colorValue > 255) colorValue = 254;
		if (colorValue < 0) colorValue = 1;

		// The background is set before super.paintComponent so that the fill uses the new colour.
		super.setBackground(new Color(colorValue, 255-colorValue, colorValue));
    	
		super.paintComponent(pG);
    	// Strassen
        pG.setColor( new Color(255-colorValue, colorValue, 255 - colorValue));
        for (int i = 0;  i < this.arlStreets.size();  i += 2) {
			Street rs = (Street)this.arlStreets.get(i);
			
			//  Hauptstrassen
			int[] x, y;        
			// Each group of four poly points is one quadrilateral, scaled by zoom and then filled.
			for (int j = 0; j < rs.getNumPolyPoints(); j += 4) {
				x = rs.getXPoly(j);
				y = rs.getYPoly(j);
				for (int k = 0; k < 4; k++) {
					x[k] *= zoom;
					y[k] *= zoom;
				}
				pG.fillPolygon(x, y, 4);
			}
			// Abrundungen Hauptstrassen
			for (int j = 0; j < rs.getNumPoints(); j++) {
				// A circle of radius streetWidth around each point rounds the joints; the diameter
				// is truncated first and then doubled, e.g. at zoom 0.6, 15*0.6=9 gives 18.
				pG.fillOval((int)((rs.getX()[j] - SimulationBoard.streetWidth)*zoom), (int)((rs.getY()[j] - SimulationBoard.streetWidth)*zoom), (int)(SimulationBoard.streetWidth*zoom)<<1, (int)(SimulationBoard.streetWidth*zoom)<<1);
			}
		}
					        
        // Mittellinie
        pG.setColor( new Color(colorValue, colorValue, 255 - colorValue));
		for (int i = 0;  i < this.arlStreets.size();  i += 2) {
			Street is = (Street)this.arlStreets.get(i);
			int[] xn = new int[is.getX().length];
			int[] yn = new int[is.getY().length];

			for (int j = 0; j < xn.length; j++) {
				xn[j] = (int) (is.getX(j)*zoom);
				yn[j] = (int) (is.getY(j)*zoom);
			}
			// The centre line runs through the street's own points.
			pG.drawPolyline(xn, yn, is.getNumPoints());
		}

		// Kreuzungen
		for (int i = 0;  i < this.arlCrossings.size();  i ++) {
			pG.setColor( new Color(255-colorValue, colorValue, 255 - colorValue));
			Point is = (Point)this.arlCrossings.get(i);
			// A square of side 2*streetWidth centred on the crossing, then dashed edges drawn on
			// it.
			pG.fillRect((int)((is.x-SimulationBoard.streetWidth)*zoom), (int)((is.y-SimulationBoard.streetWidth)*zoom), (2 * (int)(SimulationBoard.streetWidth*zoom)), 2*(int)(SimulationBoard.streetWidth*zoom));
			pG.setColor( new Color(colorValue, colorValue, 255 - colorValue));
			final int d = 6;
			int n = 0;
			int x0 = is.x-SimulationBoard.streetWidth;
			int y0 = is.y-SimulationBoard.streetWidth;
			int x1 = is.x+SimulationBoard.streetWidth;
			int y1 = is.y+SimulationBoard.streetWidth;
			// Dashes of length 6 with gaps of 6 run from the top-left corner along the top and
			// left edges and from the bottom-right corner along the bottom and right; n takes 0,
			// 12 and 24 and stops at 36 because 42 > 30, so each edge gets three dashes.
			do {
				pG.drawLine((int)((x0+n) * zoom), (int)(y0 * zoom), (int)((x0+n+d) * zoom), (int)(y0 * zoom));
				pG.drawLine((int)(x0 * zoom), (int)((y0+n) * zoom), (int)(x0 * zoom), (int)((y0+n+d) * zoom));
				pG.drawLine((int)((x1-n) * zoom), (int)(y1 * zoom), (int)((x1-n-d) * zoom), (int)(y1 * zoom));
				pG.drawLine((int)(x1 * zoom), (int)((y1-n) * zoom), (int)(x1 * zoom), (int)((y1-n-d) * zoom));
				n += 2*d;
			} while ((n+d) <= 2*SimulationBoard.streetWidth);        	}

		// Fahrzeuge
		int m;
		for (int i = 0; i < this.arlVehicles.size(); i++) {
			Vehicle v = (Vehicle)arlVehicles.get(i);
			// The active vehicle first gets a red disc of car size; its normal marker then goes
			// over it at the same corner, covering it fully for a car and leaving part of it
			// visible for the smaller bike marker.
			if (v.isActive && v.pXY != null) {
				pG.setColor(new Color(colorValue, 0, 0));
				m = (int)(SimulationBoard.carSize * zoom);
				pG.fillOval((int) (v.pXY.x * zoom), (int) (v.pXY.y * zoom), m, m);
			}
        	if (v.isCar) {
        		pG.setColor(new Color(0, colorValue, 0));
        		m = (int)(SimulationBoard.carSize * zoom);
        		if (v.pXY != null) pG.fillOval((int) (v.pXY.x * zoom), (int) (v.pXY.y * zoom), m, m);
        	} else {
				pG.setColor(new Color(0, 0, colorValue));
				m = (int)(SimulationBoard.bikeSize * zoom);
        		if (v.pXY != null) pG.fillOval((int) (v.pXY.x * zoom), (int) (v.pXY.y * zoom), m, m);
			}        		
        }
	}
	
	public void forceRepaint() {
		// Changing the size by one pixel and back, then sleeping 100 ms on the calling thread.
		setSize(getWidth()+1, getHeight());
		setSize(getWidth()-1, getHeight());		
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String[] getNameList() {
		// Names come in list order, so an index in this array is the same index getVehicle and
		// valueChanged use.
		String[] sNameList = new String[arlVehicles.size()];
		for (int i =0; i < sNameList.length; i++) {
			sNameList[i] =((Vehicle)this.arlVehicles.get(i)).sName;
		}
		return sNameList;
	}
	
	public void updateZoom(double newZoom) {
		// Only stores the factor; the caller must trigger a repaint.
		this.zoom = newZoom;
	}
	 
}
