package com.belvezo.gui;

import java.awt.Frame;

import javax.swing.JApplet;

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
    public static void main(String[] args) throws InterruptedException {
        Frame frame = new PAirProductConfigurationJFrame();
        JApplet applet = new PAirProductConfigurationJApplet();
        applet.init();
        frame.pack();
        frame.show();
    }
}
