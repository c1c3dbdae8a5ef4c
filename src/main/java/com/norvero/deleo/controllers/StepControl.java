/*
 * Holds the current editing step, shared across threads through a volatile field, and turns each
 * step change into a redraw request for the GL thread.
 */
package com.norvero.deleo.controllers;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.GraphicalHandler.RedrawMode;

/** The editor's current step; null until the start-up animation ends. */
public class StepControl {
    public static StepControl instance;

    public enum Step {SELECT, CUT_OUT, PLACE, REFINE, ADJUST, SAVE}

    public volatile Step curStep;

    public StepControl() {
        instance = this;
    }

    /**
     * Changes the step and asks for the matching redraw: SAVE when saving, MOVE_FROM_ the previous
     * step where the handler has that mode, otherwise ALL.
     */
    public void setStep(Step step) {
        RedrawMode mode = RedrawMode.ALL;
        // Matching by name: leaving CUT_OUT gives MOVE_FROM_CUT_OUT. Leaving ADJUST, or the first
        // call, whose text reads MOVE_FROM_null, keeps ALL.
        for (RedrawMode m : RedrawMode.values())
            if (m.name().equals("MOVE_FROM_" + curStep))
                mode = m;
        if (step == Step.SAVE)
            mode = RedrawMode.SAVE;
        // The step is set before the request, so the frame that serves it reads the new step.
        curStep = step;
        GraphicalHandler.instance.redraw(mode);
    }
}
