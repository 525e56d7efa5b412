/*
 * Declares the attribute schema of the "SmsCallPrediction" relation: a place id; the mode, number,
 * type, in-contacts flag, duration and minutes-since for the last and the second-last contact; and
 * one more in-contacts flag. The no-argument constructor declares only this schema. The full
 * constructor also passes the times and class label to the superclass and fills attributeValues
 * with string forms. Booleans become "true" or "false", minute counts become decimal text, and
 * durations are turned into bucket labels by getContactDurationLabel.
 */
package com.solmero.consia.ml.data.attribute.lists;

import java.util.ArrayList;

public class SmsCallAttributeList extends AttributeList {

  /**
   * Declares the fourteen attributes in a fixed order without filling any values; the full
   * constructor repeats the same list, so a change here must be mirrored there to keep both
   * schemas identical.
   */
  public SmsCallAttributeList() {
    setRelationName("SmsCallPrediction");
    allClassLabels = new ArrayList<String>();
    addAttribute("place_id", true);
    addAttribute("last_contact_mode", true);
    addAttribute("last_contact_number", true);
    addAttribute("last_contact_type", true);
    addAttribute("last_contact_in_contacts", true);
    addAttribute("last_contact_duration", true);
    // Only the two minute-count attributes are added with false; every other attribute uses true.
    addAttribute("mins_since_last_contact", false);
    addAttribute("snd_last_contact_mode", true);
    addAttribute("snd_last_contact_number", true);
    addAttribute("snd_last_contact_type", true);
    addAttribute("snd_last_contact_in_contacts", true);
    addAttribute("snd_last_contact_duration", true);
    addAttribute("mins_since_snd_last_contact", false);
    addAttribute("in_contacts", true);
  }

  public SmsCallAttributeList(
      long startTime,
      long endTime,
      String userId,
      String classLabel,
      String lastContactMode,
      String lastContactNumber,
      String lastContactType,
      boolean lastContactInContacts,
      int lastContactDuration,
      int minsSinceLastContact,
      String sndLastContactMode,
      String sndLastContactNumber,
      String sndLastContactType,
      boolean sndLastContactInContacts,
      int sndLastContactDuration,
      int minsSinceSndLastContact,
      boolean inContacts) {
    // The start time, end time and class label go to the superclass first, then the same schema as
    // the no-argument constructor is declared.
    super(startTime, endTime, classLabel);

    setRelationName("SmsCallPrediction");
    allClassLabels = new ArrayList<String>();
    addAttribute("place_id", true);
    addAttribute("last_contact_mode", true);
    addAttribute("last_contact_number", true);
    addAttribute("last_contact_type", true);
    addAttribute("last_contact_in_contacts", true);
    addAttribute("last_contact_duration", true);
    addAttribute("mins_since_last_contact", false);
    addAttribute("snd_last_contact_mode", true);
    addAttribute("snd_last_contact_number", true);
    addAttribute("snd_last_contact_type", true);
    addAttribute("snd_last_contact_in_contacts", true);
    addAttribute("snd_last_contact_duration", true);
    addAttribute("mins_since_snd_last_contact", false);
    addAttribute("in_contacts", true);

    // Each setter writes one string into attributeValues under the exact key used in the matching
    // addAttribute call, so key spellings must stay identical in both places.
    setPlaceId(userId);
    setLastContactMode(lastContactMode);
    setLastContactNumber(lastContactNumber);
    setLastContactType(lastContactType);
    setLastContactInContacts(lastContactInContacts);
    setLastContactDuration(lastContactDuration);
    setMinsSinceLastContact(minsSinceLastContact);
    setSndLastContactMode(sndLastContactMode);
    setSndLastContactNumber(sndLastContactNumber);
    setSndLastContactType(sndLastContactType);
    setSndLastContactInContacts(sndLastContactInContacts);
    setSndLastContactDuration(sndLastContactDuration);
    setMinsSinceSndLastContact(minsSinceSndLastContact);
    setInContacts(inContacts);
  }

  private void setInContacts(boolean inContacts) {
    // String.valueOf turns the flag into the text "true" or "false".
    this.attributeValues.put("in_contacts", String.valueOf(inContacts));
  }

  private void setMinsSinceSndLastContact(int mins) {
    // The minute count is stored as plain decimal text, with no bucketing, unlike the duration
    // attributes.
    this.attributeValues.put("mins_since_snd_last_contact", Integer.toString(mins));
  }

  private void setMinsSinceLastContact(int mins) {
    this.attributeValues.put("mins_since_last_contact", Integer.toString(mins));
  }

  private void setSndLastContactDuration(int duration) {
    this.attributeValues.put("snd_last_contact_duration", getContactDurationLabel(duration));
  }

  private void setLastContactDuration(int duration) {
    this.attributeValues.put("last_contact_duration", getContactDurationLabel(duration));
  }

  /**
   * Maps a duration onto five inclusive upper-bounded buckets: 0 or less gives NONE, up to 10
   * gives VSHORT, up to 60 gives SHORT, up to 300 gives MED, and anything larger gives LONG. For
   * example 10 gives VSHORT, 45 gives SHORT and 301 gives LONG.
   */
  private String getContactDurationLabel(int duration) {
    String label = "MED";

    if(duration<=0) {
      label = "NONE";
    }
    else if(duration>0 && duration<=10) {
      label = "VSHORT";
    }
    else if(duration>10 && duration<=60) {
      label = "SHORT";
    }
    else if(duration>60 && duration<=300) {
      label = "MED";
    }
    else {
      label = "LONG";
    }

    return label;
  }

  private void setSndLastContactInContacts(boolean inContacts) {
    this.attributeValues.put("snd_last_contact_in_contacts", String.valueOf(inContacts));
  }

  private void setLastContactInContacts(boolean inContacts) {
    this.attributeValues.put("last_contact_in_contacts", String.valueOf(inContacts));
  }

  private void setLastContactMode(String lastContactMode) {
    // String values are stored exactly as given, with no conversion or bucketing.
    this.attributeValues.put("last_contact_mode", lastContactMode);
  }

  private void setLastContactNumber(String lastContactNumber) {
    this.attributeValues.put("last_contact_number", lastContactNumber);
  }

  private void setLastContactType(String lastContactType) {
    this.attributeValues.put("last_contact_type", lastContactType);
  }

  private void setSndLastContactMode(String sndLastContactMode) {
    this.attributeValues.put("snd_last_contact_mode", sndLastContactMode);
  }

  private void setSndLastContactNumber(String sndLastContactNumber) {
    this.attributeValues.put("snd_last_contact_number", sndLastContactNumber);
  }

  private void setSndLastContactType(String sndLastContactType) {
    this.attributeValues.put("snd_last_contact_type", sndLastContactType);
  }

}
