/*
 * Base parameterizer that answers false to useBatch and leaves parameterize to subclasses.
 */
package com.norbevia.mobile.database;

public abstract class DefaultPreparedStatementParameterizer implements IPreparedStatementParameterizer {

	@Override
	public boolean useBatch() {
		return false;
	}
}
