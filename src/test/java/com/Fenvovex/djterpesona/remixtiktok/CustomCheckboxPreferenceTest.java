/*
 * Robolectric tests for CustomCheckboxPreference binding. The title view in its own layout must be
 * set and able to wrap, and a layout that lacks a title view must bind without throwing.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void boundTitleWrapsOntoSeveralLines() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need more than one line on a narrow screen");
		View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		TextView title = view.findViewById(android.R.id.title);
		// Forced to one line first, so the later check proves that binding lifted the limit.
		title.setSingleLine(true);

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

		assertEquals(preference.getTitle(), title.getText());
		assertTrue(title.getMaxLines() > 1);
	}

	@Test
	public void layoutWithoutTitleViewIsPassedOver() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);

		// Passes as long as binding does not throw on a view that has no android.R.id.title.
		preference.onBindViewHolder(
				PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
	}
}
