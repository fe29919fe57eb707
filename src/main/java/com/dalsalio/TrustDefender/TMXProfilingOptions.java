/*
 * Carries one profile's custom attributes, which send copies into a JSON array. Without a setter
 * call the list is empty, so the profile sends an empty array.
 */
package com.dalsalio.TrustDefender;

import java.util.Collections;
import java.util.List;

/** The options of one profile: custom attributes sent along with it. */
public class TMXProfilingOptions {
    List<?> customAttributes = Collections.emptyList();

    public TMXProfilingOptions setCustomAttributes(List<?> customAttributes) {
        this.customAttributes = customAttributes;
        return this;
    }
}
