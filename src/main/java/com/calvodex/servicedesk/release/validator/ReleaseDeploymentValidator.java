/*
 * Supplies the deployment stage's one validator: getInstance creates it lazily on the first call
 * and returns that same object afterwards, because the constructor is private.
 */
package com.calvodex.servicedesk.release.validator;

/**
 * Validator of the release's deployment stage: the mandatory and closure rule fields of the stage
 * are checked as {@link ReleaseBaseValidator} does; the stage has no checks of its own.
 */
public class ReleaseDeploymentValidator extends ReleaseBaseValidator {

	private static ReleaseDeploymentValidator validator = null;

	private ReleaseDeploymentValidator() {
	}

	public static ReleaseDeploymentValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseDeploymentValidator();
		}
		return validator;
	}
}
