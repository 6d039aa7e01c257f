/*
 * Stores two string settings, the CSV path under key csvpath and the leak test device name under
 * key leaktestdevice, in p-air.properties in the user's home directory. Every call goes back to
 * the file: getPropertiesFile finds it and creates it empty if absent, getters load it and read
 * one key, and setters load all keys, change one and write them all back. I/O failures are logged
 * at INFO or SEVERE instead of thrown, so a getter whose read fails returns null.
 */
package com.belvezo;

import com.belvezo.device.event.ProportionAirTimedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Properties {
    
    /**
     * The File is returned even when creation fails; a caller's FileInputStream then throws
     * FileNotFoundException, an IOException that the callers log.
     */
    private static File getPropertiesFile() {
        Path path = FileSystems.getDefault().getPath(System.getProperty("user.home"), "p-air.properties");
        File file = path.toFile();
        
        try {
            if(!file.exists()) {
                // An empty file loads as an empty Properties, so the getters then return null.
                file.createNewFile();
            }
        } catch (UnsupportedOperationException uoe) {
            // File creation not supported; the file is returned as is.
        } catch (IOException ex) {
            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to create properties file: {0}", path.toString());
        }
        
        return file;
    }
    
    public static String getDefaultPath () {
        String defaultPathString = null;
        java.util.Properties prop = new java.util.Properties();
        File file = getPropertiesFile();
        
        InputStream input = null;

    	try {
    		input = new FileInputStream(file);
    		prop.load(input);
                
    		// getProperty gives null for an absent key, the same result as a failed read.
    		defaultPathString = prop.getProperty("csvpath");

    	} catch (IOException ex) {
            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to read from properties file: {0}", file.getPath());
        } finally {
    		// input stays null when opening the file failed, leaving nothing to close.
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException ex) {
                            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.SEVERE, null, ex);
                        }
    		}
    	}
        
        return defaultPathString;
    }
    
    public static void setDefaultPath(String defaultPath) {
        File file = getPropertiesFile();
        java.util.Properties prop = new java.util.Properties();
        OutputStream output = null;
        
        // Keep the other stored settings when rewriting the file.
        try (InputStream input = new FileInputStream(file)) {
            // If this read fails the properties start empty, and the store below writes only
            // csvpath.
            prop.load(input);
        } catch (IOException ex) {
            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to read from properties file: {0}", file.getPath());
        }
        
        try {
            // Opening a FileOutputStream truncates the file, so the load above has to finish
            // first.
            output = new FileOutputStream(file);
    		// A null defaultPath makes setProperty throw NullPointerException, which is not an
    		// IOException and reaches the caller.
    		prop.setProperty("csvpath", defaultPath);
    		// With a null comment, store writes only its timestamp line before the key-value
    		// entries.
    		prop.store(output, null);
        } catch (IOException ex) {
    		Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to write to properties file: {0}", file.getPath());
    	} finally {
    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException ex) {
    				Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.SEVERE, null, ex);
                        }
    		}
    	}
    }
    
    public static String getLeakTestDeviceName() {
        String deviceName = null;
        java.util.Properties prop = new java.util.Properties();
        File file = getPropertiesFile();
        
        InputStream input = null;

    	try {
    		input = new FileInputStream(file);
    		prop.load(input);
                
    		// Same load and lookup as getDefaultPath for key leaktestdevice: null when unset or
    		// unreadable.
    		deviceName = prop.getProperty("leaktestdevice");

    	} catch (IOException ex) {
            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to read from properties file: {0}", file.getPath());
        } finally {
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException ex) {
                            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.SEVERE, null, ex);
                        }
    		}
    	}
        
        return deviceName;
    }
    
    public static void setLeakTestDeviceName (String name) {
        File file = getPropertiesFile();
        java.util.Properties prop = new java.util.Properties();
        OutputStream output = null;
        
        // Keep the other stored settings when rewriting the file.
        try (InputStream input = new FileInputStream(file)) {
            prop.load(input);
        } catch (IOException ex) {
            Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to read from properties file: {0}", file.getPath());
        }
        
        try {
            output = new FileOutputStream(file);
    		// Same order as setDefaultPath, with the load finished before this stream truncated
    		// the file; a null name throws NullPointerException here.
    		prop.setProperty("leaktestdevice", name);
    		prop.store(output, null);
        } catch (IOException ex) {
    		Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.INFO, "Unable to write to properties file: {0}", file.getPath());
    	} finally {
    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException ex) {
    				Logger.getLogger(ProportionAirTimedEvent.class.getName()).log(Level.SEVERE, null, ex);
                        }
    		}
    	}
    }
    
}
