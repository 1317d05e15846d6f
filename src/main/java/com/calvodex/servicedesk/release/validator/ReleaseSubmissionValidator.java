package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's submission stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseSubmissionValidator extends ReleaseBaseValidator {

	private static ReleaseSubmissionValidator validator = null;

	private ReleaseSubmissionValidator() {
	}

	public static ReleaseSubmissionValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseSubmissionValidator();
		}
		return validator;
	}
}
