/*
 * Supplies the testing stage's one validator: getInstance creates it on the first call and returns
 * the same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's testing stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseTestingValidator extends ReleaseBaseValidator {

	private static ReleaseTestingValidator validator = null;

	private ReleaseTestingValidator() {
	}

	public static ReleaseTestingValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseTestingValidator();
		}
		return validator;
	}
}
