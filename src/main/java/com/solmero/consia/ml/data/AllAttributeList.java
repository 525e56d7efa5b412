package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllAttributeList extends AttributeList {
	private Set<String> commonAttributeNames;
	/**
	 * Creates an empty AttributeList c'tor for use for producing stats on all attributes combined
	 */
	public AllAttributeList(){
		super();
		setRelationName("All");
		commonAttributeNames = new HashSet<String>(); // we'll only add to the attributes list (this list) if they're not already in listed here
		this.attributes = new ArrayList<Attribute>();
		this.attributeValues = new HashMap<String, String>();
	}

	/**
	 * Combines the given lists into this one. The class label comes from the first list. An empty
	 * input leaves this list unchanged.
	 */
	public void mergeAttributeLists(List<AttributeList> attrListToCombine){
		if(attrListToCombine.size() == 1){
			classLabel = attrListToCombine.get(0).classLabel;
			// A single list is adopted by reference, not copied, so this object and that list
			// share the same attributes and values.
			this.attributes = attrListToCombine.get(0).attributes;
			this.attributeValues = attrListToCombine.get(0).attributeValues;
		} else {
			if(attrListToCombine.size() > 0)
				classLabel = attrListToCombine.get(0).classLabel;
			for(AttributeList attrList : attrListToCombine){
				for(Attribute att : attrList.attributes){
					// Only the first attribute with a given name is kept, along with that list's
					// value. Later lists cannot override it.
					if(!commonAttributeNames.contains(att.name)){
						commonAttributeNames.add(att.name);
						this.attributes.add(att);
						this.attributeValues.put(att.name, attrList.attributeValues.get(att.name));
					}
				}
			}
		}
	}

}
