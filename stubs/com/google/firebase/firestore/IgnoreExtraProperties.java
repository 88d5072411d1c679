/*
 * Stand-in for com.google.firebase:firebase-firestore (not served): IgnoreExtraProperties, lets the
 * class mapper skip document fields that have no property on the class without logging a warning.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
