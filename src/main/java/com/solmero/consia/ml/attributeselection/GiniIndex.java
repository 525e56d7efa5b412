/*
 * Builds from data records and scores each attribute index as 0.
 */
package com.solmero.consia.ml.attributeselection;

import com.solmero.consia.ml.data.DataRecords;

public class GiniIndex {
	
	public void build (DataRecords dataRecords) {
	}

	public double evaluateAttribute(int i) {
		return 0;
	}

}
