package com.belvezo.gui;

import com.belvezo.device.CoBox;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * Handles the close button of the application window, which is set to DO_NOTHING_ON_CLOSE.
 * Closing the window does what File > Exit does.
 */
public class PAirWindowListener extends WindowAdapter {
    private final JFrame frame;

    public PAirWindowListener(JFrame frame) {
        this.frame = frame;
    }

    /**
     * Shuts the device threads down (the shutdown task ends the program), then hides and disposes
     * the frame.
     */
    @Override
    public void windowClosing(WindowEvent evt) {
        Logger.getLogger(PAirWindowListener.class.getName()).log(Level.INFO, "Shutting down application");
        CoBox.shutdown(frame);
        frame.setVisible(false);
        frame.dispose();
    }
}
