/*
 * Shows a leak-test profile as a live pressure-versus-time line chart and drives one CoBox device
 * through the Edit, Run, Stop, Print and Exit buttons. setDevice and then setProfile load a
 * comma-separated file of timed events, check it, size the axes and send the events and test
 * pressure to the device. The panel registers with CoBox as a global listener, so each handler
 * first checks that the event came from its own device. The automatic-advance, test-result and
 * profile-complete handlers all move the shared currentTime, currentPressure and currentEvent
 * cursor, and addPoint splits the line into green and red series as the leak state changes. Print
 * renders the plot into a letter-size PDF.
 */
package com.belvezo.gui.leaktest;

import com.itextpdf.awt.DefaultFontMapper;
import com.itextpdf.awt.PdfGraphics2D;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.belvezo.device.BadCommandResponseException;
import com.belvezo.device.CoBox;
import com.belvezo.device.event.CoBoxAddressChangeEvent;
import com.belvezo.device.event.CoBoxAutomaticAdvanceResponseEvent;
import com.belvezo.device.event.CoBoxCommunicationStateChangedEvent;
import com.belvezo.device.event.CoBoxConfigurationChangedEvent;
import com.belvezo.device.event.CoBoxConfigurationReceivedEvent;
import com.belvezo.device.event.CoBoxDefaultsChangedEvent;
import com.belvezo.device.event.CoBoxDeviceStatusUpdateEvent;
import com.belvezo.device.event.CoBoxDiscoveredEvent;
import com.belvezo.device.event.CoBoxEventListener;
import com.belvezo.device.event.CoBoxGetEventResponseEvent;
import com.belvezo.device.event.CoBoxProfileCompleteResponseEvent;
import com.belvezo.device.event.CoBoxSampleCompleteResponseEvent;
import com.belvezo.device.event.CoBoxTestResultResponseEvent;
import com.belvezo.device.event.ProportionAirTimedEvent;
import com.belvezo.gui.TimeAndEventsJPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineGraphJPanel extends JPanel implements CoBoxEventListener
{
	
	/**
	 * Set by setDevice. Handlers compare incoming events against it, and Run, Stop and setProfile
	 * call it directly, so it must be set before those run.
	 */
	CoBox device = null;
	/**
	 * Set by setProfile. Edit passes it on, and the halt-on-failure check reads it, treating null
	 * as no halting.
	 */
	LeakTestProfile profile = null;

	// plotting vars	
	///> A chart to display the line graph.
	XYPlot plot;   
	///> Data container for the X Y plot.
	XYSeriesCollection dataset = new XYSeriesCollection();
	/**
	 * Shared by every series. Paint and stroke are set per series index, so the styling here for
	 * index 0 and in addPoint for each new index must match the dataset's series order.
	 */
	XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

	/**
	 * Green while the line shows no leak, red while it shows one. addPoint compares it with the
	 * requested leak state to decide when to start a new series.
	 */
	Color currentColor = Color.GREEN;
	/**
	 * The series addPoint appends to. It is replaced whenever the graph is reset or the color
	 * flips.
	 */
	XYSeries currentSeries = new XYSeries("0");
	DecimalFormat numberFormat;
	
	/**
	 * Sum of all event durations in seconds, computed while reading the file and used as the
	 * x-axis upper bound.
	 */
	double profileDuration = 0;
	/**
	 * Largest pressure in the file, used as the y-axis upper bound.
	 */
	double maxPressure = 0;
	
	/**
	 * The last event reported by automatic advance. Its duration and pressure are applied only on
	 * the next advance, test result or profile-complete event, so those handlers expect event 1 to
	 * have set it.
	 */
	ProportionAirTimedEvent currentEvent = null;
	/**
	 * Plot cursor: x in seconds at the start of currentEvent, and the pressure last reached.
	 */
	double currentTime = 0;
	double currentPressure = 0;
	/**
	 * Leak state of the most recent test result. It decides the color of points drawn afterwards.
	 */
	boolean leaking = false;
	
	private final EditJButton editButton = new EditJButton("Edit");
	private final ExitJButton exitButton = new ExitJButton("Exit");
	private final RunJButton runButton = new RunJButton("Run");
	private final StopJButton stopButton = new StopJButton("Stop");
	private final PrintJButton printButton = new PrintJButton("Print");
   
    public LineGraphJPanel()
    {
    	// Annotation labels always show two decimals, so 12.5 is shown as 12.50.
    	numberFormat = new DecimalFormat();
    	numberFormat.setMinimumFractionDigits(2);
    	numberFormat.setMaximumFractionDigits(2);
        // No title, no axis labels and no legend. Tooltips and URL generation are on. The chart
        // reads dataset directly, so later series changes redraw it.
        JFreeChart xylineChart = ChartFactory.createXYLineChart(null,
                        null, null, dataset, PlotOrientation.VERTICAL, false,
                        true, true);
        ChartPanel chartPanel = new ChartPanel(xylineChart);
        plot = xylineChart.getXYPlot();

        xylineChart.setBackgroundPaint(javax.swing.UIManager.getColor("Panel.background"));
        plot.setBackgroundPaint(java.awt.Color.white);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(java.awt.Color.LIGHT_GRAY);
        plot.setDomainGridlinesVisible(true);
        plot.setDomainGridlinePaint(java.awt.Color.LIGHT_GRAY);
        
        // Series 0 starts green with a 3-point line, matching the first series added by setDevice
        // or resetGraph.
        renderer.setSeriesPaint(0, currentColor);
        renderer.setSeriesStroke(0, new BasicStroke(3.0f));
        plot.setRenderer(renderer);
        
        setLayout(new BorderLayout());
        
        add(chartPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        // Five rows by one column, one row per button in the order they are added.
        GridLayout gridLayout = new GridLayout();
        gridLayout.setRows(5);
        gridLayout.setColumns(1);
        buttonPanel.setLayout(gridLayout);
        buttonPanel.add(editButton);
        buttonPanel.add(runButton);
        buttonPanel.add(stopButton);
        buttonPanel.add(printButton);
        buttonPanel.add(exitButton);
        add(buttonPanel, BorderLayout.WEST);
        
        // Registration is on the CoBox class rather than on one device, so this panel hears events
        // from every device and filters them itself.
        CoBox.addEventListener(this);
    }
    
    public void setDevice(CoBox device)
    {
    	this.device = device;
		// Starts an empty series "0" so the renderer's index-0 green style applies to the first
		// points.
		dataset.removeAllSeries();
		currentSeries = new XYSeries("0");
		dataset.addSeries(currentSeries);
		try
		{
			// Only the P3v1 model is switched to manual mode here. A null device just clears the
			// graph.
			if (device != null && device.getModel().equals(CoBox.Model.P3v1))
			{
				device.manualMode();
			}
		} catch (IOException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
    }
    
    /**
     * @return whether the events were read and sent to the device
     */
    private boolean readTimeAndEvents(InputStream inputStream)
    {
    	// Expected column prefixes, in order. Two columns both start with output, which matches
    	// the Output1 and Output2 headings.
    	String[] headings = {"time", "pfs", "trigger", "ramp", "output","output", "valve", "test"};
    	BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new InputStreamReader(inputStream));
        	
        	// Validate the headings to make sure this is the right type of file
        	// and that we can parse it correctly.
        	String line = reader.readLine();
        	// An empty file has no heading line and fails the column check.
        	String[] tokens = line == null ? new String[0] : line.split("[,]");
        	if (tokens.length != headings.length)
			{
			    JOptionPane.showMessageDialog(this, "The file content does not contain the correct number of columns.", "File Format Error", JOptionPane.WARNING_MESSAGE);
				return false;
			}
        	for (int i = 0; i < headings.length; ++i)
			{
				// Quotes and surrounding spaces are stripped, and the match is a case-insensitive
				// prefix, so a heading such as "Valve On/Off" passes as valve.
				tokens[i] = tokens[i].replaceAll("\"", "");
				tokens[i] = tokens[i].replaceAll("'", "");
				tokens[i] = tokens[i].trim();
				if (!tokens[i].toLowerCase().startsWith(headings[i]))
				{
				    JOptionPane.showMessageDialog(this, "The file content does not contain the correct headings: Time, PFS, Trigger, Ramp, Output1, Output2, Valve On/Off, Test.", "File Format Error", JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
        	
        	// The headings are good;  now read all the data rows into a list.
        	// Validate all rows before we send them to the device.
        	ArrayList<ProportionAirTimedEvent> timedEvents = new ArrayList<ProportionAirTimedEvent>();
        	// Events are numbered from 1 in file order. The graph treats number 1 as the start of
        	// a run.
        	int eventNumber = 0;
        	// Reset here so the totals never carry over from a previously loaded profile.
        	profileDuration = 0.0;
        	maxPressure = 0.0;
        	while ((line = reader.readLine()) != null)
			{
        		// Blank lines are skipped. Any other row whose column count is not eight aborts
        		// the whole load before anything is sent.
        		if (line.length() > 0)
        		{
					tokens=line.split("[,]");
					if (tokens.length == headings.length)
					{
						// Time is in whole milliseconds. The flag columns other than valve count
						// as true only when exactly 1.
						int time = Integer.parseInt(tokens[0]);
						double pressure = Double.parseDouble(tokens[1]);
						int trigger = Integer.parseInt(tokens[2]);
						boolean ramp = Integer.parseInt(tokens[3]) == 1;
						boolean output1 = Integer.parseInt(tokens[4]) == 1;
						boolean output2 = Integer.parseInt(tokens[5]) == 1;
						boolean valveOn = Integer.parseInt(tokens[6]) == 0; // The valve setting is negative logic!
						boolean test = Integer.parseInt(tokens[7]) == 1;
						++eventNumber;
						timedEvents.add(new ProportionAirTimedEvent(eventNumber, time, pressure, trigger, ramp, output1, output2, valveOn, test));
						// Durations are in milliseconds, so rows of 5000 and 2500 give a
						// profileDuration of 7.5 seconds.
						profileDuration += time / 1000.0;
						maxPressure = Math.max(maxPressure, pressure);
					}
					else
					{
					    JOptionPane.showMessageDialog(this, "One or more rows of the file contain too few or too many values.", "File Format Error", JOptionPane.WARNING_MESSAGE);
						return false;
					}
        		}
			}
        	// Axes are fixed to the profile's extent, so a run's points fill the chart from 0 to
        	// the total duration and the top pressure.
        	plot.getDomainAxis().setRange(0.0, profileDuration);
        	plot.getRangeAxis().setRange(0.0, maxPressure);
        	
        	// everything parsed ok, send the list to the device
        	try
			{
				// The device receives events only after every row has parsed. It is then put in
				// manual mode.
				device.setTimedEvents(timedEvents);
				device.manualMode();
			} catch (IOException | InterruptedException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
				return false;
			}
			return true;
        }
        catch (NumberFormatException e)
        {
            // Any unparsable number in a data row lands here. This handler must stay before the
            // IllegalArgumentException one because NumberFormatException is its subclass.
            JOptionPane.showMessageDialog(this, "One or more rows of the file contain invalid values.", "File Format Error", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        catch (IllegalArgumentException e)
        {
            // Other IllegalArgumentException cases raised in this block get the same message as
            // bad numbers.
            JOptionPane.showMessageDialog(this, "One or more rows of the file contain invalid values.", "File Format Error", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        catch (IOException ex)
        {
            JOptionPane.showMessageDialog(this, "An unexpected error occurred reading from the file.", "File Input Error", JOptionPane.WARNING_MESSAGE);
            Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
		finally
		{
			// Closing the reader also closes the stream passed in, so the caller need not close
			// it. A failure while closing is ignored.
			if (reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
					;
				}
			}
		}
    }

    /**
     * Enables Edit and Run and disables Stop and Print until a run completes. It then loads the
     * profile's event file and test pressure into the current device, so setDevice must already
     * have been called. Run is disabled again when the event file cannot be loaded.
     */
    public void setProfile(LeakTestProfile profile)
    {
    	this.profile = profile;
        editButton.setEnabled(true);
        runButton.setEnabled(true);
        stopButton.setEnabled(false);
        printButton.setEnabled(false);
        exitButton.setEnabled(true);
        // Clears the previous run's lines and annotations before the new profile loads.
        resetGraph();

		File file=new File(profile.getFileName());
		try
		{
			FileInputStream inputStream = new FileInputStream(file);
			// Run stays off when the events did not reach the device.
			runButton.setEnabled(readTimeAndEvents(inputStream));
			// The test pressure is sent whether or not the event file loaded. Device errors here
			// are only logged and leave Run as set above.
			device.setTestPressure(profile.getTestPressure());
		} catch (FileNotFoundException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			runButton.setEnabled(false);
		}
		catch (IOException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (InterruptedException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (BadCommandResponseException ex)
		{
			Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
    }
    
    private void resetGraph()
    {
    	// Returns the leak state and color to the green start, so the next addPoint continues
    	// series 0 instead of splitting it.
    	leaking = false;
    	currentColor = Color.GREEN;
		dataset.removeAllSeries();
		removeAnnotations();
		currentSeries = new XYSeries("0");
		dataset.addSeries(currentSeries);
    }
    
    /**
     * Annotations added to the plot, kept so removeAnnotations can take them off again.
     */
    ArrayList<XYAnnotation> annotations = new ArrayList<>(); 
    

    private void addAnnotation(double x, double y, Double annotation)
    {
    	// The label is the value formatted with two decimals, centered on the point (x, y).
    	XYTextAnnotation xyAnnotation = new XYTextAnnotation(numberFormat.format(annotation), x, y);
    	plot.addAnnotation(xyAnnotation);
    	annotations.add(xyAnnotation);
    }
    
    private void removeAnnotations()
    {
    	// Removes from the plot every annotation that addAnnotation recorded.
    	for (XYAnnotation annotation : annotations)
		{
    		plot.removeAnnotation(annotation);
		}
    }
    
    public void addPoint(double x, double y, boolean leaking)
    {
    	// The leaking parameter shadows the field. The field is not changed here.
    	System.out.println("Line Graph adding point at time " + x + " and pressure " + y);
    	// A new series starts only when the requested leak state disagrees with the current color:
    	// green with a leak, or red without one.
    	if ((leaking && currentColor.equals(Color.GREEN)) ||
    		(!leaking && currentColor.equals(Color.RED)))
    	{
    		if (currentColor.equals(Color.GREEN))
    		{
    			currentColor = Color.RED;
    		}
    		else
    		{
    			currentColor = Color.GREEN;
    		}
			// Keys come from the series count. With series "0" and "1" present, the new one is "2"
			// and lands at index 2, the index styled just below.
			currentSeries = new XYSeries(Integer.toString(dataset.getSeriesCount()));
			dataset.addSeries(currentSeries);
			renderer.setSeriesPaint(dataset.getSeriesCount()-1, currentColor);
			renderer.setSeriesStroke(dataset.getSeriesCount()-1, new BasicStroke(3.0f));
    	}
    	// After a flip, the point goes into the new series alone. Callers that want an unbroken
    	// line add the same point once with the old state and once with the new, as
    	// testResultEventResponse does.
    	currentSeries.add(x, y);
    }
    
	@Override
	public void deviceDiscovered(CoBoxDiscoveredEvent event)
	{
	}

	@Override
	public void deviceAddressChanged(CoBoxAddressChangeEvent event)
	{
	}

	@Override
	public void deviceConfigurationReceived(CoBoxConfigurationReceivedEvent event)
	{
	}

	@Override
	public void deviceConfigurationChanged(CoBoxConfigurationChangedEvent event)
	{
	}

	@Override
	public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent event)
	{
		// Events from other devices are ignored because the listener is registered for all
		// devices.
		if (event.getDevice().equals(this.device))
		{
			System.out.println("*** automatic advance response received by line graph");
			ProportionAirTimedEvent timedEvent = event.getTimedEvent();
			// Event 1 starts a run. The cursor returns to the origin, and the point (0, 0) is
			// drawn below.
			if (timedEvent.getNumber() == 1)
			{
				currentColor = Color.GREEN;
				currentTime = 0;
				currentPressure = 0;
				leaking = false;
			}
			else
			{
				// currentEvent is the previously reported event. Its duration and pressure are
				// applied only when the next event arrives. A non-ramp event first gets a vertical
				// step at the current time, then a flat segment. A ramp event gets a single
				// diagonal segment from the previous point.
				// The step is left out when a test result has drawn it already.
				if (currentEvent.getRamp().equals(ProportionAirTimedEvent.RampSetting.NO) &&
					currentPressure != currentEvent.getPressure())
				{
					currentPressure = currentEvent.getPressure();
					addPoint(currentTime, currentPressure, leaking);
				}
				// Example: for a previous non-ramp event of 5000 ms at pressure 20 with the cursor
				// at (0, 0), the step draws (0, 20), then the cursor moves to (5, 20), which the
				// addPoint after this block draws.
				currentTime += currentEvent.getTime() / 1000.0;
				currentPressure = currentEvent.getPressure();
			}
			addPoint(currentTime, currentPressure, leaking);
			
			// Stored so the next event can apply this one's duration and pressure.
			currentEvent = timedEvent;
		}
	}

	@Override
	public void getEventResponse(CoBoxGetEventResponseEvent event)
	{
	}

	@Override
	public void deviceCommunicationStateChanged(CoBoxCommunicationStateChangedEvent event)
	{
	}

	@Override
	public void deviceStatusUpdate(CoBoxDeviceStatusUpdateEvent event)
	{
	}

	@Override
	public void sampleCompleteEventResponse(CoBoxSampleCompleteResponseEvent event)
	{
	}

	@Override
	public void testResultEventResponse(CoBoxTestResultResponseEvent event)
	{
		if (event.getDevice().equals(this.device))
		{
			System.out.println("*** test result received by line graph: leak =  " + event.getLeak() + ", pressure = " + event.getPressure() + ", time = " + event.getTime());
            double leakTimeOffset = 0.0;
            // The result falls inside currentEvent, whose start the cursor marks. Its x position
            // depends on whether that event ramps.
            if (currentEvent.getRamp().equals(ProportionAirTimedEvent.RampSetting.YES))
            {
    			double leakPressure = event.getPressure();
            	// When the target pressure equals the current pressure, the offset stays 0, so the
            	// division below never runs with a zero divisor.
            	if (currentEvent.getPressure() != currentPressure)
            		leakTimeOffset=((((currentEvent.getTime()/1000.0))  *  (Math.abs(leakPressure- currentPressure) / Math.abs(currentEvent.getPressure() - currentPressure))));

            	// The point is added twice: first in the old leak state to close the current
            	// series, then in the new state. A color change therefore starts exactly at the
            	// result and the line stays joined.
            	addPoint(currentTime+leakTimeOffset, leakPressure, leaking);
            	addPoint(currentTime+leakTimeOffset, leakPressure, event.getLeak());
            	addAnnotation(currentTime+leakTimeOffset, leakPressure, leakPressure);
            }
            else
            {
            	// With no ramp the pressure is flat, so the device's reported time (ms) is used
            	// directly as the offset into the current event. The step to the event's pressure
            	// is drawn first, so the result sits on it.
            	leakTimeOffset = event.getTime() / 1000.0;
            	currentPressure = currentEvent.getPressure();
            	addPoint(currentTime, currentPressure, leaking);
            	// The flat segment runs to the result, and the same point is then repeated in the
            	// new leak state so any color change starts there.
            	addPoint(currentTime+leakTimeOffset, currentPressure, leaking);
            	addPoint(currentTime+leakTimeOffset, currentPressure, event.getLeak());
            	addAnnotation(currentTime+leakTimeOffset, currentPressure, currentPressure);
            }
            
            // Points drawn from here on, including those from later advance events, take this leak
            // state's color.
            leaking = event.getLeak();
			// The Leak Test tab's graph has no profile of its own: the leak test window halts.
			if (leaking && profile != null && profile.getHaltOnFailure())
			{
				// The halt is queued onto the Swing event thread. It pauses the device and sets
				// the buttons as Stop does before telling the user.
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						try
						{
							device.pause();
							editButton.setEnabled(true);
							runButton.setEnabled(true);
							stopButton.setEnabled(false);
							printButton.setEnabled(true);
							exitButton.setEnabled(true);
					        // The dialog is modal, so the event thread waits here until the user
					        // closes it.
					        JOptionPane.showMessageDialog(LeakTestJFrame.getInstance(), "Leak detected at pressure " + event.getPressure() + ".", "Leak Test Halted", JOptionPane.ERROR_MESSAGE);
						} catch (IOException ex)
						{
							Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
						}
						catch (InterruptedException ex)
						{
							Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
				});
			}
		}
	}

	@Override
	public void profileCompleteEventResponse(CoBoxProfileCompleteResponseEvent event)
	{
		if (event.getDevice().equals(this.device))
		{
			System.out.println("*** pause event received by line graph");
			// Closes out the last event reported by automatic advance: the cursor moves past its
			// duration and the end point is drawn. Unlike the advance handler, no vertical step is
			// drawn first.
			currentTime += currentEvent.getTime() / 1000.0;
			currentPressure = currentEvent.getPressure();
			addPoint(currentTime, currentPressure, leaking);
			// Button states match Stop, leaving Print available for the finished graph.
			editButton.setEnabled(true);
	        runButton.setEnabled(true);
	        stopButton.setEnabled(false);
	        printButton.setEnabled(true);
	        exitButton.setEnabled(true);
		}
	}
	
	@Override
	public void deviceDefaultsChanged(CoBoxDefaultsChangedEvent event)
	{
	}

	/**
	 * Opens the profile editor for the loaded profile through the frame singleton.
	 */
	private class EditJButton extends JButton implements ActionListener
	{
		public EditJButton(String text)
		{
			super(text);
			setFont(LeakTestJFrame.DEFAULT_FONT);
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			System.out.println("*** LineGraphJPanel EditJButton action listener called: " + e.getActionCommand());
			LeakTestJFrame.getInstance().setEditProfileView(profile);
		}
	}
	
	/**
	 * Returns the frame to the profile selection view.
	 */
	private class ExitJButton extends JButton implements ActionListener
	{
		public ExitJButton(String text)
		{
			super(text);
			setFont(LeakTestJFrame.DEFAULT_FONT);
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			System.out.println("*** LineGraphJPanel ExitJButton action listener called: " + e.getActionCommand());
			LeakTestJFrame.getInstance().setSelectProfileView();
		}
	}
	
	private class RunJButton extends JButton implements ActionListener
	{
		public RunJButton(String text)
		{
			super(text);
			setFont(LeakTestJFrame.DEFAULT_FONT);
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				System.out.println("*** LineGraphJPanel RunJButton action listener called: " + e.getActionCommand());
				// The graph is cleared before the device is reset, so the points from the new
				// run's event 1 start on a fresh green series.
				resetGraph();
				device.reset();
		        // Reached only when the reset succeeded. Exit keeps whatever state it had.
		        editButton.setEnabled(false);
		        runButton.setEnabled(false);
		        stopButton.setEnabled(true);
		        printButton.setEnabled(false);
			} catch (IOException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
			catch (InterruptedException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	private class StopJButton extends JButton implements ActionListener
	{
		public StopJButton(String text)
		{
			super(text);
			setFont(LeakTestJFrame.DEFAULT_FONT);
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				System.out.println("*** LineGraphJPanel StopJButton action listener called: " + e.getActionCommand());
				// The device is paused, not reset. The buttons change only if the pause command
				// succeeded.
				device.pause();
				editButton.setEnabled(true);
		        runButton.setEnabled(true);
		        stopButton.setEnabled(false);
		        printButton.setEnabled(true);
		        exitButton.setEnabled(true);
			} catch (IOException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
			catch (InterruptedException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	private class PrintJButton extends JButton implements ActionListener
	{
		public PrintJButton(String text)
		{
			super(text);
			setFont(LeakTestJFrame.DEFAULT_FONT);
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
	    	try
	    	{
				System.out.println("*** LineGraphJPanel PrintJButton action listener called: " + e.getActionCommand());
				//Create a file chooser
				final JFileChooser fc = new JFileChooser();
				// Only .pdf files are offered, and the open dialog is used to pick the output
				// file.
				FileFilter filter = new FileNameExtensionFilter("PDF file", "pdf");
				fc.addChoosableFileFilter(filter);
				fc.setAcceptAllFileFilterUsed(false);
				int returnVal = fc.showOpenDialog(LeakTestJFrame.getInstance());
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File file = fc.getSelectedFile();
					// Letter page with 36-point margins on every side.
					Document document = new Document(PageSize.LETTER, 36, 36, 36, 36);
					PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
					document.open();
					
					PdfContentByte cb = writer.getDirectContent();
					float width = PageSize.LETTER.getWidth();
					float height = PageSize.LETTER.getHeight();
					PdfTemplate template = cb.createTemplate(width, height);
					Graphics2D g2dl = new PdfGraphics2D(cb, width, height, new DefaultFontMapper());
					// Location is rendered with the lower left corner. 
					// Size is the graph size in points.
					// Page is 8.5 inches wide and 11 inches tall. 
					Rectangle2D r2dl = new Rectangle2D.Double(36,36, 9*60, 299.6129150390625);     // horz, vert, sizex, size y
					// Only the plot is drawn, without the surrounding chart, onto the page's
					// direct content.
					plot.draw(g2dl, r2dl, null, null, null);
					g2dl.dispose();
					cb.addTemplate(template, 0, height);
					// Closing the document finishes writing the PDF file.
					document.close();
				}
			} catch (FileNotFoundException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			} catch (DocumentException ex)
			{
				Logger.getLogger(LineGraphJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
}
