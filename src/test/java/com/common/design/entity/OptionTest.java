/*
 * Checks Option's constructor defaults and toggle. One argument gives enabled and unchecked, a
 * true second argument gives checked, and the three-argument form sets enabled, check and title.
 */
package com.common.design.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionTest {

    @Test
    public void checkToggleAndEnabledFollowTheConstructorRules() {
        Option plain = new Option("a");
        assertTrue(plain.isEnabled());
        assertFalse(plain.isCheck());
        assertTrue(new Option("b", true).isCheck());
        assertTrue(new Option("b", true).isEnabled());

        Option disabled = new Option(false, true, "c");
        assertFalse(disabled.isEnabled());
        assertEquals("c", disabled.getTitle());
        // Toggling ignores the enabled state.
        disabled.toggle();
        // The first toggle turns the constructor's true into false.
        assertFalse(disabled.isCheck());
        disabled.toggle();
        assertTrue(disabled.isCheck());
    }
}
