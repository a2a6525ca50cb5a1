package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the View portion of the search form view. Parses form JSON, renders
 * it and provides methods to get access to view data.
 */
public class SearchFormView extends ScrollView implements TextWatcher {
	/**
	 * Outcome of building the form: none on success, json for malformed or incomplete form JSON,
	 * connection when the build hit a NullPointerException.
	 */
	public enum ParseError {
		none, connection, json
	}

	private String title; // title of the form
	private Button clearB;
	private Button submit;
	/**
	 * Order matters: getSearchData emits names and values in this order, and paramNameMap stores
	 * positions in it, with hidden parameters first and then inputs in document order.
	 */
	private ArrayList<SearchInputWrapper> inputs; // all search input views
	private ArrayList<SearchInputWrapper> requiredInputs; // required input views
	private HashMap<String, Integer> paramNameMap; // map of parameter names to
													// index in inputs Array
	private int formPage; // page in ViewFlipper
	private ParseError exception;
	/**
	 * Parameter of the first FormElement built; stays null if the form has none, and may be an
	 * empty string if that element has no parameter.
	 */
	private String mainTextFieldParamName;

	public SearchFormView(Context context) {
		super(context);
		title = "";
		inputs = new ArrayList<SearchInputWrapper>();
		requiredInputs = new ArrayList<SearchInputWrapper>();
		paramNameMap = new HashMap<String, Integer>();
		exception = ParseError.none;
		mainTextFieldParamName = null;
	}

	/**
	 * Renders Form JSON in given context
	 * 
	 * @param activity
	 * @param jsonString
	 * @param searchClickHandler
	 * @param index
	 */
	public SearchFormView(final UBActivity activity, String jsonString,
			Handler searchClickHandler, int index) {
		super(activity);
		this.title = "";
		inputs = new ArrayList<SearchInputWrapper>();
		this.requiredInputs = new ArrayList<SearchInputWrapper>();
		this.paramNameMap = new HashMap<String, Integer>();
		this.exception = ParseError.none;
		this.mainTextFieldParamName = null;
		final LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.addView(mainLayout, lp);
		this.formPage = index;
		LayoutInflater li = activity.getLayoutInflater();
		// Any JSONException or NullPointerException from here on stops the build: the error is
		// recorded and the constructor returns, so the submit button, touch listener and
		// reset-button update below are not set up.
		try {

			JSONObject medlineForm = new JSONObject(jsonString);
			// get "title" - the form's title
			this.title = medlineForm.getString("title");

			// create rl with heading TV (with form title)
			RelativeLayout headingRL = (RelativeLayout) li.inflate(
					R.layout.medline_search_form_heading_rl, null);
			TextView tvt = (TextView) headingRL.findViewById(R.id.tv);
			tvt.setText(title);
			mainLayout.addView(headingRL);
			this.clearB = headingRL.findViewById(R.id.clear_b);
			this.clearB.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					clearForm();

				}
			});

			// create hidden parameter inputs
			JSONObject params = medlineForm.getJSONObject("parameters");
			@SuppressWarnings("unchecked")
			Iterator<String> iter = params.keys();
			// iterate through JSON keys
			while (iter.hasNext()) {
				// get key
				String k = iter.next();
				// get param name from param object
				String val = (String) params.get(k);

				// add postion in array to name map
				this.paramNameMap.put(k, this.inputs.size());

				// create hidden Wrapper
				this.inputs.add(new HiddenInputWrapper(k, val));
			}

			// get inner formElements
			JSONArray elements = medlineForm.getJSONArray("formSections");
			// for each element in JSON
			for (int i = 0; i < elements.length(); i++) {
				// get object
				JSONObject jso = (JSONObject) elements.getJSONObject(i);
				// add view inner onto main layout
				View child = buildView(activity, jso);
				if (child != null) {
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mainLayout.addView(child, vlp);
				}

			}

		} catch (JSONException e) {
			this.exception = ParseError.json;
			e.printStackTrace();
			return;

		} catch (NullPointerException npe) {
			// A null form string surfaces here, so it is reported as a connection problem rather
			// than a parse error.
			this.exception = ParseError.connection;
			npe.printStackTrace();
			return;
		}

		// add button
		RelativeLayout submitFL = (RelativeLayout) li.inflate(
				R.layout.medl_button_fl, null);
		submit = submitFL.findViewById(R.id.b);
		// Runs once before anything is typed, so a form with empty required fields starts with
		// submit disabled and grey.
		checkRequired();
		submit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// hide field that has focus
				InputMethodManager imm = (InputMethodManager) (activity
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// The handler receives a SearchData snapshot in msg.obj and decides what the
				// search does.
				Message msg = new Message();
				msg.obj = getSearchData();
				searchClickHandler.sendMessage(msg);
			}

		});
		mainLayout.addView(submitFL);

		mainLayout.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) (activity
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Returning false leaves the touch unconsumed, so scrolling and child views still
				// receive it.
				return false;
			}
		});

		// Hides the clear button unless some input already has a value.
		this.updateResetButton();

	}

	/**
	 * Generates a medline form element based on the formelment json. If the
	 * form elements are required, the are added to the required list
	 * 
	 * @param activity
	 * @param formElementObject
	 *            JSON object from query
	 * @throws JSONException
	 */
	private LinearLayout buildView(final UBActivity activity,
			JSONObject formElementObject) throws JSONException {

		// inflate layout
		LayoutInflater li = activity.getLayoutInflater();
		LinearLayout result = (LinearLayout) li.inflate(
				R.layout.medline_search_form_group_ll, null);
		TextView head = (TextView) result.findViewById(R.id.tv);
		// The heading decides the container: bordered when a heading exists, plain when it does
		// not.
		boolean hasHeading = false;

		// set up the title
		if (formElementObject.has("heading")) {
			String heading = formElementObject.getString("heading");
			head.setText(heading);
			hasHeading = true;

		}

		// Without "formElements" the group shows only its heading, and the visibility of the
		// heading and both containers stays as inflated.
		if (formElementObject.has("formElements")) {

			// ll with box around it
			LinearLayout borderedLL = (LinearLayout) result
					.findViewById(R.id.ll);
			// ll with NO RING AROUND
			LinearLayout plainLL = (LinearLayout) result
					.findViewById(R.id.plain_ll);

			LinearLayout formElementsLL;
			if (!hasHeading) { // no heading
				formElementsLL = plainLL;
				formElementsLL.setVisibility(View.VISIBLE);
				borderedLL.setVisibility(View.GONE);
				head.setVisibility(View.GONE);
			} else {

				formElementsLL = borderedLL;
				formElementsLL.setVisibility(View.VISIBLE);
				plainLL.setVisibility(View.GONE);
				head.setVisibility(View.VISIBLE);
			}

			JSONArray formElements = formElementObject
					.getJSONArray("formElements");
			// The first and last flags reach spinner wrappers; for example n = 3 gives isFirst
			// only at i = 0 and isLast only at i = 2.
			int n = formElements.length();

			// build out formElements
			for (int i = 0; i < n; i++) {
				// add each search input to layout
				buildFormElements(activity, formElementsLL,
						formElements.getJSONObject(i), i == 0, i == (n - 1));

			}
		}

		return result;

	}

	/**
	 * Helper method to construct the view with the given JSON data, and to help
	 * construct any nested formElement types
	 * 
	 * @param activity
	 *            Activity to use
	 * @param ll
	 *            Layout to add views to
	 * @param jso
	 *            JSON of current formElement
	 * @throws JSONException
	 *             In case JSON is invalid
	 */
	private void buildFormElements(final UBActivity activity, LinearLayout ll,
			JSONObject jso, boolean isFirst, boolean isLast)
			throws JSONException {

		// get type and title
		if (jso.has("type")) {
			// Elements without "type" are skipped; once a type is present, "title" is mandatory,
			// and its absence throws and aborts the whole form.
			String type = jso.getString("type");
			String title = jso.getString("title");
			// An empty parameter means none was given; for selection lists it switches to
			// per-option names.
			String parameter = "";
			if (jso.has("parameter")) {
				parameter = jso.getString("parameter");

			}

			View item = null;

			// FormElement, ExclusiveSelectionList, Disclosure

			if (type.equals("FormElement")) {

				// "required" is mandatory for FormElement; if it is missing, JSONException aborts
				// the form.
				boolean required = jso.getBoolean("required");

				// set mainTextFieldParamName if not set - this will only be set
				// for
				// the first inputted form field
				if (this.mainTextFieldParamName == null) {
					// Only the first FormElement sets this, even when its parameter is empty,
					// because empty is not null.
					this.mainTextFieldParamName = parameter;
				}

				// create editTextWrapper
				EditTextWrapper e = new EditTextWrapper(activity, title,
						parameter, required);
				RelativeLayout eRL = (RelativeLayout) e.getView();

				EditText et = eRL.findViewById(R.id.et);
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result = false;
						// The keyboard's search action submits only while submit is enabled, and
						// the action is consumed only in that case.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (submit.isEnabled()) {
								result = true;
								submit.performClick();

							}

						}

						return result;
					}
				});

				// One watcher (this form) serves all text fields, re-checking required fields and
				// the clear button after every edit.
				et.addTextChangedListener(this);

				// add name to map
				this.paramNameMap.put(parameter, this.inputs.size());
				this.inputs.add(e);

				if (this.requiredInputs.size() == 0) {
					// requiredInputs is only filled by FormElements, so this gives initial focus
					// to the first text field.
					et.requestFocus();

				}

				// Every FormElement goes into requiredInputs whether or not it is flagged
				// required; requiredCheck passes the unflagged ones.
				this.requiredInputs.add(e);
				item = eRL;

			} else if (type.equals("ExclusiveSelectionList")) {

				// get formElements
				JSONArray formElements = jso.getJSONArray("options");

				// initialize fields for multiple spinners
				ArrayList<String> spinItemTitles = new ArrayList<String>();
				ArrayList<String> spinItemParametersNames = new ArrayList<String>();
				ArrayList<String> spinItemValues = new ArrayList<String>();

				// get titles and parameter name
				for (int i = 0; i < formElements.length(); i++) {
					spinItemTitles.add(((JSONObject) (formElements.get(i)))
							.getString("title"));

					// Per-option names are collected only when the list has no parameter of its
					// own; "" placeholders keep them aligned with titles by position.
					if (parameter.length() == 0) {
						// if parameter not provided here, we will have a list
						// of parameter names instead
						// this means that each spinner will have a parameter
						// name name for each position if there is only 1
						// spinner, the spinItemParameterNames will not be
						// needed.
						//
						if (((JSONObject) (formElements.get(i)))
								.has("parameter")) {

							String paramName = ((JSONObject) (formElements
									.get(i))).getString("parameter");

							// Each option name maps to the index this spinner is about to take
							// (inputs.size() before the add below), so several names can point at
							// one input.
							spinItemParametersNames.add(paramName);

							// add name to map
							this.paramNameMap.put(paramName, this.inputs.size());

						} else {
							spinItemParametersNames.add("");
						}

					}

					// add value to values
					if (((JSONObject) (formElements.get(i))).has("value")) {
						spinItemValues.add(((JSONObject) (formElements.get(i)))
								.getString("value"));

					} else {
						// Missing values become "", which keeps values aligned with titles.
						spinItemValues.add("");
					}
				}

				// handler for listening to item selected
				Handler itemChangedHandler = new Handler(new Handler.Callback() {
					// The spinner reports selection changes here, so the clear button also tracks
					// spinner values.
					public boolean handleMessage(Message msg) {
						updateResetButton();
						return false;
					}
				});
				
				// initialize SpinnerWrapper with titles
				SpinnerWrapper sw;
				if (parameter.length() > 0) {
					// if parameter is in this elements, use it in the map
					sw = new SpinnerWrapper(activity, spinItemTitles, title,
							parameter, spinItemValues, itemChangedHandler,
							false, isFirst, isLast);
					// Mapped to the index the spinner takes on the add below.
					this.paramNameMap.put(parameter, this.inputs.size());
				} else {
					// get parameter names from inner elements
					sw = new SpinnerWrapper(activity, spinItemTitles, title,
							spinItemParametersNames, spinItemValues,
							itemChangedHandler, false, isFirst, isLast);

				}

				// This add must follow every map put for this element, since those use
				// inputs.size() as the index.
				this.inputs.add(sw);
				item = sw.getView();

			} else if (type.equals("Disclosure")) {

				// get formElements
				JSONArray formElements = jso.getJSONArray("formElements");

				// create layout to hold sub-elements
				LinearLayout disclosure = new LinearLayout(activity);
				disclosure.setOrientation(LinearLayout.VERTICAL);

				// create container LL for elements
				LinearLayout disclosureContent = new LinearLayout(activity);
				disclosureContent.setOrientation(LinearLayout.VERTICAL);
				disclosure.addView(disclosureContent,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));

				// build out each inner item
				int n = formElements.length();
				// Every nested element inherits the enclosing isFirst, while isLast is reckoned
				// within this disclosure only; nested Disclosures recurse.
				for (int i = 0; i < n; i++) {
					buildFormElements(activity, disclosureContent,
							formElements.getJSONObject(i), isFirst,
							(i == (n - 1)));

				}

				item = disclosure;
			}

			// Unknown types leave item null and add nothing.
			if (item != null) {
				ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				ll.addView(item, llp);

			}

		}
	}

	/**
	 * Determines if an error occurred during parsing
	 */
	public ParseError getException() {
		return exception;
	}

	/**
	 * Gets the description for an exception
	 * 
	 * @param e
	 * @return
	 */
	public static String getExceptionDescription(ParseError e) {
		String s = "";
		// none yields an empty string.
		switch (e) {
		case json:
			s = "A parsing error occurred.";
			break;
		case connection:
			s = "Make sure you have a connection.";
			break;
		}
		return s;
	}

	/**
	 * Requests focus on each required input in turn
	 */
	public void focus() {
		// Each call moves focus, so focus ends on the last required input whose view accepts it.
		for (SearchInputWrapper siw : this.requiredInputs) {
			siw.getView().requestFocus();
		}
	}

	/**
	 * Gets title of form
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Gets all the data entered into the form
	 * 
	 * @return SearchData Object
	 */
	public SearchData getSearchData() {
		// get values into paralell arrays
		String[] names = new String[inputs.size()];
		String[] values = new String[inputs.size()];
		// Parallel arrays: index i of both comes from inputs.get(i), hidden parameters included.
		for (int i = 0; i < names.length; i++) {
			names[i] = this.inputs.get(i).getName();
			values[i] = this.inputs.get(i).getValue();
		}

		return new SearchData(names, values, this.formPage);
	}

	/**
	 * populates first search edit text view with the given data
	 * 
	 * @param newText
	 */
	public void populateSearchViewEditText(String newText) {
		// Only the first EditTextWrapper in inputs order is set; other inputs are untouched.
		for (SearchInputWrapper siw : this.inputs) {
			if (siw instanceof EditTextWrapper) {

				siw.setValue(newText);
				break;
			}
		}
	}

	/**
	 * populates all the input views with the data from the sd SearchData
	 */
	public void populateWithSearchData(SearchData sd) {
		// get list of param names
		Set<String> paramNames = this.paramNameMap.keySet();

		// iterate through and grab value
		for (String paramName : paramNames) {
			// When several names map to one input, each setValue overwrites the one before, and
			// HashMap iteration order decides which value remains.
			String val = sd.getValue(paramName);
			// set the value on the mapped input
			this.inputs.get((this.paramNameMap.get(paramName)))
					.setValue(val);
		}

	}

	/**
	 * Gets the parameter name of the first form field.This is used for auto
	 * generating search terms for search history
	 * 
	 * @return String that this parameter representing the name of the first
	 *         form field
	 */
	public String getMainTextFieldParamName() {
		return this.mainTextFieldParamName;
	}

	/**
	 * Sets whether reset button is visible based on whether at least one input
	 * has value
	 */
	private void updateResetButton() {
		boolean enable = false;
		for (SearchInputWrapper siw : this.inputs) {
			if (siw.hasValue()) {
				enable = true;
				break;
			}
		}

		// clearB is null when parsing failed before the heading was built.
		if (this.clearB != null) {
			this.clearB.setVisibility(enable ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Checks if required fields are filled out, and enables or disables submit
	 * button based on result
	 */
	private void checkRequired() {
		boolean submitOK = true;
		// Submit is allowed only when every required input passes; an empty list allows it.
		for (int i = 0; i < this.requiredInputs.size(); i++) {
			if (!this.requiredInputs.get(i).requiredCheck()) {
				submitOK = false;
			}
		}

		this.submit.setEnabled(submitOK);
		if (submitOK) {
			this.submit.setTextColor(Color.WHITE);
		} else {
			this.submit.setTextColor(Color.GRAY);
		}

	}

	/**
	 * Resets (clears) the form
	 */
	public void clearForm() {
		for (SearchInputWrapper siw : inputs) {
			siw.clear();
		}
		updateResetButton();

	}

	public void afterTextChanged(Editable s) {
		checkRequired();
		updateResetButton();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Do nothing

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing

	}

}
