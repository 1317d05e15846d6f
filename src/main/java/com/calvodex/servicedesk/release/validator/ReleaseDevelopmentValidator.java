/*
 * Supplies the development stage's one validator: getInstance builds it on the first call and
 * returns the same object on every later call, because the constructor is private.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's development stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseDevelopmentValidator extends ReleaseBaseValidator {

	private static ReleaseDevelopmentValidator validator = null;

	private ReleaseDevelopmentValidator() {
	}

	public static ReleaseDevelopmentValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseDevelopmentValidator();
		}
		return validator;
	}
}
