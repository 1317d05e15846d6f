/*
 * Supplies the review stage's one validator: getInstance creates it on the first call and returns
 * the same object afterwards, and the private constructor permits no other.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's review stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseReviewValidator extends ReleaseBaseValidator {

	private static ReleaseReviewValidator validator = null;

	private ReleaseReviewValidator() {
	}

	public static ReleaseReviewValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseReviewValidator();
		}
		return validator;
	}
}
