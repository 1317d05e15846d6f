/*
 * Supplies the planning stage's one validator: getInstance creates it lazily on first use and
 * returns the same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's planning stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleasePlanningValidator extends ReleaseBaseValidator {

	private static ReleasePlanningValidator validator = null;

	private ReleasePlanningValidator() {
	}

	public static ReleasePlanningValidator getInstance() {
		if (validator == null) {
			validator = new ReleasePlanningValidator();
		}
		return validator;
	}
}
