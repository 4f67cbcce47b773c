package edu.sc.geography.dimension.hypertree;

import java.util.EventListener;

/**
 * Listens to a variable (subspace) chooser.
 */
public interface SubspaceChooserListener extends EventListener {

	/**
	 * A chooser has built a new subspace of its own.
	 */
	void subspaceConstructed(SubspaceChooserEvent e);

	/**
	 * The user has picked or dropped a variable.
	 */
	void subspaceSelected(SubspaceChooserEvent e);
}
