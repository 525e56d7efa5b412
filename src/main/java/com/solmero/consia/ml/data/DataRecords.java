/*
 * Holds a table of DataRecord rows together with the shared attribute list and a class attribute
 * whose allowed discrete values serve as the set of classes. Each record's value list is
 * index-aligned with the attributes list, so removing an attribute must drop the value at the same
 * index from every record, which removeAttribute(int) does. Filtering by class builds a new set
 * over an immutable copy of the matching records while sharing this set's attributes and class
 * attribute. Removing classes changes the record list in place.
 */
package com.solmero.consia.ml.data;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.consia.ml.data.attribute.Attribute;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data class for ML.
 */
public class DataRecords
{

	private static final StringAttributeComparator attributeComparator = new StringAttributeComparator();
	private boolean isAppData = false;

	// returns Data Records which belong to the input classLabel.
	public DataRecords getRecordsForClass(final String classLabel){
		// Matching ignores case, so records labelled "Work" and "work" both match "WORK"; a record
		// with a null label throws NullPointerException here.
		ImmutableList<DataRecord> r = ImmutableList.copyOf(Collections2.filter(records, new Predicate<DataRecord>() {
            @Override
			public boolean apply(DataRecord d) {
            	// Return true for records which belong to the class...
				return d.getClassLabel().equalsIgnoreCase(classLabel);
			}
		}));
		return new DataRecords(r, attributes, classAttribute);
	}

	/**
	 * Label matching here uses List.contains, so it is case-sensitive, unlike getRecordsForClass;
	 * the removed labels are then dropped from the class attribute's allowed values, and the
	 * method always returns true.
	 */
	public boolean removeRecordsForClasses(List<String> classLabels){
		for(int i = 0; i < records.size(); i++){
			DataRecord dr = records.get(i);
			String label = dr.getClassLabel();
			if (classLabels.contains(label)){
				records.remove(i);
				// Step back after a removal because the next record has shifted into index i; for
				// labels [a, a, b] with a removed, both a records go and only b remains.
				i--;
			}
		}

		for(String l : classLabels){
			classAttribute.removeAllowedDiscreteValues(l);
		}

		return true;
	}

	/**
	 * Only the first attribute with an exactly equal name is removed; returns false when no name
	 * matches.
	 */
	public boolean removeAttribute(String attributeName){
		boolean itWorked = false;
		for(int i = 0; i < attributes.size(); i++){
			if (attributes.get(i).getName().equals(attributeName)){
				itWorked = removeAttribute(i);
				break;
			}
		}

		return itWorked;
	}

	public boolean removeAttribute(int index){
		for(DataRecord d : records){
			d.removeAttribute(index);
		}
		attributes.remove(index);
		return true;
	}

	/**
	 * Returns -1 when no attribute has the given name.
	 */
	public int getAttributeIndexFromName(String attName){
		for(int i = 0; i < attributes.size(); i++){
			if (attributes.get(i).getName().equals(attName)) return i;
		}
		return -1;
	}

	private static final class StringAttributeComparator implements Comparator<DataRecord>
	{
        @Override
		public int compare(final DataRecord o1, final DataRecord o2)
		{
			// Compares the first attribute value as text ignoring case, so the order is lexical:
			// "10" sorts before "9".
			return o1.getAttributeValues().get(0).compareToIgnoreCase(o2.getAttributeValues().get(0));
		}
	}

	/**
	 * Sorts the given list in place with the comparator above; a record with no values makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public static void sortByDate(List<DataRecord> records)
	{
		// sort by date.
		Collections.sort(records, attributeComparator);
	}

	private final List<DataRecord> records;
	private final List<Attribute> attributes;
	private final Attribute classAttribute;

	/**
	 * Starts with no records or attributes and a fresh class attribute; FeatureFileLoader returns
	 * one of these when the feature file is missing.
	 */
	public DataRecords(){
		records = Lists.newArrayList();
		attributes = Lists.newArrayList();
		classAttribute = new Attribute();
	}

	/**
	 * Keeps the given lists and attribute as passed, so later removals through this object act on
	 * the caller's lists.
	 */
	public DataRecords(List<DataRecord> records,List<Attribute> attributes, Attribute classAttribute)
	{
		super();
		this.records = records;
		this.attributes = attributes;
		this.classAttribute = classAttribute;
	}

	public List<DataRecord> getDataRecords()
	{
		return this.records;
	}

	public List<Attribute> getAttributes()
	{
		return this.attributes;
	}

	public List<String> getDistinctClasses()
	{
		// return distinct classes...
		return this.classAttribute.getAllowedDiscreteValues();
	}

	public Attribute getClassAttribute(){
		return this.classAttribute;
	}

	public int getNumRecords()
	{
		return this.records.size();
	}

	public int getNumAttributes()
	{
		return this.attributes.size();
	}

	public boolean isAppData() {
		return this.isAppData;
	}

	public void setAppData(boolean isAppData) {
		this.isAppData = isAppData;
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		for (DataRecord r : this.records)
		{
			// One line per record, each printed as its values, then ": ", then its class label.
			str.append(r.toString() + "\n");
		}
		return str.toString();
	}
}
