/*
 * Adds a componentName attribute to a channel; reads fall back to the factory's value when none is
 * stored.
 */
package com.brimevo.base;

public class WHComponentChannel extends WHConcreteChannel {

	
	public void setComponentName(String componentName) {
		takeStoredValueForKey(componentName, "componentName");
	}

	public String componentName() {
		return (String)inheritedValueForKey("componentName");
	}

}
