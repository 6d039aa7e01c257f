package com.belvezo.gui.leaktest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One leak test profile: title, halt flag, test pressure and CSV file name. Profiles are stored
 * one per line in leaktests.properties in toString's format. Equality compares titles only.
 */
public class LeakTestProfile {

    private String title;
    private boolean haltOnFailure;
    private String fileName;
    private double testPressure;

    public LeakTestProfile() {
        this(null, true, 0, null);
    }

    public LeakTestProfile(String title, boolean haltOnFailure, double testPressure, String fileName) {
        this.title = title;
        this.haltOnFailure = haltOnFailure;
        this.testPressure = testPressure;
        this.fileName = fileName;
    }

    /**
     * Parses the toString format, e.g. "Valve A:true:12.5:Valve A.csv". Every ':' splits and empty
     * tokens are dropped, so a colon in a field shifts the fields. Fewer than four tokens throws
     * NoSuchElementException.
     */
    public LeakTestProfile(String propertyString) {
        StringTokenizer tokenizer = new StringTokenizer(propertyString, ":");
        title = tokenizer.nextToken();
        // Any value other than "true" (ignoring case) reads as false.
        haltOnFailure = Boolean.parseBoolean(tokenizer.nextToken());
        testPressure = Double.parseDouble(tokenizer.nextToken());
        fileName = tokenizer.nextToken();
    }

    public LeakTestProfile(LeakTestProfile profile) {
        this(profile.getTitle(), profile.getHaltOnFailure(), profile.getTestPressure(), profile.getFileName());
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the haltOnFailure
     */
    public boolean getHaltOnFailure() {
        return haltOnFailure;
    }

    /**
     * @param haltOnFailure the haltOnFailure to set
     */
    public void setHaltOnFailure(boolean haltOnFailure) {
        this.haltOnFailure = haltOnFailure;
    }
    
    /**
     * @return the testPressure
     */
    public double getTestPressure() {
        return testPressure;
    }

    /**
     * @param testPressure the testPressure to set
     */
    public void setTestPressure(double testPressure) {
        this.testPressure = testPressure;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Field order must match the parsing constructor.
        return title + ":" + haltOnFailure + ":" + testPressure + ":" + fileName;
    }

    public static ArrayList<LeakTestProfile> getLeakTestProfiles() {

        BufferedReader profilesReader;
        try {
            File profileFile = new File("leaktests.properties");
            if(!profileFile.exists()) {
                // Created empty on first run, so the result is an empty list rather than null.
                profileFile.createNewFile();
            }
            profilesReader = new BufferedReader(new FileReader("leaktests.properties"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
            // Returns null when the file cannot be created or opened.
            return null;
        } catch (IOException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        ArrayList<LeakTestProfile> leakTestProfiles = new ArrayList<>();
        String profileProperties = null;
        do {
            try {
                profileProperties = profilesReader.readLine();
            } catch (IOException ex) {
                Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (profileProperties != null) {
                leakTestProfiles.add(new LeakTestProfile(profileProperties));
            } else {
                break;
            }
        } while (true);
        try {
            profilesReader.close();
        } catch (IOException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
        }

        return leakTestProfiles;
    }

    /**
     * This adds a LeakTestProfile. If standardProfile is null, a new profile
     * file with only the column titles is created; otherwise the given file is
     * copied.
     *
     * @param title title associated with the created LeakTestProfile
     * @param haltOnFailure whether the test halts on a failure
     * @param testPressure the test pressure of the profile
     * @param standardProfile If an existing profile is provided, it is copied
     * from.
     * @return the LeakTestProfile created
     * @throws java.io.IOException If the files cannot be written, or the title contains ':' or is
     * already used by a profile or its file
     */
    public static LeakTestProfile addLeakTestProfile(String title, boolean haltOnFailure, double testPressure, File standardProfile) throws IOException {

        //copy over the file
        File localProfileFile = new File(title + ".csv");
        // ':' separates the fields of leaktests.properties, and a file in use keeps its events.
        if (title.contains(":")) {
            throw new IOException("A profile name cannot contain ':'.");
        }
        ArrayList<LeakTestProfile> profiles = getLeakTestProfiles();
        if (profiles.contains(new LeakTestProfile(title, haltOnFailure, testPressure, null)) || localProfileFile.exists()) {
            throw new IOException("The profile " + title + " or its file " + localProfileFile.getName() + " already exists.");
        }
        if (standardProfile == null) {
            localProfileFile.createNewFile();
            try (PrintWriter printer = new PrintWriter(new FileOutputStream(localProfileFile))) {

                //print out the default column titles
                printer.println("Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test");
                printer.flush();
            }
        } else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(localProfileFile)) {
                Files.copy(FileSystems.getDefault().getPath(standardProfile.getAbsolutePath()), fileOutputStream);
            }
        }
        // Only the bare file name is stored, so it resolves against the working directory.
        LeakTestProfile profile = new LeakTestProfile(title, haltOnFailure, testPressure, localProfileFile.getName());

        // Appended at the end, and the whole list is rewritten.
        profiles.add(profile);
        writeLeakTestProfiles(profiles);

        return profile;
    }

    public static void removeLeakTestProfile(LeakTestProfile profile) {
        try {
            ArrayList<LeakTestProfile> profiles = getLeakTestProfiles();
            // Removes the first entry with the same title.
            profiles.remove(profile);
            // A file that is already missing does not keep the profile listed.
            Files.deleteIfExists(FileSystems.getDefault().getPath(profile.fileName));
            writeLeakTestProfiles(profiles);
        } catch (IOException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * This replaces originalProfile with newProfile.
     */
    public static void replaceLeakTestProfile(LeakTestProfile originalProfile, LeakTestProfile newProfile) {
        try {
            ArrayList<LeakTestProfile> profiles = getLeakTestProfiles();
            // Matched by title. If it is not found, indexOf gives -1 and set throws. The exception
            // is logged and the file is left unchanged.
            profiles.set(profiles.indexOf(originalProfile), newProfile);
            writeLeakTestProfiles(profiles);
        } catch (Exception ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void writeLeakTestProfiles(ArrayList<LeakTestProfile> profiles) {

        try {
            // Not appending, so the file is truncated and the whole list rewritten on each call.
            try (PrintWriter profilesWriter = new PrintWriter(new FileWriter("leaktests.properties"), false)) {
                for (LeakTestProfile profile : profiles) {
                    profilesWriter.println(profile);
                }
                profilesWriter.flush();
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(LeakTestProfile.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof LeakTestProfile) {
            LeakTestProfile that = (LeakTestProfile) o;
            // Titles only. A null title on this side throws NullPointerException.
            return this.getTitle().equals(that.getTitle());
        } else {
            return false;
        }
    }
}
