/*
 * Supplies the close stage's one validator: getInstance creates it on first use and returns the
 * same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's close stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseCloseValidator extends ReleaseBaseValidator {

	private static ReleaseCloseValidator validator = null;

	private ReleaseCloseValidator() {
	}

	public static ReleaseCloseValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseCloseValidator();
		}
		return validator;
	}
}
