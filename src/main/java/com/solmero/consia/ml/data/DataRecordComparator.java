/*
 * Orders DataRecord objects for sorting, either by the text at a chosen attribute index or by each
 * record's own numeric sort value, with the mode fixed by the type string given at construction.
 */
package com.solmero.consia.ml.data;

import java.util.Comparator;
import java.util.List;

public class DataRecordComparator implements Comparator<DataRecord>
{
    int attributeIndexToSortOn = 0;
    /**
     * Any value other than "String", ignoring case, selects the numeric branch in compare.
     */
    String attributeType = "Double";
    
    public DataRecordComparator(){}
    
    public DataRecordComparator(int attributeIndexToSortOn){
        this.attributeIndexToSortOn = attributeIndexToSortOn;
    }
    
    public DataRecordComparator(int attributeIndexToSortOn, String type){
        this.attributeIndexToSortOn = attributeIndexToSortOn;
        this.attributeType = type;
    }

    public int compare(DataRecord o1, DataRecord o2) {
        
        if(this.attributeType.equalsIgnoreCase("String"))
        {
            List<?> o1Values = o1.getAttributeValues();
            // The value at the index is cast to String, so it must hold a String.
            String o1Val = (String)o1Values.get(attributeIndexToSortOn);
        
            List<?> o2Values = o2.getAttributeValues();
            String o2Val = (String)o2Values.get(attributeIndexToSortOn);
            
            return o1Val.compareToIgnoreCase(o2Val);
        }
        else
        {
            // This branch reads each record's numeric sort value and ignores
            // attributeIndexToSortOn.
            double o1Value = o1.getNumericValueToSortOn();
            double o2Value = o2.getNumericValueToSortOn();

            int comp = 0;
            // For example 2.5 against 7.0 gives -1; a NaN fails both tests and compares as
            // greater.
            if( o1Value == o2Value )
                comp = 0;
            else if( o1Value < o2Value )
                comp = -1;
            else
                comp = 1;

            return comp;
        }
        
    }
    public int getAttributeIndexToSortOn() {
        return attributeIndexToSortOn;
    }
    public void setAttributeIndexToSortOn(int attributeIndexToSortOn) {
        this.attributeIndexToSortOn = attributeIndexToSortOn;
    }
}
