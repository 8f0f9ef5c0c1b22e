package com.obleria.droidlfv2.binding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.droidlfv2.annotations.Binding;
import com.obleria.droidlfv2.annotations.Listener;
import com.obleria.droidlfv2.binding.converters.BooleanConverter;
import com.obleria.droidlfv2.binding.converters.CheckboxConverter;
import com.obleria.droidlfv2.binding.converters.Converter;
import com.obleria.droidlfv2.binding.converters.DataComboWidgetConverter;
import com.obleria.droidlfv2.binding.converters.DateConverter;
import com.obleria.droidlfv2.binding.converters.DateWidgetConverter;
import com.obleria.droidlfv2.binding.converters.DoubleConverter;
import com.obleria.droidlfv2.binding.converters.IntegerConverter;
import com.obleria.droidlfv2.binding.converters.RadioButtonConverter;
import com.obleria.droidlfv2.binding.converters.StringConverter;
import com.obleria.droidlfv2.binding.converters.TextViewConverter;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.widgets.DataComboWidget;
import com.obleria.droidlfv2.widgets.DateWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Binder {
	public final static String TAG = "BindingUtils";

	/**
	 * Placeholder for a list of converters For binding to and from their
	 * Widget/Model representations
	 * 
	 */
	private static final List<Converter> converters = new ArrayList<Converter>();

	// Alimentamos la lista de convertidores

	static {
		// Order matters. findConverter takes the first exact type match and then the first
		// assignable one, so earlier entries win for subclasses that have no converter of their
		// own.
		converters.add(new StringConverter(String.class));
		converters.add(new IntegerConverter(Integer.class));
		converters.add(new DoubleConverter(Double.class));
		converters.add(new DateConverter(Date.class));
		converters.add(new BooleanConverter(Boolean.class));
		converters.add(new TextViewConverter(TextView.class));
		converters.add(new DateWidgetConverter(DateWidget.class));
		converters.add(new DataComboWidgetConverter(DataComboWidget.class));
		converters.add(new RadioButtonConverter(RadioButton.class));
		converters.add(new CheckboxConverter(CheckBox.class));
	}

	/**
	 * Adds a converter to the converter's repository.
	 */
	public static void addConverter(Converter converter) {
		// The converter is appended last. It is found for its exact type only if no earlier
		// converter has that same type, and earlier entries win the assignable pass.
		converters.add(converter);
	}

	/**
	 * Finds the components in an activity and binds them to the instance
	 * variables of the activity Given an activity, this method finds all the
	 * components based on their name an declared field name from the layout of
	 * the activity.
	 * 
	 * @param activity
	 *            The activity being searched for views of interest
	 * 
	 */
	public static void findComponents(Activity activity) {
		findComponents(activity, activity);
	}

	/**
	 * Finds the components in an Appcompat activity and binds them to the instance
	 * variables of the activity Given an activity, this method finds all the
	 * components based on their name an declared field name from the layout of
	 * the activity.
	 *
	 * @param activity
	 *            The activity being searched for views of interest
	 *
	 */
	public static void findComponents(AppCompatActivity activity) {
		findComponents(activity, activity);
	}

	/**
	 * Finds the components in a dialog and binds them to the instance variables
	 * of the dialog. Given a dialog, this method finds all the components based
	 * on their name an declared field name from the layout of the dialog.
	 * 
	 * @param dialog
	 *            The dialog that is being searched for views of interest.
	 */
	public static void findComponents(Dialog dialog) {
		Context context = dialog.getContext();
		findComponents(dialog, context);
	}

	/**
	 * Only fields declared on the handler's own class are scanned, not inherited ones. A View
	 * field is filled when an id with the same name exists in the app package. Assignment failures
	 * are ignored and leave the field unchanged.
	 */
	private static void findComponents(Object handler, Context context) {
		Field[] mFields = handler.getClass().getDeclaredFields();
		for (int i = 0; i < mFields.length; i++) {
			Class fieldClass = mFields[i].getType();

			// verificar si es view o descendiente, si no esta vacio trabaja
			if (View.class.isAssignableFrom(fieldClass)) {
				View result = findViewByIdString(handler, mFields[i].getName());
				if (result != null) {
					// y si lo encontro, que se le pida accesarlo y se le asigna
					// automaticamente
					try {
						mFields[i].setAccessible(true);
						mFields[i].set(handler, result);
					} catch (Exception e) {
					}
				}
			}

		}
	}

	/**
	 * Searches under root, which suits fragments and inflated layouts. The handler must still be
	 * an Activity, Dialog or Fragment, because the id is resolved through its context.
	 */
	public static void findComponents(Object handler, View root) {
		Field[] mFields = handler.getClass().getDeclaredFields();
		for (int i = 0; i < mFields.length; i++) {
			Class fieldClass = mFields[i].getType();

			// verificar si es view o descendiente, si no esta vacio trabaja
			if (View.class.isAssignableFrom(fieldClass)) {
				View result = findViewByIdString(handler, mFields[i].getName(),
						root);
				if (result != null) {
					// y si lo encontro, que se le pida accesarlo y se le asigna
					// automaticamente
					try {
						mFields[i].setAccessible(true);
						mFields[i].set(handler, result);
					} catch (Exception e) {
					}
				}
			}

		}
	}

	/**
	 * Environment independant equivalent of Activity#findViewById. Supports
	 * activities or dialogs.
	 */
	private static View findViewByIdString(Object handler, String idString) {
		Context context = getContext(handler);
		int id = context.getResources().getIdentifier(idString, "id",
				context.getPackageName());
		// getIdentifier returns 0 when no id resource has that name.
		if (id == 0) {
			return null;
		}
		// findView only handles Activity and Dialog, so other handlers get null here.
		return findView(handler, id);
	}

	private static View findViewByIdString(Object handler, String idString,
			View root) {
		Context context = getContext(handler);
		int id = context.getResources().getIdentifier(idString, "id",
				context.getPackageName());
		if (id == 0) {
			return null;
		}
		return root.findViewById(id);
	}

	/***
	 * Finds the working context for the handler.
	 */
	private static Context getContext(Object handler) {
		if (handler instanceof Activity) {
			return (Context) handler;
		} else if (handler instanceof Dialog) {
			return ((Dialog) handler).getContext();
		} else if (handler instanceof Fragment) {
			// For a fragment, the context may be null while it is not attached.
			return ((Fragment) handler).getContext();
		} else {
			return null;
		}
	}

	/**
	 * Attaches events signals to the corresponding handlers defined with
	 * ${component}$on${signal} naming convention.
	 */
	public static void registerListeners(final Object handler, View root) {
		// Any other handler type is skipped without any error.
		if (! (handler instanceof Activity ||
				handler instanceof Dialog ||
				handler instanceof Fragment)
			) return;

		// getMethods lists public methods only, including inherited ones, so handler methods must
		// be public.
		Method[] methods = handler.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			final String methodName = methods[i].getName();
			// For example, "saveButton$onClick" gives the component "saveButton" and the signal
			// "onClick". The view id must carry the component name.
			int indx = methodName.indexOf("$on");
			if (indx != -1) {
				String componentName = methodName.substring(0, indx);
				String signalName = methodName.substring(indx + 1);

				View view = null;
				if (root != null) {
					view = findViewByIdString(handler, componentName, root);
				} else {
					// Without a root, the lookup goes through the handler's own window, which
					// works only for Activity and Dialog.
					view = findViewByIdString(handler, componentName);
				}
				if (view == null)
					continue;

				Class listenerType = null;

				// An @Listener annotation takes precedence over name-based inference.
				Listener annotation = methods[i].getAnnotation(Listener.class);
				if (annotation != null)
					listenerType = annotation.value();
				else
					listenerType = findListener(view.getClass(), signalName);

				if (listenerType == null)
					continue;

				// The checks run in this order, so DataComboWidget's listener is tried before
				// AdapterView's.
				if (View.OnClickListener.class.isAssignableFrom(listenerType)) {
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Click handlers take no argument. A null parameter class goes
							// straight to the no-argument lookup.
							invokeMethod(handler, methodName, null, null);
						}
					};
					view.setOnClickListener(listener);
				} else if (DataComboWidget.OnItemSelectedListener.class
						.isAssignableFrom(listenerType)) {
					DataComboWidget.OnItemSelectedListener listener = new DataComboWidget.OnItemSelectedListener() {
						@Override
						public void onItemSelected(DataComboWidget combo,
								SimpleEntity item) {
							invokeMethod(handler, methodName, item,
									SimpleEntity.class);
						}

					};
					((DataComboWidget) view).setOnItemSelectedListener(listener);
				} else if (AdapterView.OnItemSelectedListener.class
						.isAssignableFrom(listenerType)) {
					AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// The position is passed as an Integer. getMethod matches exact
							// parameter classes, so a handler declared with an int parameter is
							// not found, and the call falls back to a no-argument method.
							invokeMethod(handler, methodName, arg2, Integer.class);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}

					};
					((AdapterView<?>) view).setOnItemSelectedListener(listener);
				} else if (RadioGroup.OnCheckedChangeListener.class
						.isAssignableFrom(listenerType)) {
					RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							invokeMethod(handler, methodName, checkedId,
									Integer.class);
						}
					};
					((RadioGroup) view).setOnCheckedChangeListener(listener);

				}
			}
		}
	}

	/**
	 * Given a widget type and an event, returns the corresponding listener
	 * interface class or null if not found
	 */
	private static Class findListener(Class viewClass, String signalName) {
		// The signal name is compared ignoring case and must also suit the view's class. "onClick"
		// fits any View.
		if ("onClick".equalsIgnoreCase(signalName)
				&& View.class.isAssignableFrom(viewClass))
			return View.OnClickListener.class;
		else if ("onItemSelected".equalsIgnoreCase(signalName)
				&& DataComboWidget.class.isAssignableFrom(viewClass))
			return DataComboWidget.OnItemSelectedListener.class;
		else if ("onItemSelected".equalsIgnoreCase(signalName)
				&& Spinner.class.isAssignableFrom(viewClass))
			return AdapterView.OnItemSelectedListener.class;
		else if ("onCheckedChange".equalsIgnoreCase(signalName)
				&& RadioGroup.class.isAssignableFrom(viewClass))
			return RadioGroup.OnCheckedChangeListener.class;
		else
			return null;
	}

	/**
	 * Two way binding for the data model. It uses a converter for obtaining a
	 * proper UI representation of the class and it then traverses the model
	 * using the binding expression stated in the annotation value.
	 */
	public static void bindToModel(Object model) {
		// For each @Binding field, the field's value is turned into a string by its type's
		// converter, parsed by the converter for the property's type, and stored at the binding
		// path. Failures are logged per field and the loop continues.
		Field[] mFields = model.getClass().getDeclaredFields();
		for (int i = 0; i < mFields.length; i++) {
			Binding bindingAnnotation = mFields[i]
					.getAnnotation(Binding.class);
			if (bindingAnnotation != null) {
				String propertyPath = bindingAnnotation.value();
				try {
					mFields[i].setAccessible(true);
					Object value = mFields[i].get(model);
					String stringValue = findConverter(mFields[i].getType())
							.convertToString(value);
					Object property = findConverter(
							getField(model, propertyPath).getType())
							.convertFromString(stringValue);
					setProperty(model, propertyPath, property);

				} catch (Exception e) {
					Log.e(TAG, "Unable to bind field to Model: "
							+ mFields[i].getName());
				}
			}
		}

	}

	/**
	 * Exact type first, then the first assignable converter in list order. Returns null when none
	 * fits, which the callers' catch turns into a logged failure.
	 */
	private static Converter findConverter(Class clazz) {
		for (Converter c : converters) {
			if (c.getType().equals(clazz))
				return c;
		}

		for (Converter c : converters) {
			if (c.getType().isAssignableFrom(clazz))
				return c;
		}

		return null;
	}

	public static void bindToUI(Object model) {
		Field[] mFields = model.getClass().getDeclaredFields();
		for (int i = 0; i < mFields.length; i++) {
			Binding bindingAnnotation = mFields[i]
					.getAnnotation(Binding.class);
			if (bindingAnnotation != null) {
				String propertyPath = bindingAnnotation.value();
				try {
					mFields[i].setAccessible(true);

					// val property = model.property
					Object property = getProperty(model, propertyPath);

					// val propertyAsString =
					// converters.get(propertyType).convertToString(property)
					String propertyAsString = findConverter(
							getField(model, propertyPath).getType())
							.convertToString(property);

					// converters.get(viewType).setFromString(view,
					// propertyAsString)
					findConverter(mFields[i].getType()).setFromString(
							mFields[i].get(model), propertyAsString);

				} catch (Exception e) {
					Log.e(TAG, "Unable to bind field to UI: "
							+ mFields[i].getName());
				}
			}
		}

	}

	/**
	 * A path segment that cannot be read is skipped and the previous object is kept. A null along
	 * the way yields null.
	 */
	private static Object getProperty(Object model, String bindingExpression) {
		Object result = model;

		String[] parts = bindingExpression.split("[.]");
		for (int j = 0; j < parts.length; j++) {
			try {
				Field field = result.getClass()
						.getDeclaredField(parts[j]);
				field.setAccessible(true);
				result = field.get(result);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Walks the declared field types rather than the runtime values. For example, "address.street"
	 * returns the street field of address's declared type. A missing segment leaves the class
	 * unchanged for the next one.
	 */
	private static Field getField(Object model, String bindingExpression) {
		Field result = null;
		Class resultClass = model.getClass();

		String[] parts = bindingExpression.split("[.]");
		for (int j = 0; j < parts.length; j++) {
			try {
				result = resultClass.getDeclaredField(parts[j]);
				try {
					resultClass = result.getType();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Sets the value of a property specified using a binding expression (such
	 * as address.street.street1).
	 * 
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	private static void setProperty(Object model, String bindingExpression,
			Object value) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			InstantiationException {
		Object result = model;

		String[] parts = bindingExpression.split("[.]");
		// Missing intermediate objects are created so a path like address.street.street1 can be
		// written into a fresh model. Every intermediate type needs an accessible no-argument
		// constructor, or InstantiationException propagates to the caller.
		for (int i = 0; i < parts.length - 1; i++) {
			Field field = result.getClass()
					.getDeclaredField(parts[i]);
			field.setAccessible(true);

			Object oTemp = field.get(result);
			if (oTemp == null) {
				oTemp = field.getType().newInstance();
				field.set(result, oTemp);
			}
			result = oTemp;
		}

		Field field = result.getClass().getDeclaredField(
				parts[parts.length - 1]);
		field.setAccessible(true);
		field.set(result, value);
	}

	private static View findView(Object handler, int id) {
		if (handler instanceof Activity) {
			return ((Activity) handler).findViewById(id);
		} else if (handler instanceof Dialog) {
			return ((Dialog) handler).findViewById(id);
		}
		return null;
	}

	/**
	 * Attempts to invoke a method in a given object by its name.
	 * 
	 * @param handler
	 *            The object which method is to be invoked.
	 * @param name
	 *            The name of the method to invoke
	 * @param parameter
	 *            A parameter for the method to be invoked (if any). NULL can be
	 *            passed to invoke methods with no parameters.
	 * @param parameterClass
	 *            The parameter class for the method.
	 */
	public static void invokeMethod(Object handler, String name,
			Object parameter, Class parameterClass) {
		Method method = null;
		boolean hasParameter = true;

		// Tries the one-parameter overload first, then falls back to a no-argument method, so a
		// handler may ignore the event value.
		try {
			if (parameterClass != null) {
				method = handler.getClass().getMethod(name, parameterClass);
			}
		} catch (Exception e) {
		}

		if (method == null) {
			hasParameter = false;
			try {
				method = handler.getClass().getMethod(name);
			} catch (Exception e) {
			}
		}

		if (method == null) {
			Log.e(TAG, "Method " + name + " not found!");
		}

		try {

			// When neither method exists, method is null and the invoke throws
			// NullPointerException, which is caught and logged below.
			if (hasParameter) {
				method.invoke(handler, parameter);
			} else {
				method.invoke(handler);
			}

		} catch (IllegalAccessException iae) {
			Log.e(TAG, iae.getMessage());
		} catch (NullPointerException npe) {
			Log.e(TAG, npe.getMessage());
		} catch (Exception e) {
			// For an InvocationTargetException, getCause holds the exception thrown inside the
			// handler.
			Log.e(TAG, "Jordan, " + e.getCause().toString());
		}
	}
}
