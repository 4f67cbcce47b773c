package edu.sc.geography.dimension.hypertree;

import java.util.EventObject;

/**
 * Tells that the variables chosen in a chooser have changed; the chooser is the source and gives
 * the chosen variables.
 */
public class SubspaceChooserEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public SubspaceChooserEvent(Object source) {
		super(source);
	}
}
