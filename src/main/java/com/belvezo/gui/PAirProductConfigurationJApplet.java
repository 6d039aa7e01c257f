package com.belvezo.gui;

import java.awt.Frame;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class PAirProductConfigurationJApplet extends JApplet {

    public PAirProductConfigurationJApplet() {
    }

    @Override
    public void init() {

    }

    /**
     * Standalone entry point. The applet is initialised but never added to the frame, which is
     * shown on its own.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, where the discovered devices
        // are added to its tree.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Frame frame = new PAirProductConfigurationJFrame();
                    JApplet applet = new PAirProductConfigurationJApplet();
                    applet.init();
                    frame.pack();
                    frame.show();
                } catch (InterruptedException ex) {
                    Logger.getLogger(PAirProductConfigurationJApplet.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
}
