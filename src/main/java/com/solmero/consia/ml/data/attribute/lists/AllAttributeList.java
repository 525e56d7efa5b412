/*
 * Merges several attribute lists into one under the relation name All, keeping the first attribute
 * seen for each name.
 */
package com.solmero.consia.ml.data.attribute.lists;

import com.solmero.consia.ml.data.attribute.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllAttributeList extends AttributeList {

	private Set<String> commonAttributeNames;

	public AllAttributeList() {
		this.setRelationName("All");
		this.commonAttributeNames = new HashSet<String>();
		this.attributes = new ArrayList<Attribute>();
		this.attributeValues = new HashMap<>();
	}

	public void mergeAttributeLists(List<AttributeList> appPredictionAttributeLists ){
		
		// With exactly one input, the list and map are adopted by reference, not copied, and
		// commonAttributeNames is left untouched; later changes to either object show in both.
		if (appPredictionAttributeLists.size() == 1){
			this.classLabel = appPredictionAttributeLists.get(0).classLabel;
			this.attributes = appPredictionAttributeLists.get(0).attributes;
			this.attributeValues = appPredictionAttributeLists.get(0).attributeValues;
		}
		else{

			// An empty input leaves the class label as it was; otherwise the first list's label is
			// used.
			if(appPredictionAttributeLists.size() > 0){
				this.classLabel = appPredictionAttributeLists.get(0).classLabel;
			}

			for (AttributeList appPredictionAttributeList : appPredictionAttributeLists){
				for (Attribute appPredictionAttribute : appPredictionAttributeList.attributes){
					// Example: inputs [x, y] and [y, z] give x, y, z, with y and its value taken
					// from the first list.
					if(!this.commonAttributeNames.contains(appPredictionAttribute.getName())){
						this.commonAttributeNames.add(appPredictionAttribute.getName());
						this.attributes.add(appPredictionAttribute);
						this.attributeValues.put(appPredictionAttribute.getName(), appPredictionAttributeList.attributeValues.get(appPredictionAttribute.getName()));
					}
				}
			}
		}
	}
}
