/*
 * Supplies the uat stage's one validator: getInstance creates it on the first call and returns the
 * same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's uat stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseUATValidator extends ReleaseBaseValidator {

	private static ReleaseUATValidator validator = null;

	private ReleaseUATValidator() {
	}

	public static ReleaseUATValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseUATValidator();
		}
		return validator;
	}
}
