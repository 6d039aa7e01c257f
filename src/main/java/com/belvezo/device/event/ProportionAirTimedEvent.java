/*
 * Models one numbered timed step for a device: a duration, a target pressure, a trigger code and
 * five two-valued settings. Each setting is a small enum whose toString gives a lowercase word and
 * whose parse method reads that word back regardless of case. One constructor takes the enums
 * directly and the other maps booleans onto them; every field stays mutable through setters. Range
 * checks come in two forms: validateValues checks a built instance and throws the checked
 * InvalidTimedEventException, while static validateTimedEventValues checks raw arguments and
 * throws IllegalArgumentException. Equality and hashing use all nine fields; ordering uses the
 * event number alone.
 */
package com.belvezo.device.event;

import com.belvezo.exception.InvalidTimedEventException;

import java.util.Objects;

/**
 * An event that is saved to a proportion air device.
 */
public class ProportionAirTimedEvent implements Comparable {
    /**
     * The word from toString is the same word parseRampSetting accepts, so a value written out as
     * text reads back as the same constant.
     */
    public enum RampSetting {
        NO {
            public String toString() {
                return "no";
            }
        },
        YES {
            public String toString() {
                return "yes";
            }
        };
        
        /**
         * Lowercases the input first, so "YES", "Yes" and "yes" all give YES. Any other word
         * throws IllegalArgumentException, and a null argument fails at toLowerCase with
         * NullPointerException.
         */
        public static RampSetting parseRampSetting(String s) {
            switch(s.toLowerCase()) {
                case "no":  return NO;
                case "yes": return YES;
                default:
                    throw new IllegalArgumentException("Invalid value for ramp setting");
            }
        }
    }
    
    public enum OutputSetting {
        OFF {
            public String toString() {
                return "off";
            }
        },
        ON {
            public String toString() {
                return "on";
            }
        };
        
        /**
         * Works like the ramp parser: "ON" or "on" gives ON, "off" gives OFF, and anything else
         * throws IllegalArgumentException.
         */
        public static OutputSetting parseOutputSetting(String s) {
            switch(s.toLowerCase()) {
                case "off": return OFF;
                case "on":  return ON;
                default:
                    throw new IllegalArgumentException("Invalid value for output setting");
            }
        }
    }
    
    public enum ValveSetting {
        DISABLED {
            public String toString() {
                return "disabled";
            }
        },
        ENABLED {
            public String toString() {
                return "enabled";
            }
        };
        
        /**
         * Accepts only the full words "enabled" and "disabled" in any case, matching what toString
         * writes.
         */
        public static ValveSetting parseValveSetting(String s) {
            switch(s.toLowerCase()) {
                case "disabled":  return DISABLED;
                case "enabled":   return ENABLED;
                default:
                    throw new IllegalArgumentException("Invalid value for valve setting");
            }
        }
    }
    
    public enum TestSetting {
        NO {
            public String toString() {
                return "no";
            }
        },
        YES {
            public String toString() {
                return "yes";
            }
        };
        
        /**
         * Same word set as RampSetting but a separate type, so a ramp value cannot be passed where
         * a test value is expected.
         */
        public static TestSetting parseTestSetting(String s) {
            switch(s.toLowerCase()) {
                case "no":  return NO;
                case "yes": return YES;
                default:
                    throw new IllegalArgumentException("Invalid value for test setting");
            }
        }
    }
    
    private int number;
    private int time;
    private double pressure;
    private int trigger;
    private RampSetting ramp;
    private OutputSetting output1;
    private OutputSetting output2;
    private ValveSetting valveOn;
    private TestSetting test;
    
    public ProportionAirTimedEvent(int number, int time, double pressure, int trigger, 
            RampSetting ramp, OutputSetting output1, OutputSetting output2, ValveSetting valveOn,
            TestSetting test) {
        this.number = number;
        this.time = time;
        this.pressure = pressure;
        this.trigger = trigger;
        this.ramp = ramp;
        this.output1 = output1;
        this.output2 = output2;
        this.valveOn = valveOn;
        this.test = test;
    }
    
    /**
     * Maps each flag onto its enum, with true giving YES, ON or ENABLED, then delegates to the
     * enum constructor. For example, (5, 30, 12.5, 0, true, false, true, false, false) stores ramp
     * YES, output1 OFF, output2 ON, valveOn DISABLED and test NO.
     */
    public ProportionAirTimedEvent(int number, int time, double pressure, int trigger,
        boolean ramp, boolean output1, boolean output2, boolean valveOn, boolean test) {
        this(number, time, pressure, trigger,
            ramp ? RampSetting.YES : RampSetting.NO,
            output1 ? OutputSetting.ON : OutputSetting.OFF,
            output2 ? OutputSetting.ON : OutputSetting.OFF,
            valveOn ? ValveSetting.ENABLED : ValveSetting.DISABLED,
            test ? TestSetting.YES : TestSetting.NO);
    }

    /**
     * @return the number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @param number the number to set
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * @return the time
     */
    public int getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * @return the pressure
     */
    public double getPressure() {
        return pressure;
    }

    /**
     * @param pressure the pressure to set
     */
    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    /**
     * @return the trigger
     */
    public int getTrigger() {
        return trigger;
    }

    /**
     * @param trigger the trigger to set
     */
    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    /**
     * @return the ramp
     */
    public RampSetting getRamp() {
        return ramp;
    }

    /**
     * @param ramp the ramp to set
     */
    public void setRamp(RampSetting ramp) {
        this.ramp = ramp;
    }

    /**
     * @return the output1
     */
    public OutputSetting getOutput1() {
        return output1;
    }

    /**
     * @param output1 the output1 to set
     */
    public void setOutput1(OutputSetting output1) {
        this.output1 = output1;
    }

    /**
     * @return the output2
     */
    public OutputSetting getOutput2() {
        return output2;
    }

    /**
     * @param output2 the output2 to set
     */
    public void setOutput2(OutputSetting output2) {
        this.output2 = output2;
    }

    /**
     * @return the valveOn
     */
    public ValveSetting getValveOn() {
        return valveOn;
    }

    /**
     * @param valveOn the valveOn to set
     */
    public void setValveOn(ValveSetting valveOn) {
        this.valveOn = valveOn;
    }

    /**
     * @return the test
     */
    public TestSetting getTest() {
        return test;
    }

    /**
     * @param test the test to set
     */
    public void setTest(TestSetting test) {
        this.test = test;
    }
    
    /**
     * Checks run in order and the first failure is thrown, so an event with number 0 and time 0
     * reports only "Invalid event number". Here time need only be positive, and the enum fields
     * are not examined.
     */
    public void validateValues() throws InvalidTimedEventException {
        if(getNumber() < 1 || getNumber() > 96)
            throw new InvalidTimedEventException(this, "Invalid event number");
        if(getTime() <= 0)
            throw new InvalidTimedEventException(this, "Invalid time");
        if(getPressure() < 0.0 || getPressure() > 100.0)
            throw new InvalidTimedEventException(this, "Invalid pressure");
        if(getTrigger() < 0 || getTrigger() > 3)
            throw new InvalidTimedEventException(this, "Invalid trigger");
    
    }
    
    /**
     * Lets a caller reject bad raw arguments before building an event. The boolean arguments are
     * accepted but not checked. Time must lie in 1..65000, so 65001 fails with "Invalid time",
     * while 65000 passes. Event number must lie in 1..96, pressure in 0.0..100.0 and trigger in
     * 0..3.
     */
    public static void validateTimedEventValues(int eventNumber, int time, double pressure,
        int trigger, boolean ramp, boolean output1, boolean output2, boolean valveOn,
        boolean test) throws IllegalArgumentException {
        
        if(eventNumber < 1 || eventNumber > 96)
            throw new IllegalArgumentException("Invalid event number");
        if(time <= 0 || time > 65000)
            throw new IllegalArgumentException("Invalid time");
        if(pressure < 0.0 || pressure > 100.0)
            throw new IllegalArgumentException("Invalid pressure");
        if(trigger < 0 || trigger > 3)
            throw new IllegalArgumentException("Invalid trigger");
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof ProportionAirTimedEvent) {
            ProportionAirTimedEvent that = (ProportionAirTimedEvent)o;
            
            // The enum fields compare by identity, which is sufficient because each constant is a
            // single instance. Pressure is compared with ==, so it must match exactly.
            return this.number == that.number &&
                   this.time == that.time &&
                   this.pressure == that.pressure &&
                   this.trigger == that.trigger &&
                   this.ramp == that.ramp &&
                   this.output1 == that.output1 &&
                   this.output2 == that.output2 &&
                   this.valveOn == that.valveOn &&
                   this.test == that.test;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Folds each field into a running total with multiplier 83, so the same fields in a
        // different order give a different hash. Because all fields are mutable, changing one
        // while the event is held in a hash-based collection changes its hash.
        int hash = 7;
        hash = 83 * hash + this.number;
        hash = 83 * hash + this.time;
        // Folds the 64-bit pattern of the double into 32 bits by XOR of its high and low halves,
        // the same rule Double.hashCode uses.
        hash = 83 * hash + (int) (Double.doubleToLongBits(this.pressure) ^ (Double.doubleToLongBits(this.pressure) >>> 32));
        hash = 83 * hash + this.trigger;
        // Objects.hashCode gives 0 for a null enum, so an event built with a null setting still
        // hashes.
        hash = 83 * hash + Objects.hashCode(this.ramp);
        hash = 83 * hash + Objects.hashCode(this.output1);
        hash = 83 * hash + Objects.hashCode(this.output2);
        hash = 83 * hash + Objects.hashCode(this.valveOn);
        hash = 83 * hash + Objects.hashCode(this.test);
        return hash;
    }
    
    @Override
    public int compareTo(Object o) {
        // Orders events by number alone, so events 3 and 10 give -7 and event 3 sorts first. Two
        // events with the same number compare as 0 even when equals is false. A non-timed-event
        // argument throws ClassCastException.
        return this.number - ((ProportionAirTimedEvent)o).number;
    }
}
