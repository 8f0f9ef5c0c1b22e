package com.obleria.droidlfv2.binding;

/**
 * A screen whose @Binding fields can be copied to the model and back.
 */
public interface BindableActivity {

	/** Copies the views' values into the model. */
	void bindToModel();

	/** Shows the model's values in the views. */
	void bindToUI();
}
