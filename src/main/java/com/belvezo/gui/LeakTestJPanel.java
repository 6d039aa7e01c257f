/*
 * Panel pairing a profile panel with a line graph for a device's leak test. setDevice passes the
 * device to the graph and to the shared LeakTestJFrame instance. It then adds this panel as a
 * "Leak Test" tab in the main window's tabbed pane when the device model is P3v1, and removes that
 * tab for any other model or for null.
 */
package com.belvezo.gui;

import com.belvezo.device.CoBox;
import com.belvezo.gui.leaktest.LeakTestJFrame;
import com.belvezo.gui.leaktest.LineGraphJPanel;
import com.belvezo.gui.leaktest.ProfileJPanel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class LeakTestJPanel extends JPanel
{
   private CoBox device;
   private LineGraphJPanel jPanelLineGraph = null;

   public LeakTestJPanel()
   {
     // Initialize
     jPanelLineGraph = new LineGraphJPanel();

      // Add the components
      add(new ProfileJPanel());
      add(jPanelLineGraph);

   }

   /**
    * Set the device
    * @param newDevice The device
    */
   public void setDevice(CoBox newDevice)
   {
     // Cache the device
     device = newDevice;

     // Set the device on all components, and on the leak test window that the profile buttons
     // drive
     jPanelLineGraph.setDevice(newDevice);
     LeakTestJFrame.getInstance().setDevice(newDevice);

     // Supported leak test
     if (newDevice == null)
     {
       setTabEnabled(false);
     } else
     {
        try
        {
           // getModel may throw InterruptedException; it is only logged and the tab is left as it
           // was.
           switch (newDevice.getModel())
           {
              case P3v1:
                 setTabEnabled(true);
                 break;
              default:
                 setTabEnabled(false);
                 break;
           }
        } catch (InterruptedException ex)
        {
           Logger.getLogger(LeakTestJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
     }
   }

   /**
    * Looks for this panel among the tabs and appends it as the last tab only if it is absent, so
    * repeated calls leave one tab. Nothing happens if the main window or its tabbed pane is null.
    */
   private void addTab()
   {
      PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame.getInstance();
      JTabbedPane tabbedPane = application == null ? null : application.getTabbedPane();
      if (tabbedPane != null)
      {
        for (int i = 0; i < tabbedPane.getTabCount(); i++)
        {
          if (this.equals(tabbedPane.getComponentAt(i)))
          {
            // Found the tab
            return;
          }
        }

        // Create a tab
        tabbedPane.insertTab("Leak Test", null, this, null, tabbedPane.getTabCount());
      }
   }

   /**
    * Removes any tab whose component is this panel; does nothing without the main window or its
    * tabbed pane.
    */
   private void removeTab()
   {
      PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame.getInstance();
      JTabbedPane tabbedPane = application == null ? null : application.getTabbedPane();
      if (tabbedPane != null){
        for (int i = 0; i < tabbedPane.getTabCount(); i++)
        {
          if (this.equals(tabbedPane.getComponentAt(i)))
          {
            // Found the tab
            tabbedPane.removeTabAt(i);
          }
        }
       }
   }

   private void setTabEnabled(boolean isEnabled){
      if (isEnabled){
         addTab();
      } else{
        removeTab();
      }
   }
}
