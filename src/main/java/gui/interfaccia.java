/*
 * Builds and runs the main Swing window for editing control-unit settings and moving them to and
 * from the unit. It has four tables (program parameters, sequence, options and serial connection),
 * a set of action buttons, a logo and a help message. At construction, initializeTableModels
 * splits the incoming Program array between the options and sequence models (element 0) and the
 * parameter model (elements 1 to 8). initializeTables then wraps those models in JTables, and
 * initialize wires the buttons and lays everything out with a GroupLayout. Scanning, uploading,
 * downloading and the terminal read the port from the connection table model and run the serial
 * work in SwingWorkers. getPrograms reassembles the nine Programs for upload or saving, and the
 * port, model, serial number and delays are shared through AppManager.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.ParametersLoader;
import program.Program;
import program.ProgramFileMgr;
import program.SerialConnectionMgr;

import sun.swing.table.DefaultTableCellHeaderRenderer;

public class interfaccia
{
  
  private static Logger logger = LogManager.getLogger ();
  
  /**
   * Main window; set to null by kill, which is why setTitleWithProgramName checks it before use.
   */
  private JFrame frame;
  
  /**
   * Holds the parameter model for programs 1 to 8, with both row and column selection and a header
   * that highlights the selected column.
   */
  private JTable programTable;
  
  /**
   * Built on a model that starts from the same Program object as the options table, programs[0].
   */
  private JTable  sequenceTable;
  
  /**
   * Shows the detected model and serial number and, at row 0 column 1, the port chooser; upload,
   * download and the terminal all take their port name from this table's model.
   */
  private JTable  connectionTable;
  
  private JTable  optionsTable;
  
  /**
   * Declared as AbstractTableModel but only ever created as OptionsTableModel in
   * initializeTableModels; the accessors cast it back.
   */
  private AbstractTableModel optionsTableModel;
  
  /**
   * Created as ParameterTableModel over programs[1] to programs[8]; the public methods at the end
   * of the class delegate to it.
   */
  private AbstractTableModel parTableModel;
  
  private AbstractTableModel sequenceTableModel;
  
  private JButton btnRefreshPortList;
  
  private JButton btnUploadProgramsTo;
  
  private JButton btnUploadToUsb;
  
  /**
   * Open terminal button: a failed scan hides it and a successful one shows it. At startup it
   * stays visible only outside first run, and only when a model name is known or debug mode is on.
   */
  private JButton btnOpenTerminal;
  
  private JScrollPane pTableScrollPane;
  
  private JScrollPane sTableScrollPane;
  
  private JScrollPane oTableScrollPane;
  
  private JScrollPane cTableScrollPane;
  
  /**
   * HTML so that the <br> tags split the Save to file tooltip across several lines.
   */
  private String usbBtnTT  = "<html>save all settings to a file that can be read<br>from a USB thumb drive connected to the unit.<br>File name must be ProXX where XX<br>is within the range 00 to 99.</html>";
  
  private String dwnldBtnTT= "download all settings from the unit";
  
  /**
   * Releases the window by nulling most component and model fields and disposing the frame.
   * Afterwards setTitleWithProgramName does nothing and the null-checked getters return their
   * defaults. It must run at most once, because a second call reaches frame.dispose() with frame
   * already null.
   */
  protected void kill ()
  {
    btnUploadProgramsTo = null;
    btnRefreshPortList  = null;
    parTableModel = null;
    optionsTableModel = null;
    programTable  = null;
    sequenceTable = null;
    connectionTable = null;
    pTableScrollPane = null;
    sTableScrollPane = null;
    oTableScrollPane = null;
    frame.dispose();
    frame = null;
  }
  
  /**
   * Create the application.
   */
  public interfaccia (Program[] programs)
  {
    // The break-time list is set up before initialize builds any table model.
    BreakTime.initializeBreakTimeList();
    initialize (programs);
    frame.setVisible(true);
    
    // ToolTipManager is shared by the whole application, so these delays apply to every tooltip,
    // including the per-cell table tooltips: 300 ms to appear, 10 s before hiding and 500 ms to
    // reshow.
    ToolTipManager.sharedInstance ().setInitialDelay (300);
    ToolTipManager.sharedInstance ().setDismissDelay (10000);
    ToolTipManager.sharedInstance ().setReshowDelay  (500);
    // Closing does nothing by default, and the listener below decides. JFrame notifies its window
    // listeners before it acts on the default close operation. Switching to EXIT_ON_CLOSE inside
    // windowClosing therefore makes that same close event exit the application, while answering No
    // leaves DO_NOTHING_ON_CLOSE in place.
    frame.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      
      @Override
      public void windowClosing(WindowEvent e)
      {
        JFrame frame = (JFrame)e.getSource();
        int result = JOptionPane.showConfirmDialog(frame, "Exit?", "Exit Application",
        JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) frame.setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
      }
    });
  }
  
  
  /**
   * Appends a program or file name to the fixed title; for example 'SET07' makes the title end
   * with ' - SET07'. A null or empty name gives the bare title, and after kill the call is
   * ignored.
   */
  public void setTitleWithProgramName (String programName)
  {
    if (frame == null)
    {
      return;
    }
    else if (programName == null || programName.length() == 0)
    {
      frame.setTitle ("EDU EXPAND v" + AppManager.version + " for control unit v6.00-6.03");
    }
    else
    {
      frame.setTitle ("EDU EXPAND v" + AppManager.version + " for control unit v6.00-6.03 - " + programName);
    }
  }
  
  /**
   * Initialize the contents of the frame.
   */
  private void initialize(Program[] programs)
  {
    // Order matters here: the table models must exist before the tables, and the tables and
    // buttons must exist before the scroll panes and the GroupLayout that reference them.
    frame = new JFrame();
    frame.setBounds (100, 100, 1000, 800);
    frame.setMinimumSize (new java.awt.Dimension (1024, 800));
    frame.setTitle ("EDU EXPAND v" + AppManager.version + " for control unit v6.00-6.03");
    
    
    
    // Collects the window icons, icon.png first and then icon16, icon32, icon64 and icon128. A
    // missing resource makes ImageIO.read throw, which stops the loop. The icons read so far,
    // possibly none, are still installed on the frame.
    List <BufferedImage> icons = new ArrayList<BufferedImage> (5);

    try
    {
      InputStream path = getClass ().getClassLoader ().getResourceAsStream ("icon.png");

      icons.add (ImageIO.read (path));
      path.close ();

      for (int size : new int[] { 16, 32, 64, 128 })
      {
        logger.info ("loading icon icon" + size + ".png");

        path = getClass().getClassLoader().getResourceAsStream ("icon" + size + ".png");

        icons.add (ImageIO.read (path));
        path.close ();
      }
    }
    catch (Exception e1)
    {
      logger.error ("Could not load icon image", e1);
    }
    frame.setIconImages (icons);
        
    // Models first, then the tables that are built on them.
    initializeTableModels(programs);
    initializeTables(programs);
    
    // Scans every serial port for a compatible unit on the event thread. On success it fills the
    // connection table and AppManager with the port, model and serial number of the first unit
    // found.
    btnRefreshPortList = new JButton ("Scan ports");
    btnRefreshPortList.addActionListener (new ActionListener()
    {
      @Override
      public void actionPerformed (ActionEvent e)
      {
        // The port list is fetched before the try, so the finally that resets the cursor covers
        // only the detection and the dialogs.
        String[] ports = SerialConnectionMgr.getPortList ();
        try
        {
          frame.setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));        
          // Returns {port, model line, serial line}, or null when no port gave a compatible reply
          // in time.
          String[] modelAndport = detectEduOnPorts(ports);
    
          logger.info ("Received model,port " + Arrays.deepToString(modelAndport));
          if (modelAndport == null)
          {
            // The cursor is reset before the modal messages, so the busy cursor does not stay on
            // while the user reads them.
            frame.setCursor (Cursor.getDefaultCursor ());
            if (ports == null || ports.length == 0)
            {
              logger.info ("No serial ports found");
              JOptionPane.showMessageDialog (frame, "No serial ports detected.", "Error", JOptionPane.ERROR_MESSAGE);           
            }
            else
            {
              logger.info ("Serial ports found, no EDU connected");
              
              JOptionPane.showMessageDialog (frame,
                                             "Failed to detect EDU v" + AppManager.EDU_version + " unit on serial port(s):\n" + Arrays.deepToString(ports) +
                                             "\nMake sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.", "Warning", JOptionPane.WARNING_MESSAGE);
            }
            // With no unit found, the terminal button is hidden because there is no port to read.
            btnOpenTerminal.setVisible (false);
          }
          else
          {
            frame.setCursor (Cursor.getDefaultCursor ());
            // This is the ConnectionTableModel created in initializeTables.
            ConnectionTableModel ctb = (ConnectionTableModel) connectionTable.getModel ();
            ctb.setModelText(modelAndport[1]);
            ctb.setSerNoText(modelAndport[2]);
            
            ctb.setPortList ();
            
            // A model line containing TOP/TA keeps the TA modes; any other model has them switched
            // off in the parameter model.
            if (modelAndport[1].contains("TOP/TA"))
            {
              logger.debug ("Detected TA model");
            }
            else
            {
              logger.debug ("Detected non-TA model, setting TA menu OFF");
              ((ParameterTableModel)parTableModel).setTAmodesOFF ();
            }
            
            // initializeTables reads these AppManager values back to prefill the connection table.
            AppManager.setPortName (modelAndport[0]);
            AppManager.setModelName (modelAndport[1]);
            AppManager.setSernr (modelAndport[2]);
            
            // portsWithEdu is the list stored by detectEduOnPorts. With more than one entry, the
            // first one added is used and the user is told so.
            if (AppManager.portsWithEdu.size() > 1)
            {
              JOptionPane.showMessageDialog (frame, "More than one unit is connected.\nSelected " + modelAndport[1] + "\non port " + modelAndport[0]);
            }
            else
            {
              JOptionPane.showMessageDialog (frame, "Detected " + modelAndport[1] + "\non port " + modelAndport[0]);
            }
            btnOpenTerminal.setVisible (true);
          }
        }
        finally
        {
          // Reset again here, so an exception thrown by detection or a dialog cannot leave the
          // wait cursor on.
          frame.setCursor (Cursor.getDefaultCursor ());
        }
      }
    });
    
    btnUploadProgramsTo = new JButton("Upload to unit");
    btnUploadProgramsTo.addActionListener (new ActionListener()
    {
      @Override
      public void actionPerformed (ActionEvent e)
      {
        // The port comes from the connection table model, so a successful scan, or a port chosen
        // in that table, must come before an upload.
        String serialPortName = ((ConnectionTableModel) connectionTable.getModel()).getPortName();
        if (serialPortName == null || serialPortName.equals(""))
        {
          JOptionPane.showMessageDialog (frame,
                                         "Connect the unit and click 'scan ports'.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
          // This notice is modal, so the upload starts only after the user dismisses it.
          JOptionPane.showMessageDialog (frame, "Do not disconnect EDU until upload finishes.");
          try
          {
            UploaderProgress progress = new UploaderProgress (frame, "Uploading...", "", 0, 100, serialPortName);
            progress.setMillisToDecideToPopup (10);
            progress.setMillisToPopup (2000);
            
            // The nine programs are collected from the models at click time. The uploader runs as
            // a background worker and reports to progress. It receives AppManager.msBetweenWrites,
            // the delay that the debug prompt in initialize can change.
            ProgramUploader uploader = new ProgramUploader (serialPortName, getPrograms(), AppManager.msBetweenWrites, true, progress);
            
            uploader.execute ();
          }
          catch (Exception e1)
          {
            JOptionPane.showMessageDialog (frame, "Could not write to port " + serialPortName + " \n" + "due to error:\n" + e1.getMessage() + "\nTry 'scan ports'.\n"
                                                  + "Make sure EDU control unit is connected, switched on and displaying 'ready' on the main menu.", "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    
    // Logo for the top-right area; if reading it fails with an IOException, the label is built
    // from the still-null image.
    BufferedImage logo = null;
    InputStream path = null;
    try
    {
      path = getClass().getClassLoader().getResourceAsStream ("logo3.png");
      
      logo = ImageIO.read (path);
      path.close ();
    }
    catch (IOException e1)
    {    
      logger.error ("Could not load logo image, path: " + path, e1);
    }
    JLabel lblLogo = new JLabel (new ImageIcon (logo));
    
    JButton btnHowToUse = new JButton("Help");
    // Help uses a mouse listener, so it reacts to mouse clicks only. Keyboard activation of the
    // button does not trigger it, unlike the ActionListener buttons.
    btnHowToUse.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked (MouseEvent e)
      {
        JOptionPane.showMessageDialog (frame,
                                       "Quick guide:\n"
                                       + "\n- To modify parameter values, double click a cell, select a number within the proper range, then press 'enter'.\n"
                                       + " If the value is not within its valid range, pressing 'enter' will not confirm the change.\n"
                                       + "\n- \"Load From File\": loads all program, sequence, and option settings from a previously saved file on your computer.\n"
                                       + "\n- \"Upload to Unit\":  Uploads all the settings to the EDU control unit. Connect EDU to the computer using a serial (or serial to USB) cable.\n"
                                       + " Switch the EDU unit on. Click \"Scan ports\" to locate the EDU control unit. Then click \"Upload to unit\". The text \"Programming...\"\n"
                                       + " will appear on the EDU display. When the text \"Programming...\" disappears on the control unit, you may disconnect the cable.\n"
                                       + " If I can't locate the control unit, make sure the unit is connected properly and switched on.\n "
                                       + "Uploading can only be initiated if the EDU control unit shows \"ready\" on the main screen.\n" 
                                       + "\n- \"Load from unit\": downloads all program, sequence, and options settings from the unit.\n"
                                       + " The unit must first be connected using \"Scan ports\". Calibration/compensation settings are also copied."
                                       + "\n\n- \"Save to file\": saves all programs to a file. This file can be read directly from a USB thumb drive connected to the unit.\n"
                                       + " In this case, the file name must be SETXX where XX is in the range 00 to 99.\n"
                                       + "\n- \"Open terminal\": opens a terminal to read the unit's serial print outputs. Use 'save' to save this log to a text file."                                       
                                      );
      }
    });        
    
    // Needs a port from a scan. Unless this is the first run, the user must also confirm that
    // unsaved edits may be lost. The download then runs as a background worker.
    JButton btnReadProgramFrom = new JButton("Load from unit");
    btnReadProgramFrom.addActionListener (new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        String serialPortName = ((ConnectionTableModel) connectionTable.getModel()).getPortName();      

        
        if (serialPortName == null || serialPortName.equals(""))
        {
          JOptionPane.showMessageDialog (frame,
                                         "Connect the unit and click 'scan ports'.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
          // On first run no confirmation is asked before downloading.
          if (AppManager.isFirstRun() == false)
          {
            int result = JOptionPane.showConfirmDialog(frame,
                                                       "Unsaved changes to current program will be lost. Proceed?", "Confirm",
                                                       JOptionPane.YES_NO_OPTION);
          
            // Any answer but Yes, including closing the dialog, cancels the download before it
            // starts.
            switch (result)
            {
              case JOptionPane.YES_OPTION:
                break;
              default:
                return;
            }
          }
          
            
          try
          {               
            DownloaderProgress progress = new DownloaderProgress (frame, "Downloading...", "", 0, 100, serialPortName);
            // With both timings at 1 ms, the download progress dialog appears almost at once.
            progress.setMillisToDecideToPopup (1);

            progress.setMillisToPopup (1);
            
            ProgramDownloader downloader = new ProgramDownloader (serialPortName, progress);

            downloader.execute ();
            
           
          }
          
          catch (Exception e1)
          {
            // errors while starting the download are ignored
          }
        }
      }
    });
    
    // askToLoadPrograms keeps the file dialog open until a valid file is loaded or the user
    // cancels.
    JButton btnLoadProgramsFrom = new JButton ("Load from file");
    btnLoadProgramsFrom.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        askToLoadPrograms ();
      }
    });
    
    
    // Each table sits in a scroll pane with a blue titled border; the panes are non-opaque, so the
    // frame background shows around the tables.
    pTableScrollPane = new JScrollPane();
    pTableScrollPane.setViewportView(programTable);
    TitledBorder pBorder = new TitledBorder (BorderFactory.createLineBorder (Color.BLUE, 1), "Program Parameters");
    pBorder.setTitleColor (Color.BLUE.darker().darker());
    pTableScrollPane.setBorder (pBorder);
    pTableScrollPane.setOpaque (false);
    
    sTableScrollPane = new JScrollPane();
    sTableScrollPane.setViewportView(sequenceTable);
    TitledBorder sBorder = new TitledBorder (BorderFactory.createLineBorder (Color.BLUE, 1), "Sequence Parameters");
    sBorder.setTitleColor (Color.BLUE.darker().darker());
    sTableScrollPane.setBorder (sBorder);
    sTableScrollPane.setOpaque (false);
    
    // The table passed to the constructor already becomes the view, and the following call sets
    // the same view again.
    oTableScrollPane = new JScrollPane (optionsTable);
    oTableScrollPane.setViewportView (optionsTable);
    TitledBorder oBorder = new TitledBorder (BorderFactory.createLineBorder (Color.BLUE, 1), "Options");
    oBorder.setTitleColor (Color.BLUE.darker().darker());
    oTableScrollPane.setBorder (oBorder);
    oTableScrollPane.setOpaque (false);
    
    cTableScrollPane = new JScrollPane (connectionTable);
    cTableScrollPane.setViewportView (connectionTable);
    TitledBorder cBorder = new TitledBorder (BorderFactory.createLineBorder (Color.BLUE, 1), "Serial Connection");
    cBorder.setTitleColor (Color.BLUE.darker().darker());
    cTableScrollPane.setBorder (cBorder);
    cTableScrollPane.setOpaque (false);
    
    
    // Replaces all programs with the ParametersLoader defaults, passing 'new program' as the name.
    // It asks first unless this is the first run.
    JButton btnNewProgram = new JButton ("New program");
    btnNewProgram.addMouseListener (new MouseAdapter ()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (AppManager.isFirstRun ())
        {
          AppManager.refreshWithNewPrograms (program.ParametersLoader.loadDefaultPrograms (), "new program");
        }
        else
        {
          int result = JOptionPane.showConfirmDialog(frame,
                                                     "Unsaved changes to current program will be lost. Proceed?", "Confirm",
                                                     JOptionPane.YES_NO_OPTION);
          
          // Only Yes replaces the programs; No or closing the dialog keeps the current ones.
          switch (result)
          {
            case JOptionPane.YES_OPTION:
              AppManager.refreshWithNewPrograms (program.ParametersLoader.loadDefaultPrograms (), "new program");
              break;
            default:
              break;
          }
        }
      }
    });
    
    // Writes the .kol settings file through saveToUSBDialog.
    btnUploadToUsb = new JButton ("Save to file");
    btnUploadToUsb.addMouseListener (new MouseAdapter ()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        saveToUSBDialog ();
      }
    });
    
    
    btnOpenTerminal = new JButton("Open terminal");
    btnOpenTerminal.addMouseListener (new MouseAdapter()
    {
      @Override
      public void mouseClicked (MouseEvent e)
      {
        // The terminal dialog is built in a later event-thread task, after this click handler has
        // returned.
        SwingUtilities.invokeLater (new Runnable()
        {          
          @Override
          public void run()
          {
            JPanel mainPane = new JPanel (new GridBagLayout());
            JPanel buttonsPane = new JPanel (new FlowLayout(FlowLayout.LEFT));
            // Read-only log area; the background reader below appends each chunk it receives.
            final JTextArea console = new JTextArea (0, 0);
            console.setEditable(false);            
            JScrollPane mScrollMessage = new JScrollPane(console);
            mScrollMessage.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            mScrollMessage.setPreferredSize (new Dimension (700, 400));
            JButton saveConsole = new JButton ("Save");
            saveConsole.addMouseListener (new MouseAdapter ()
            {
              @Override
              public void mouseClicked (MouseEvent e)
              {
                try
                {
                  JFileChooser chooser = new JFileChooser()
                  {
                    @Override
                    public void approveSelection()
                    {
                      // The overwrite check covers both the typed name and the same name with .txt
                      // added, because the file is written with .txt appended. For example,
                      // choosing 'log' asks before overwriting either 'log' or 'log.txt'.
                      File f = getSelectedFile();
                      File otherF = new File (f.getAbsolutePath ()+".txt");
                      if((f.exists() || otherF.exists()) && getDialogType() == SAVE_DIALOG)
                      {
                        int result = JOptionPane.showConfirmDialog (this,"File already exists, overwrite?","Existing file",JOptionPane.YES_NO_OPTION);
                        // Yes saves. No or closing the confirmation returns without approving, so
                        // the chooser stays open for another name.
                        switch(result)
                        {
                          case JOptionPane.YES_OPTION:
                            super.approveSelection();
                            return;
                          case JOptionPane.NO_OPTION:
                            return;
                          case JOptionPane.CLOSED_OPTION:
                            return;
                        }
                      }
                      super.approveSelection();
                    }
                  };
                  
                  
                  // The suggested name is the current day in dd-MM-yyyy form followed by ' log';
                  // .txt is added when the file is written.
                  String date = new SimpleDateFormat("dd-MM-yyyy").format (new Date ());
                  
                  chooser.setSelectedFile (new File (date + " log"));
                  int option = chooser.showSaveDialog (frame);
                  if (option == JFileChooser.APPROVE_OPTION)
                  {
                    ProgramFileMgr mgr = new ProgramFileMgr ();
                    
                    mgr.writeFile (console.getText (), chooser.getSelectedFile ().getPath ()+".txt");
                    
                  }
                }
                catch (Exception exc)
                {
                  logger.error (exc);
                }
              }
            });
            
            saveConsole.setPreferredSize (new Dimension (60, 20));
            buttonsPane.add (saveConsole);
                      
            // The console in row 0 takes all spare width and height; the button row 1 below keeps
            // its natural size at the left.
            GridBagConstraints consoleConstr = new GridBagConstraints();
            consoleConstr.fill = GridBagConstraints.BOTH;
            consoleConstr.weightx = 1.0;
            consoleConstr.weighty = 1.0;
            consoleConstr.gridy = 0;
            consoleConstr.insets = new Insets (6, 6, 0, 6);
            mainPane.add (mScrollMessage, consoleConstr);
            
            GridBagConstraints btnConstr = new GridBagConstraints();
            btnConstr.fill = GridBagConstraints.WEST;
            btnConstr.gridy = 1;
            btnConstr.anchor = GridBagConstraints.LINE_START;
            mainPane.add (buttonsPane, btnConstr);
            
            // The dialog is modeless, so setVisible returns at once and the reader starts right
            // after it.
            JDialog terminal = new JDialog (frame, "EDU EXPAND Terminal");
            terminal.add (mainPane);
            terminal.pack ();
            terminal.setVisible (true);
            
            // Opens the port from the connection table and waits AppManager.msAfterOpenPort. Then,
            // every msBetweenReads, it publishes whatever readString returns, until cancelled.
            final SwingWorker<Void, String> reader = new SwingWorker<Void,String> ()
            {
              @Override
              protected Void doInBackground ()
              {
                SerialConnectionMgr mgr = null;
                try
                {
                  String serialPortName = ((ConnectionTableModel) connectionTable.getModel()).getPortName();
                  
                  mgr = new SerialConnectionMgr (serialPortName);
                  
                  Thread.sleep (AppManager.msAfterOpenPort);
                  
                  // isDone stays false while doInBackground is running, so only cancellation or an
                  // exception ends this loop.
                  while (!isCancelled() && !isDone())
                  {
                    Thread.sleep (AppManager.msBetweenReads);
                    publish (mgr.readString());
                  }
                  mgr.close ();
                  logger.info ("closed port");
                }
                catch (Exception e)
                {
                  // Any failure, including failure to open the port, is shown in the console
                  // rather than in a dialog.
                  publish ("Error connecting to " + AppManager.getModelName()+"\nPlease close terminal, scan ports, then try again.");
                  logger.error (e.getMessage ());
                }
                finally
                {
                  // The finally closes the port on every exit path, including after an error.
                  if (mgr != null) mgr.close ();
                }
                return null;
              }
              
              @Override
              protected void process (List <String> chunks)
              {
                for (String s : chunks)
                {         
                  console.append (s);
                }
              }
            };
            // JDialog's default close operation only hides the dialog, so windowClosed may never
            // fire, and windowClosing is what catches the close button. cancel(false) does not
            // interrupt the thread. The reader therefore stops at its next loop check, after at
            // most one sleep-and-read cycle.
            terminal.addWindowListener (new WindowAdapter()
            {
              @Override
              public void windowClosed (WindowEvent e)
              {
                reader.cancel (false);
              }
              
              @Override
              public void windowClosing (WindowEvent e)
              {
                reader.cancel (false);
              }
            });
               
            reader.execute ();
          }        
        });
      }
    });
    
    // Horizontal layout: the program table spans the full width. Above it sit two button columns
    // of 133 px, New program and the 284 px connection table, then an 18 px gap. To the right are
    // the logo, a 209 px gap and Help, over the 331 px sequence and options tables.
    GroupLayout groupLayout = new GroupLayout(frame.getContentPane());
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
                 .addGroup(groupLayout.createSequentialGroup()
                                      .addContainerGap()
                                      .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                           .addComponent(pTableScrollPane, GroupLayout.DEFAULT_SIZE, 986, Short.MAX_VALUE)
                                                           .addGroup(groupLayout.createSequentialGroup()
                                                                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                                                                     .addGroup(groupLayout.createSequentialGroup()
                                                                                                                          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                                                                                                               .addComponent(btnRefreshPortList, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                                                                                                                                               .addComponent(btnLoadProgramsFrom, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                                                                                                                                               .addComponent(btnReadProgramFrom, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE))
                                                                                                                          .addPreferredGap(ComponentPlacement.RELATED)
                                                                                                                          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING,false)
                                                                                                                                               .addComponent(btnUploadProgramsTo, GroupLayout.PREFERRED_SIZE, 133, Short.MAX_VALUE)
                                                                                                                                               .addComponent(btnUploadToUsb, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                                                                                                                                               .addComponent(btnOpenTerminal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                                                                                     .addComponent(btnNewProgram, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                                                                                                     .addComponent(cTableScrollPane, GroupLayout.PREFERRED_SIZE, 284, GroupLayout.PREFERRED_SIZE))
                                                                                .addGap(18)
                                                                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                                                                     .addGroup(groupLayout.createSequentialGroup()
                                                                                                                          .addComponent(lblLogo, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE) 
                                                                                                                          .addGap(209)
                                                                                                                          .addComponent(btnHowToUse))
                                                                                                     .addGroup(groupLayout.createSequentialGroup()                                                                                                                          
                                                                                                                          .addComponent(sTableScrollPane, GroupLayout.PREFERRED_SIZE, 331, GroupLayout.PREFERRED_SIZE)
                                                                                                                          .addPreferredGap(ComponentPlacement.RELATED)
                                                                                                                          .addComponent(oTableScrollPane, GroupLayout.PREFERRED_SIZE, 331, GroupLayout.PREFERRED_SIZE)))))
                                      .addGap(8)));
    // Vertical layout: the top band stacks New program, Load from file/Save to file and Load from
    // unit/Upload to unit (32 px each) beside the 100 px logo and Help. Next come Scan ports/Open
    // terminal and the 96 px connection table, bottom-aligned with the 143 px sequence and options
    // tables. The program table takes the remaining height, starting from a preferred 491 px.
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
                 .addGroup(groupLayout.createSequentialGroup()
                                      .addContainerGap()
                                      .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                                           .addGroup(groupLayout.createSequentialGroup()
                                                                                .addComponent(btnNewProgram, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                                                                                     .addComponent(btnLoadProgramsFrom, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                                                                                                     .addComponent(btnUploadToUsb, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                                                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                                                                                     .addComponent(btnReadProgramFrom, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                                                                                                     .addComponent(btnUploadProgramsTo, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
                                                           .addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)                                                                                                                                              
                                                           .addComponent(btnHowToUse))
                                      .addPreferredGap(ComponentPlacement.RELATED)
                                      .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                                                           .addGroup(groupLayout.createSequentialGroup()
                                                                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                                                                                     .addComponent(btnRefreshPortList, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                                                                                                     .addComponent(btnOpenTerminal, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
                                                                                .addGap(27)
                                                                                .addComponent(cTableScrollPane, GroupLayout.PREFERRED_SIZE, 96, GroupLayout.PREFERRED_SIZE))
                                                           .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                                                                .addComponent(sTableScrollPane, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                                                                                .addComponent(oTableScrollPane, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)))
                                      .addPreferredGap(ComponentPlacement.RELATED)
                                      .addComponent(pTableScrollPane, GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE)
                                      .addContainerGap()));
    // Automatic gaps are off, so only the explicit and preferred gaps above separate components.
    groupLayout.setAutoCreateGaps (false);
    
    btnUploadToUsb.setToolTipText (usbBtnTT);
    btnReadProgramFrom.setToolTipText (dwnldBtnTT);    

    frame.getContentPane().setLayout(groupLayout);
    
    if (AppManager.isFirstRun())
    {
      hideAll();
    }
    
    // When no model name is known, the terminal button starts hidden, except in debug mode.
    if (AppManager.getModelName() == null && AppManager.isDebug == false)
    {
      btnOpenTerminal.setVisible (false);
    }
    
    // In debug mode the first run asks once for the delay passed to the uploader, with 25
    // pre-filled. Cancel (null) or an empty answer keeps the current value. A non-number is logged
    // and ignored, so AppManager.msBetweenWrites changes only when a valid integer is entered.
    if (AppManager.isDebug && AppManager.isFirstRun ())
    {
      String s = (String) JOptionPane.showInputDialog (frame, "Tempo di attesa tra un parametro e il prossimo:", "Ciao", 
                                                       JOptionPane.PLAIN_MESSAGE, null, null, "25");
      
      try
      {
        if (s != null && s.length() > 0)
        {
          AppManager.msBetweenWrites = Integer.parseInt (s);
        }
      }
      catch (NumberFormatException e)
      {
        logger.error ("Not a delay, keeping " + AppManager.msBetweenWrites + " ms: " + s);
      }
    }
  } 
    
  

  /**
   * Asks for a file name, suggesting SET01, and writes the nine programs from getPrograms to that
   * name with .kol appended. For example, SET07 writes SET07.kol and makes the title end with ' -
   * SET07'. The overwrite check covers both the plain and the .kol name. Any exception is only
   * logged.
   */
  private void saveToUSBDialog ()
  {
    try
    {
      JFileChooser chooser = new JFileChooser()
      {
        @Override
        public void approveSelection()
        {
          File f = getSelectedFile();
          File otherF = new File (f.getAbsolutePath ()+".kol");
          if((f.exists() || otherF.exists()) && getDialogType() == SAVE_DIALOG)
          {
            int result = JOptionPane.showConfirmDialog (this,"File already exists, overwrite?","Existing file",JOptionPane.YES_NO_OPTION);
            switch(result)
            {
              case JOptionPane.YES_OPTION:
                super.approveSelection();
                return;
              case JOptionPane.NO_OPTION:
                return;
              case JOptionPane.CLOSED_OPTION:
                return;
            }
          }
          super.approveSelection();
        }
      };
      
      chooser.setSelectedFile (new File ("SET01"));
      int option = chooser.showSaveDialog (frame);
      if (option == JFileChooser.APPROVE_OPTION)
      {
        ProgramFileMgr mgr = new ProgramFileMgr ();
        mgr.toFileForUSB (getPrograms(), chooser.getSelectedFile().getPath()+".kol");
        setTitleWithProgramName (chooser.getSelectedFile().getName());
      }
    }
    catch (Exception e)
    {
      logger.error (e);
    }
  }

  /**
   * Used on first run: hides upload, save, the terminal and the three program tables. Scan, both
   * load buttons, New program, Help and the connection table stay visible.
   */
  private void hideAll()
  {
    btnUploadProgramsTo.setVisible(false);
    btnUploadToUsb.setVisible (false);
    pTableScrollPane.setVisible(false);
    sTableScrollPane.setVisible(false);
    oTableScrollPane.setVisible(false);
    
    btnOpenTerminal.setVisible (false);
  }

  /**
   * Probes each port in its own SwingWorker. The worker opens the port, waits msBeforeStart,
   * writes 'start', waits msAfterStart and reads the reply. The event thread sleeps
   * msForScanPortReply after starting each worker, and the list is read right after the last
   * sleep, so only replies recorded by then count. With a 500 ms wait, four ports block the window
   * for at least 2 s.
   */
  private String[] detectEduOnPorts (String[] portList)
  {    
    // Filled from the worker threads with {port, model line, serial line}, and stored in
    // AppManager only when not empty.
    ArrayList<String[]> portsWithEdu = new ArrayList<String[]>();
    
    for (final String port : portList)
    {
      SwingWorker <Boolean, Void> worker = new SwingWorker<Boolean, Void> ()
      {
        
        @Override
        public Boolean doInBackground ()
        {
                       
          // try-with-resources closes the port however the probe ends.
          try (SerialConnectionMgr mgr = new SerialConnectionMgr (port))
          {
            String[] rtn = new String[3];
            
            logger.info ("Trying port " + port);
                      
            Thread.sleep(AppManager.msBeforeStart);
            
            mgr.writeString("start\r\n");
            
            Thread.sleep(AppManager.msAfterStart);
            
            String response = new String(mgr.readAllBytes (), StandardCharsets.US_ASCII);
            // Only replies that start with 'EDU' are considered; anything else, including an empty
            // read, leaves the list unchanged.
            if (response != null && response.length() > 0 && response.startsWith("EDU"))
            {
              logger.info (response);
              
              // One of 6.00, 6.01, 6.02 or 6.03 must appear anywhere in the reply; a unit
              // reporting, say, 6.04 is logged and skipped.
              if (!(response.contains("6.00")||response.contains("6.01") || response.contains ("6.02")|| response.contains ("6.03")))
              {
                logger.info ("Detected EDU but incompatible version (must be version 6.00-6.03): port,version = " + port, response);
                
                return false;
              }
              
              rtn[0] = port;
              // The first line becomes the model and the second the serial number. A reply 'EDU X
              // 6.01\r\n1234\r\n' gives model 'EDU X 6.01' and serial '1234'. A single-line reply
              // throws at index 1, the catch logs it, and the port is skipped.
              String[] modelSernr = response.split("\r\n");
              rtn[1] = modelSernr[0];
              rtn[2] = modelSernr[1];
              portsWithEdu.add (rtn);
            }                    
          }
          catch (Exception e1)
          {
            logger.info ("Exception with port " + port , e1);
            return false;
          }
          return true;
        }
      };
      
      // execute only schedules the worker; the sleep gives it time to answer before the next port
      // is tried.
      try
      {
        worker.execute();
        Thread.sleep (AppManager.msForScanPortReply);
      }
      catch (Exception e)
      {
        logger.info ("Exception during port scan: "+port, e);
      }
    } // end foreach(portlst)
    
    // With nothing found, this method returns null without updating AppManager.portsWithEdu.
    if (portsWithEdu.size() == 0)
    {
      return null;
    }
    else
    {
      AppManager.setPortsWithEdu (portsWithEdu);
      return portsWithEdu.get (0);
    }
  }

  /**
   * Shows an open dialog filtered to .kol files and repeats it until a file loads. Cancel or a
   * dialog error returns with the current programs unchanged. A file that reads as null or throws
   * gets an error message, and the dialog reopens. On success, AppManager.refreshWithNewPrograms
   * receives the programs and the file name.
   */
  private void askToLoadPrograms()
  {
    boolean done = false;

    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle ("Load saved program?");
    chooser.setApproveButtonText("Load");
    chooser.setFileFilter(new FileNameExtensionFilter ("EDU EXPAND File", "kol"));

    while (!done)
    {      
      int option = chooser.showOpenDialog (frame);
      
      switch(option)
      {
        case JFileChooser.CANCEL_OPTION:
          return; // user wants out
        case JFileChooser.ERROR_OPTION:
          return;
        case JFileChooser.APPROVE_OPTION:
          
          try
          {
            ProgramFileMgr mgr = new ProgramFileMgr ();          
            Program[] loaded = mgr.programsFromFile (chooser.getSelectedFile().getPath());
            if (loaded == null)
            {
              JOptionPane.showMessageDialog (frame, "Invalid file.", "Error", JOptionPane.ERROR_MESSAGE);
              // break leaves only the switch; done is still false, so the loop shows the dialog
              // again.
              break;
            }
            
            logger.info ("User loaded valid programs from " + chooser.getSelectedFile().getPath());
            
            AppManager.refreshWithNewPrograms (loaded, chooser.getSelectedFile().getName());
            done = true;
          }          
          catch (Exception ex)
          {
            // tell why, then let the user choose another file
            logger.error ("Could not read " + chooser.getSelectedFile().getPath(), ex);
            JOptionPane.showMessageDialog (frame, "Could not read the file:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            break;
          }
      }
    }
  }
  
  
  /**
   * Builds the nine-element array used for upload and saving. Index 0 is the sequence program with
   * the option values copied in; indexes 1 to 8 are the parameter programs in model order.
   * Arrays.copyOf copies references only, so the merge writes into the Program object the sequence
   * model returned. If the parameter model held fewer than eight programs, the missing slots are
   * null.
   */
  private Program[] getPrograms()
  {

    Program[] sequenceProgram = Arrays.copyOf(((ParameterTableModel) sequenceTableModel).getProgram(), 1);
    mergeOptionsIntoSequence(sequenceProgram);
    
    Program[] parametersProgram = Arrays.copyOf(((ParameterTableModel) parTableModel).getProgram(), 8);
    
    Program[] rtn = new Program[9];
    
    rtn[0] = sequenceProgram[0];
    for (int i = 0; i < 8; ++i)
    {
      rtn[i+1] =parametersProgram[i];
    }
    
    
    return rtn;
  }

  /**
   * Copies each parameter index listed by the options model from its program into
   * sequenceProgram[0], so option edits reach the sequence program that is uploaded or saved.
   * sequenceProgram must have at least one element.
   */
  private void mergeOptionsIntoSequence(Program[] sequenceProgram)
  {
    OptionsTableModel optionsModel = (OptionsTableModel) optionsTableModel;
    for (int parameter : optionsModel.getOptionsTableParameters())
    {
      sequenceProgram[0].setEntry(parameter, optionsModel.getProgram()[0].getParameterValue(parameter));
    }
  }

  /**
   * Element 0 goes to both the options and the sequence model, which therefore start from the same
   * Program object; elements 1 to 8 go to the parameter model. copyOfRange pads with null when
   * fewer than nine programs are given. Each cell-editor manager is created before
   * initializeTables builds the tables that request editors.
   */
  private void initializeTableModels(Program[] programs)
  {
    Program[] optionsProgram    = Arrays.copyOf(programs, 1);
    Program[] sequenceProgram   = Arrays.copyOf(programs, 1);
    Program[] parametersProgram = Arrays.copyOfRange(programs, 1, 9);

    optionsTableModel = new OptionsTableModel(optionsProgram);
    ((ParameterTableModel) optionsTableModel).createCellEditorMgr();

    sequenceTableModel = new SequenceTableModel(sequenceProgram);
    ((ParameterTableModel) sequenceTableModel).createCellEditorMgr();

    parTableModel = new ParameterTableModel(parametersProgram);
    ((ParameterTableModel) parTableModel).createCellEditorMgr();
  }



  private void initializeTables(Program[] programs)
  {
    // Cells in program columns use the model's per-cell editor; other columns fall back to the
    // JTable default, and each fallback is logged.
    programTable  = new JTable(parTableModel)
    {
      @Override
      public TableCellEditor getCellEditor (int row, int col)
      {
        if (((ParameterTableModel) getModel()).isProgramColumn (col))
        {
          ParameterTableModel tableModel = (ParameterTableModel) getModel(); 
          return tableModel.getParameterCellEditor(row, col);
        }
        logger.info("Using default cell editor for row " + row + " , col " + col);
        return super.getCellEditor (row, col);
      }
      
      @Override
      public String getToolTipText (MouseEvent e)
      {
        // rowAtPoint and columnAtPoint return -1 when the pointer is outside any cell, and that -1
        // is passed on to the model.
        Point p = e.getPoint ();
        int rowIndex = rowAtPoint (p);
        int colIndex = columnAtPoint (p);
        
        return ((ParameterTableModel)getModel()).getToolTipText (rowIndex, colIndex);
      }
    
      // Makes the label column follow the selected row. With both row and column selection on,
      // JTable marks only cells lying in a selected row and a selected column. Selecting row 3,
      // column 2 would therefore leave row 3's name cell plain, so this override reports that cell
      // as selected too.
      @Override
      public boolean isCellSelected (int row, int column)
      {
        if (column == 0)
        {
          if (getSelectedRow() == row)
          {
            return true;
          }
          else
          {
            return super.isCellSelected(row, column);
          }
        }
        return super.isCellSelected(row, column);
      }
      
      @Override
      protected JTableHeader createDefaultTableHeader ()
      {
        // Repaints on column-selection changes, so the header highlight follows the selected
        // column.
        JTableHeader header = new JTableHeader (getColumnModel())
        {
          @Override
          public void columnSelectionChanged (ListSelectionEvent e) 
          {
            repaint();
          }
          
          // Any renderer passed in is ignored. A bold header renderer is installed in its place,
          // which paints selected columns other than column 0 in the table's selection colour.
          @Override
          public void setDefaultRenderer (TableCellRenderer defaultRenderer)
          {
            super.setDefaultRenderer (new DefaultTableCellHeaderRenderer()
            {
              @Override
              public Component getTableCellRendererComponent (JTable table, Object value, boolean selected, boolean focused, int row, int column)
              {
                Component superRenderer = super.getTableCellRendererComponent (table, value, selected, focused, row, column);
                if (column != 0 && table.isColumnSelected (column))
                {
                  superRenderer.setBackground (table.getSelectionBackground ());
                }
                superRenderer.setFont (superRenderer.getFont().deriveFont (Font.BOLD));
                return superRenderer;
              }
            });
          }
        };
        return header;
      }
    };
   
    // Bold renderer for the label column; the same renderer is repeated for the other three
    // tables.
    programTable.getColumn (parTableModel.getColumnName(0)).setCellRenderer (new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
                                                      boolean hasFocus, int row, int column)
      {
        Component superRenderer = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
        superRenderer.setFont (superRenderer.getFont().deriveFont (Font.BOLD));
        return superRenderer;
      }
    });
    
    programTable.setRowSelectionAllowed (true);
    programTable.setColumnSelectionAllowed (true);
    
    programTable.setBorder (new EtchedBorder (EtchedBorder.RAISED));
    programTable.setGridColor (Color.GRAY);
    programTable.setRowHeight (24);
    // Leaving the table clears its selection, which also removes the row and header highlights set
    // up above.
    programTable.addFocusListener (new FocusAdapter ()
    {
      @Override
      public void focusLost (FocusEvent e)
      {
        programTable.clearSelection ();
      }
    });
    
   
    
    // Reordering is off so that view and model column indexes stay equal; getCellEditor and the
    // tooltip code pass view indexes straight to the model.
    programTable.getTableHeader().setReorderingAllowed(false);
        
    programTable.getColumnModel().getColumn (0).setPreferredWidth (115);
    
    // Uses the same editor and tooltip pattern as the program table, but the table is not
    // focusable and has no row selection and no header.
    sequenceTable = new JTable(sequenceTableModel)
    {
      @Override
      public TableCellEditor getCellEditor (int row, int col)
      {
        if (((SequenceTableModel) getModel()).isProgramColumn (col))
        {
          SequenceTableModel tableModel = (SequenceTableModel) getModel(); 
          return tableModel.getParameterCellEditor(row, col);
        }
        logger.info("Using default cell editor for row " + row + " , col " + col);
        return super.getCellEditor (row, col);
      }

      @Override
      public String getToolTipText (MouseEvent e)
      {
        Point p = e.getPoint ();
        int rowIndex = rowAtPoint (p);
        int colIndex = columnAtPoint (p);
        
        return ((SequenceTableModel)getModel()).getToolTipText (rowIndex, colIndex);
      }
    };
    sequenceTable.getColumn (sequenceTableModel.getColumnName(0)).setCellRenderer (new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
                                                      boolean hasFocus, int row, int column)
      {
        Component superRenderer = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
        superRenderer.setFont (superRenderer.getFont().deriveFont (Font.BOLD));
        return superRenderer;
      }
    });
    
    sequenceTable.setRowSelectionAllowed (false);
    
    sequenceTable.setFocusable (false);
    sequenceTable.setShowVerticalLines (true);
    sequenceTable.setBorder (new EtchedBorder (EtchedBorder.RAISED));
    sequenceTable.setGridColor(Color.GRAY);
    sequenceTable.setRowHeight(24);
    sequenceTable.setTableHeader(null);
    
    
    // Options table, configured like the sequence table: model editors for program columns, no
    // focus, no row selection and no header.
    optionsTable = new JTable(optionsTableModel)
    {
      @Override
      public TableCellEditor getCellEditor (int row, int col)
      {
        if (((OptionsTableModel) getModel()).isProgramColumn (col))
        {
          OptionsTableModel tableModel = (OptionsTableModel) getModel(); 
          return tableModel.getParameterCellEditor(row, col);
        }
        logger.info("Using default cell editor for row " + row + " , col " + col);
        return super.getCellEditor (row, col);
      }

      @Override
      public String getToolTipText (MouseEvent e)
      {
        Point p = e.getPoint ();
        int rowIndex = rowAtPoint (p);
        int colIndex = columnAtPoint (p);
        
        return ((OptionsTableModel)getModel()).getToolTipText (rowIndex, colIndex);
      }
    };
    optionsTable.getColumn (optionsTableModel.getColumnName(0)).setCellRenderer (new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
                                                      boolean hasFocus, int row, int column)
      {
        Component superRenderer = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
        superRenderer.setFont (superRenderer.getFont().deriveFont (Font.BOLD));
        return superRenderer;
      }
    });
    
    optionsTable.setRowSelectionAllowed (false);
    optionsTable.setFocusable (false);
    optionsTable.setShowVerticalLines (true);
    optionsTable.setBorder (new EtchedBorder (EtchedBorder.RAISED));
    optionsTable.setGridColor(Color.GRAY);
    optionsTable.setRowHeight(24);
    optionsTable.setTableHeader(null);
    
    // Only the cell at row 0, column 1 uses the model's port editor; every other cell uses the
    // default editor.
    connectionTable = new JTable (new ConnectionTableModel())
    {
      @Override
      public TableCellEditor getCellEditor (int row, int col)
      {
        if (row == 0 && col == 1)
        {
          return ((ConnectionTableModel)getModel()).getPortsEditor();
        }
        return super.getCellEditor(row, col);
      }
    };
    connectionTable.getColumn (connectionTable.getColumnName(0)).setCellRenderer (new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
                                                      boolean hasFocus, int row, int column)
      {
        Component superRenderer = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
        superRenderer.setFont (superRenderer.getFont().deriveFont (Font.BOLD));
        return superRenderer;
      }
    });
    connectionTable.setRowSelectionAllowed (false);
    connectionTable.setFocusable (false);
    connectionTable.setShowVerticalLines(true);
    connectionTable.setBorder (new EtchedBorder (EtchedBorder.RAISED));
    connectionTable.setGridColor(Color.GRAY);
    connectionTable.setRowHeight(24);
    // The label column is limited to 90 px, leaving the rest of the width to the values.
    connectionTable.getColumnModel().getColumn(0).setPreferredWidth(90);
    connectionTable.getColumnModel().getColumn(0).setMaxWidth (90);
    
    ConnectionTableModel ctb = (ConnectionTableModel) connectionTable.getModel ();
    String portName = AppManager.getPortName();
    String modelName = AppManager.getModelName();
    String serNr = AppManager.getSernr();
    
    // Model and serial from an earlier scan are shown only when AppManager knows the port, model
    // and serial number all three.
    if (portName != null && modelName != null && serNr != null)
    {
      ctb.setModelText(modelName);
      ctb.setSerNoText(serNr);
    }
    
    connectionTable.setTableHeader(null);
    
    
    
    // terminateEditOnFocusLost makes each JTable end an active edit when focus moves to another
    // component, such as a button, instead of leaving the editor open.
    programTable.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
    sequenceTable.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
    optionsTable.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
    connectionTable.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
  }

  /**
   * Answered by the parameter model, so only programs 1 to 8 are checked, not the sequence program
   * in slot 0.
   */
  public boolean isAllTAModesOFF ()
  {
    return ((ParameterTableModel) parTableModel).isAllTAModesOFF();
  }
  
  public boolean allProgramsHaveUnitCompatibleModelSelected ()
  {
    return ((ParameterTableModel) parTableModel).allProgramsHaveUnitCompatibleModelSelected ();
  }

  /**
   * Once kill has cleared the options model, these return fixed defaults: 1 for the
   * unit-or-percentage mode and 0 for torque units.
   */
  public int getUnitOrPercentageMode()
  {
    if (optionsTableModel == null) return 1;
    return ((OptionsTableModel)optionsTableModel).getUnitOrPercentageMode();
  }

  public int getTorqueUnits()
  {
    if (optionsTableModel == null) return 0;
    return ((OptionsTableModel)optionsTableModel).getTorqueUnits();
  }

  /**
   * This method and the parameter-model actions after it do nothing once kill has cleared the
   * model.
   */
  public void refreshTorqueUnitProgramValues()
  {
    if (parTableModel == null) return;
    ((ParameterTableModel)parTableModel).refreshTorqueUnitProgramValues();
  }

  public void setShowTorqueOn_AllPrograms()
  {
    if (parTableModel == null) return;
    ((ParameterTableModel)parTableModel).setShowTorqueOn_AllPrograms();
  }

  public void resetDefaultTorqueNrAndSpeeds_AllPrograms()
  {
    if (parTableModel != null) ((ParameterTableModel)parTableModel).resetDefaultTorqueNrAndSpeeds_AllPrograms();
    
  }

  public void resetModelComboBoxEditor()
  {
    if (parTableModel != null) ((ParameterTableModel)parTableModel).resetModelComboBoxEditor ();
  }

  /**
   * Tells every listener of the parameter model, including programTable, that all rows may have
   * changed, so the table re-reads and repaints them.
   */
  public void fireParameterTableDataChanged()
  {
    if (parTableModel == null) return;
    parTableModel.fireTableDataChanged ();
  }

  /**
   * Looks at programs 1 to 8 only, through the parameter model; the sequence program is not
   * consulted.
   */
  public boolean isAtLeastOneProgramBarcodeEntered()
  {
    return ((ParameterTableModel)parTableModel).isAtLeastOneProgramBarcodeEntered ();
  }


}
