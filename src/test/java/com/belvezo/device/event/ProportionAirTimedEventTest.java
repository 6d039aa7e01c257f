/*
 * Checks the range limits on a timed event's number, time, pressure and trigger, how the setting
 * enums parse text, and that events sort by number under their natural ordering.
 */
package com.belvezo.device.event;

import com.belvezo.exception.InvalidTimedEventException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules every event must meet before it is sent, and the settings' text forms.
 */
class ProportionAirTimedEventTest {

    /**
     * Builds an event from the four checked values with the five flags fixed at false, false,
     * false, true, false, so each test varies only the number, time, pressure or trigger.
     */
    private static ProportionAirTimedEvent event(int number, int time, double pressure, int trigger) {
        return new ProportionAirTimedEvent(number, time, pressure, trigger, false, false, false, true, false);
    }

    @Test
    void valuesOutsideTheirRangesAreRefused() {
        // Both ends of each range pass: number 1 to 96, pressure 0.0 to 100.0, trigger 0 to 3, and
        // times 1 and 100000.
        assertDoesNotThrow(() -> event(1, 1, 0.0, 0).validateValues());
        assertDoesNotThrow(() -> event(96, 100000, 100.0, 3).validateValues());
        // Each bad event steps just past one bound and keeps the other values valid, so each
        // refusal comes from that one value.
        for (ProportionAirTimedEvent bad : List.of(event(0, 1, 0, 0), event(97, 1, 0, 0), event(1, 0, 0, 0),
                event(1, 1, -0.01, 0), event(1, 1, 100.01, 0), event(1, 1, 0, 4))) {
            InvalidTimedEventException ex = assertThrows(InvalidTimedEventException.class, bad::validateValues);
            // The exception carries the refused event, matched here with equals.
            assertEquals(bad, ex.getTimedEvent());
        }
        // Values read from a file also have a time limit.
        assertThrows(IllegalArgumentException.class,
                () -> ProportionAirTimedEvent.validateTimedEventValues(1, 65001, 0, 0, false, false, false, true, false));
        // Time 65001 is refused by this check even though validateValues takes 100000, and a
        // trigger of -1 is refused as well.
        assertThrows(IllegalArgumentException.class,
                () -> ProportionAirTimedEvent.validateTimedEventValues(1, 100, 0, -1, false, false, false, true, false));
    }

    @Test
    void settingsParseTheirOwnTextInAnyCase() {
        assertEquals(ProportionAirTimedEvent.RampSetting.YES, ProportionAirTimedEvent.RampSetting.parseRampSetting("YES"));
        // A setting's own toString text parses back to the same constant.
        assertEquals(ProportionAirTimedEvent.OutputSetting.ON,
                ProportionAirTimedEvent.OutputSetting.parseOutputSetting(ProportionAirTimedEvent.OutputSetting.ON.toString()));
        // Mixed case such as "Disabled" still parses.
        assertEquals(ProportionAirTimedEvent.ValveSetting.DISABLED, ProportionAirTimedEvent.ValveSetting.parseValveSetting("Disabled"));
        // Digits and boolean words such as "1" and "true" are not setting names and are refused.
        assertThrows(IllegalArgumentException.class, () -> ProportionAirTimedEvent.TestSetting.parseTestSetting("1"));
        assertThrows(IllegalArgumentException.class, () -> ProportionAirTimedEvent.OutputSetting.parseOutputSetting("true"));
    }

    @Test
    void eventsSortByNumber() {
        List<ProportionAirTimedEvent> events = new ArrayList<>(List.of(event(3, 1, 0, 0), event(1, 5, 0, 0), event(2, 1, 0, 0)));
        // sort(null) uses the natural ordering, so the events must be Comparable, and here they
        // order by number.
        events.sort(null);
        assertEquals(List.of(1, 2, 3), events.stream().map(ProportionAirTimedEvent::getNumber).toList());
        // The first event after sorting still has time 5, so whole events moved and not only their
        // numbers.
        assertEquals(event(1, 5, 0, 0), events.get(0));
    }
}
