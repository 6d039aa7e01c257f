package com.belvezo.gui.leaktest;

import com.belvezo.Properties;
import com.belvezo.Utilities;
import com.belvezo.device.CoBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Singleton main window. A title pane with the logo sits on top, and a CardLayout below switches
 * between the profile list, the leak test graph and the profile editor. It is obtained only
 * through getInstance.
 */
public class LeakTestJFrame extends JFrame {

    public static final Color PAIR_BLUE = new Color(9, 57, 144);
    public static final Color PAIR_LIGHT_BLUE = new Color(132, 156, 200); // a light blue color
    public static final Font DEFAULT_FONT = new Font("Arial", Font.PLAIN, 30);
    private static LeakTestJFrame instance;
    private static CoBox device;
    //pane holding the logo and the title label
    private final JPanel titlePane = new JPanel();
    //label of title pane
    private final JLabel title = new JLabel("Examplecorp Leak Detection");
    //panel for holding all program views
    private final JPanel cards = new JPanel(new CardLayout());
    //panel of buttons representing profiles
    private final ProfileJPanel profileButtonsJPanel = new ProfileJPanel();
    //graph view for running a leak test
    private final LineGraphJPanel lineGraphJPanel = new LineGraphJPanel();
    /**
     * The panels are built by field initialisers, which run before initComponents in the
     * constructor.
     */
    private final EditProfileJPanel editProfileJPanel = new EditProfileJPanel();

    /**
     * Private so that getInstance stays the single way to create the frame.
     */
    private LeakTestJFrame() {
        initComponents();
    }

    //build the frame's components
    private void initComponents() {

        //size of screen frame comes in and fill
        Dimension screenSize = this.getToolkit().getScreenSize();
        //  Basic window properties.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setUndecorated(true);
        this.setBackground(Color.LIGHT_GRAY);

        //the following 3 lines rescale the logo
        ImageIcon logoImage = new ImageIcon(getClass().
                getClassLoader().getResource("res/Logo-HighQuality-ND.png"));
        // The height keeps the logo's aspect ratio at full screen width. For example, a 400x100
        // logo on a 1920-wide screen becomes 1920x480. ImageIcon loads the image before returning,
        // so its width and height are known here.
        Image scaledLogoImage = logoImage.getImage().getScaledInstance(
                screenSize.width,
                logoImage.getImage().getHeight(null) * screenSize.width / logoImage.getImage().getWidth(null),
                Image.SCALE_DEFAULT);
        JLabel logo = new JLabel(new ImageIcon(scaledLogoImage));
        // Same formula as above, using the icon's dimensions.
        logo.setSize(screenSize.width, logoImage.getIconHeight() * screenSize.width / logoImage.getIconWidth());

        //cards are what's displayed at the bottom
        String main = "Profiles";
        // Card names must match the strings passed to cl.show in the set...View methods.
        cards.add(editProfileJPanel, "Edit Profile");
        cards.add(lineGraphJPanel, "Leak Test");
        cards.add(profileButtonsJPanel, main);

        //title label includes logo on top 
        titlePane.setLayout(new BorderLayout());
        titlePane.add(logo, BorderLayout.NORTH);
        title.setFont(LeakTestJFrame.DEFAULT_FONT);
        titlePane.add(title, BorderLayout.SOUTH);

        //format main frame
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(titlePane, BorderLayout.NORTH);
        this.getContentPane().add(cards, BorderLayout.CENTER);
        this.pack();

        //Go full screen if running on a Pi
        if (Utilities.isPiUnix()) {
            GraphicsDevice d = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            d.setFullScreenWindow(this);
        }
        // Runs after pack, so the screen size overrides the packed size.
        this.setSize(this.getToolkit().getScreenSize());
        this.setResizable(false);
        
        //Load buttons according to profile file
        setSelectProfileView();
    }

    //this displays the desired fragment of information about the program in the panel
    public void setSubTitle(String title) {
        this.title.setText("Examplecorp Leak Detection - " + title);
        this.title.repaint();
    }

    /**
     * This sets up a view to allow the user to select a profile.
     */
    public void setSelectProfileView() {
        // Reloaded each time the view is shown, so added, removed or renamed profiles appear.
        profileButtonsJPanel.loadProfileButtons();

        setSubTitle("Select a Profile");
        CardLayout cl = (CardLayout) (cards.getLayout());
        cl.show(cards, "Profiles");
    }

    /**
     * This sets up a view to run a profile described by the LeakTestProfile.
     */
    public void setProfileView(LeakTestProfile profile) {
      setVisible(true);
      setSubTitle(profile.getTitle());
      lineGraphJPanel.setProfile(profile);
        CardLayout cl = (CardLayout) (cards.getLayout());
        cl.show(cards, "Leak Test");
    }
    
    /**
     * This sets up a view to edit a profile described by the LeakTestProfile.
     */
    public void setEditProfileView(LeakTestProfile profile) {
        setVisible(true);
        setSubTitle(profile.getTitle());
        editProfileJPanel.setProfile(profile);
        CardLayout cl = (CardLayout) (cards.getLayout());
        cl.show(cards, "Edit Profile");
    }
    
    /**
     * This returns the instance of the singleton.
     * @return instance of LeakTestJFrame
     */
    public static LeakTestJFrame getInstance() {
        // Created on first call, with no locking.
        if (instance == null) {
            instance = new LeakTestJFrame();
        }
        return instance;
    }
    
    public void setDevice(CoBox device) {
        // Kept in a static field and also handed to the graph panel that runs the tests.
        LeakTestJFrame.device = device;
        lineGraphJPanel.setDevice(device);
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        try {
            // Nimbus is used if installed; otherwise the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(LeakTestJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(LeakTestJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(LeakTestJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(LeakTestJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Wait for the device on a thread of its own, then create and display the form */
        new Thread(new Runnable() {
            public void run() {
                try {
                    String deviceName = Properties.getLeakTestDeviceName();
                    // The first command-line argument overrides the stored device name and is
                    // saved for later runs.
                    if(args.length >= 1) {
                        deviceName = args[0];
                        Properties.setLeakTestDeviceName(deviceName);
                    }
                    final CoBox device = new CoBox(InetAddress.getByName(deviceName));
                    // Polls every 100 ms until the device reports COMMUNICATING. This runs off the
                    // event dispatch thread, and the frame is shown only after the loop ends.
                    Logger.getLogger(LeakTestJFrame.class.getName()).log(Level.INFO, "Waiting for leak test device {0}", deviceName);
                    while(!device.getState().equals(CoBox.CommunicationState.COMMUNICATING)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(LeakTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    java.awt.EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            LeakTestJFrame.getInstance().setDevice(device);
                            LeakTestJFrame.getInstance().setVisible(true);
                        }
                    });
                } catch (UnknownHostException ex) {
                    Logger.getLogger(LeakTestJFrame.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, "The leak test device cannot be found: " + ex.getMessage(), "Invalid IP Address", JOptionPane.ERROR_MESSAGE);
                }
            }
        }).start();
    }
}
