package com.obleria.droidlfv2.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the listener interface for a "component$onSignal" handler method, instead of letting Binder
 * infer it from the view class and the signal name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Listener {
	Class<?> value();
}
