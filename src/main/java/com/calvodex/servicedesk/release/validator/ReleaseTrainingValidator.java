/*
 * Supplies the training stage's one validator: getInstance creates it lazily on first use and
 * returns the same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's training stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseTrainingValidator extends ReleaseBaseValidator {

	private static ReleaseTrainingValidator validator = null;

	private ReleaseTrainingValidator() {
	}

	public static ReleaseTrainingValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseTrainingValidator();
		}
		return validator;
	}
}
