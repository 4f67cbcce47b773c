package edu.sc.geography.regionalization.tgisui;

/**
 * A FinishListener can receive a FinishEvent.
 */
public class FinishListener {
    /**
     * Does nothing by default; a subclass overrides it to handle the FinishEvent.
     */
    public void RedcapFinished(FinishEvent e) {
    }
}
