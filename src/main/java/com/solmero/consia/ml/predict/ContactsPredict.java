/*
 * Turns one ranked classification of contact attributes into a list of suggested contacts, each
 * with a message type and a probability. The constructor chosen decides which attribute indexes
 * are stripped before classification. nextContact applies that list, classifies the record, and
 * parses each ranked label into a result.
 */
package com.solmero.consia.ml.predict;

import com.google.common.collect.ImmutableList;
import com.solmero.consia.algs.predict.result.ContactResult;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.Classifier;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.ProbResults;
import com.solmero.consia.ml.data.attribute.lists.AttributeList;
import com.solmero.consia.ml.data.attribute.lists.SmsCallAttributeList;

import java.util.List;

public class ContactsPredict {

	private static final Logger logger = LoggerFactory.getLogger();

	/*
	 * attributes to remove prior to prediction. these may not have been
	 * removed from the test data while generating classifiers since those
	 * attributes may have been needed to generate the classifier.
	 */
	private final List<Integer> contactAttributesToRemove;

	public ContactsPredict() {
		SmsCallAttributeList a = new SmsCallAttributeList();
		// Removes the timestamps, the timezone offset, the minute and half-hour of day, both
		// recency counts and the in-contacts flag; the list cannot be changed afterwards.
		contactAttributesToRemove = ImmutableList.of(
				a.getAttributeIndex("starttime"),
				a.getAttributeIndex("endtime"),
				a.getAttributeIndex("tz_offset"),
				a.getAttributeIndex("time_minute_of_day"),
				a.getAttributeIndex("time_half_hour_of_day"),
				a.getAttributeIndex("mins_since_last_contact"),
				a.getAttributeIndex("mins_since_snd_last_contact"),
				a.getAttributeIndex("in_contacts"));
	}

	public ContactsPredict(int offset) {
		SmsCallAttributeList a = new SmsCallAttributeList();
		// Keeps every feature except the start and end timestamps and the timezone offset.
		contactAttributesToRemove = ImmutableList.of(
				a.getAttributeIndex("starttime"),
				a.getAttributeIndex("endtime"),
				a.getAttributeIndex("tz_offset"));
	}

	public ContactsPredict(List<Integer> contactAttributesToRemove) {
		this.contactAttributesToRemove = contactAttributesToRemove;
	}

	/*
	 * wrapper method for prediction
	 */
	public List<ContactResult> nextContact(long offsetms, Classifier c,
			AttributeList a) {
		List<String> values = AttributeList.removeAttributes(
				a.getAttributeValues(), contactAttributesToRemove);

		List<ContactResult> result;

		try {
			DataRecord record = new DataRecord();
			record.setAttributeValues(values);

			// Results come back in the classifier's ranked order, and the built list keeps that
			// order.
			List<ProbResults> probResultsList = c.classifyRanked(record);

			ImmutableList.Builder<ContactResult> builder = new ImmutableList.Builder<ContactResult>();

			for (ProbResults r : probResultsList) {
				double probLikelySuggested = r.getPredictionProbability();
				// Labels are read as type:name, so "sms:name" gives message type "sms" and contact
				// "name", and any parts after a second colon are dropped. A label with no colon
				// throws on index 1, and the whole call then returns an empty list.
				String separateClassTypes[] = r.getMostLikelyClass().split(":");
				String messageType = separateClassTypes[0];
				String contactName = separateClassTypes[1];

				builder.add(new ContactResult(contactName, messageType,
						probLikelySuggested));
			}

			result = builder.build();
		} catch (Exception e) {
			logger.w("PlacePredict: classifyPlace error classifying place: %s",
					e.getMessage());
			// Any failure, including a null classifier, gives an empty immutable list rather than
			// partial results.
			return (ImmutableList.of());
		}

		return result;

	}

}
