/*
 * Three MultiActionController handlers each fill an ordered map and pass it to json(), which names
 * the JSON view and puts the map under that view's model key. model returns fixed Joda values.
 * validate binds request parameters to a Person, then answers with either the errors or the bound
 * name. fail throws so that the exception resolvers produce the answer.
 */
package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.webapp.view.json.JsonResponseUtils;
import com.brarolix.mt.commons.webapp.view.json.JsonResponseView;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * JSON answers through the "jsonResponseView" bean (JsonResponseView with JodaInitializer):
 * /app/json/model, /app/json/validate and /app/json/fail (the exception resolvers answer that one).
 */
public class JsonController extends MultiActionController {

	public ModelAndView model(HttpServletRequest request, HttpServletResponse response) {
		// LinkedHashMap keeps insertion order, so the JSON keys appear in this order; the webapp
		// test compares the exact string.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("name", "example order");
		result.put("created", new DateTime(2024, 5, 17, 10, 30, 0, 0, DateTimeZone.UTC));
		result.put("due", new LocalDate(2024, 6, 1));
		result.put("at", new LocalTime(9, 15, 0));
		// The null entry is kept and is written as "cancelled":null.
		result.put("cancelled", null);
		return json(result);
	}

	public ModelAndView validate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Person person = new Person();
		// Binding errors, such as age=old failing to convert to Integer, are recorded in the
		// binding result instead of being thrown.
		ServletRequestDataBinder binder = createBinder(request, person);
		binder.bind(request);
		BindingResult errors = binder.getBindingResult();
		// A name of only spaces, for example "+" decoded to " ", gets the "required" error.
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "name", "required", "Name is required");

		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// The person's name is added only when populateErrors returns false; for name=Ann&age=3
		// the answer is {"hasErrors":false,"person":"Ann"}.
		if (!JsonResponseUtils.populateErrors(errors, getApplicationContext(), result, request.getLocale())) {
			result.put("person", person.getName());
		}
		return json(result);
	}

	public ModelAndView fail(HttpServletRequest request, HttpServletResponse response) {
		// The webapp test expects a 500 here: JSON for an XMLHttpRequest, an error page otherwise.
		throw new IllegalStateException("The example failed on purpose");
	}

	private static ModelAndView json(Map<String, Object> result) {
		return new ModelAndView(JsonResponseView.VIEW_NAME, JsonResponseView.MODEL_KEY, result);
	}
}
