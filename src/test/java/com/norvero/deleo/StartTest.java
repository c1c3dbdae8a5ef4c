/*
 * Checks that GLHost.start ends the start-up animation in SELECT with the select effect, eraser,
 * screen size and clear colour in place.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.effects.SelectStepEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startUpAnimationEndsInSelect() throws Exception {
        GLHost host = new GLHost();
        long begin = System.nanoTime();
        host.start();
        assertEquals(StepControl.Step.SELECT, StepControl.instance.curStep);
        // start sleeps 16 ms per frame in real time, so the elapsed time must cover
        // SelectStepEffect.START_UP_NANOS.
        assertEquals(true, System.nanoTime() - begin >= SelectStepEffect.START_UP_NANOS);
        assertSame(host.renderer.sse, GraphicalHandler.instance.effect(EName.SELECT_STEP));
        assertNotNull(host.renderer.te.ee);
        assertEquals(320, Utils.screenWidth);
        assertEquals(470, Utils.screenHeight);
        assertEquals(0x30 / 255f, host.renderer.clearColor.r, 1e-6);
    }
}
